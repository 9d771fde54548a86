package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {

	static PhoneAndroidActivity instance;

	private boolean callPresentation;

	private static final char[] phone_digit_char_table = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };

	private static final Uri Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
	private static final Uri ContactsContract_Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");

	private boolean fav_touch_pending;

	private boolean key_recv_longpress;

	public int config_text_margin;
	private int dirDomainPage;
	String dircontact_id;
	CharSequence dircontact_name;
	public List<DirEntryData> direntry_data_list;
	public int dropdown_dialog_title_color;
	public int dropdown_dialog_title_size;
	public int dropdown_prompt_height;
	List<FavPage> fav_page_list;
	private Map<String, String> number_by_contact_id_cache;
	private Map<String, Bitmap> picture_by_contact_id_cache;

	/**
	 * Queue item that carries the forms object and view for the code it runs. The base run() does
	 * nothing; each dispatch supplies its own body in an anonymous subclass.
	 */
	private class FormsQueueElement implements Runnable {
		FormsObject forms_object;
		View view;

		FormsQueueElement(FormsObject forms_object, View view) {
			this.forms_object = forms_object;
			this.view = view;
		}

		public void run() {
		}
	}

	private View.OnTouchListener fav_touch_listener = new View.OnTouchListener() {
		public boolean onTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Set on down and checked on up, so an up without a down on this view does
				// nothing.
				fav_touch_pending = true;
				break;
			case MotionEvent.ACTION_UP:
				if (fav_touch_pending) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Every page is searched, so a FavData found on several pages dispatches one
					// press per page. indexOf matches by equals().
					for (int page_pos = 0; page_pos < fav_page_list.size(); page_pos ++) {
						int i = fav_page_list.get(page_pos).data.indexOf((FavData) view.getTag());
						if (i >= 0) {
							// A position in a page's data list is used directly as the control
							// index on that page.
							final FormsButton forms_fav = (FormsButton) get_forms_control(4, 0, page_pos, i);
							if (forms_fav != null) {
								Rect hitRect = new Rect();
								view.getHitRect(hitRect);
								// Splits the key at 120/168 of its width from the left edge; for a
								// 168 px wide key the split is at 120 px, for 336 px at 240 px.
								// The XOR flips the side: without a title a touch left of the
								// split presses with true, with a title a touch right of it does.
								if ((forms_fav.title != null) ^ ((int) event.getX() < hitRect.left + (hitRect.width() * 120) / 168)) {
									forms_queue_dispatch(new FormsQueueElement(forms_fav, view) { public void run() { ((FormsButton) forms_object).event_button_press(true); forms_queue_wait(); }});
								} else {
									forms_queue_dispatch(new FormsQueueElement(forms_fav, view) { public void run() { ((FormsButton) forms_object).event_button_press(false); forms_queue_wait(); }});
								}
							}
						}
					}
				}
			// ACTION_UP falls through on purpose, so the pending flag is cleared after an up just
			// as after a cancel.
			case MotionEvent.ACTION_CANCEL:
				fav_touch_pending = false;
				break;
			}
			// The event is never consumed, so the view's own touch and click handling still runs
			// after this listener.
			return false;
		}
	};

	private View.OnClickListener fav_back_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(4, 1), view) { public void run() { do_fav_back(0, false); }});
		}
	};

	private View.OnClickListener fav_discard_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(4, 1), view) { public void run() { do_fav_back(1, true); }});
		}
	};

	private View.OnClickListener dir_digit_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			// No haptic feedback during call presentation, but the digit is still entered.
			if (!callPresentation) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			if (PhoneAndroidService.isReady()) {
				// The view tag is an Integer index into phone_digit_char_table (0..11); 10 enters
				// '*', 11 enters '#'. A larger index throws.
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() { on_dir_digit_clicked(phone_digit_char_table[((Integer) view.getTag()).intValue()]); }});
			}
		}
	};

	private View.OnClickListener dir_backspace_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() {
					EditText e = (EditText) findViewById(R.id.edit_dir_search);
					// An empty field is left alone.
					if (e.getText().length() > 0) {
						int pos = e.getSelectionStart();
						if (pos == -1) {
							pos = e.getEditableText().length() - 1;
						}
						// At position 0 there is no character before the cursor to delete.
						if (pos > 0) {
							e.getEditableText().delete(pos - 1, pos);
						}
					}
				}});
			}
		}
	};

	private View.OnLongClickListener dir_backspace_long_click_listener = new View.OnLongClickListener() {
		public boolean onLongClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() {
					EditText e = (EditText) findViewById(R.id.edit_dir_search);
					e.getEditableText().clear();
				}});
			}
			// Returning true consumes the long click, so no ordinary backspace click follows it.
			return true;
		}
	};

	private View.OnClickListener dircontact_number_click_listener = new View.OnClickListener() {
			public void onClick(final View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Hides the contact's number list and returns to the search view before the chosen
				// number is handed on.
				findViewById(R.id.headline_dircontact).setVisibility(View.INVISIBLE);
				findViewById(R.id.list_dircontact_numbers).setVisibility(View.INVISIBLE);
				findViewById(R.id.input_dir_search).setVisibility(View.VISIBLE);
				// Domain 4 shows the contacts list. Every other domain, and a service that isn't
				// ready, shows the directory entries list.
				if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDomain == 4) {
					findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.list_dir_entries).setVisibility(View.VISIBLE);
				}
				// The soft keyboard comes up unless the service is ready and in dial mode without
				// the soft-keyboard option; in that case only the screen is refreshed.
				if (!PhoneAndroidService.isReady() || !PhoneAndroidService.instance().dirDialMode || PhoneAndroidService.instance().dirDialModeSoftKeyboard) {
					app_show_soft_input(5, findViewById(R.id.edit_dir_search));
				} else {
					update_dir_screen();
				}
				// dircontact_name must be non-null here, because toString() is called on it.
				returnSelectedValues(((Button) view).getText().toString(), dircontact_name.toString(), getPhotoUri(getContentResolver(), dircontact_id));
			}
		};

	private DialogInterface.OnClickListener dir_domain_button_listener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Negative values are dialog buttons, not list items, so only list positions are
				// handled.
				if (which >= 0 && PhoneAndroidService.isReady()) {
					// While page 4 is shown, picks are ignored and the service is not told.
					if (dirDomainPage != 4) {
						PhoneAndroidService.instance().forms_event_current_dir_domain(which);
						// Picking item 4 keeps the current page; any other item becomes the new
						// page.
						switch_dir_domain_page(which == 4 ? dirDomainPage : which, false);
					}
				}
			}
		};

		private View.OnClickListener dir_domain_dropdown_click_listener = new View.OnClickListener() {
			public void onClick(final View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() {
					DirDomainArrayAdapter a = (DirDomainArrayAdapter) view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					if (a.prompt != null) {
						TextView t = new TextView(view.getContext());
						t.setPadding(config_text_margin, 0, 0, 0);
						t.setMinimumHeight(dropdown_prompt_height);
						t.setBackgroundResource(R.drawable.dropdown_prompt_bg);
						t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
						t.setTextColor(dropdown_dialog_title_color);
						t.setTransformationMethod(new SingleLineTransformationMethod());
						t.setLines(1);
						t.setEllipsize(TextUtils.TruncateAt.END);
						t.setGravity(Gravity.CENTER_VERTICAL |  Gravity.LEFT);
						t.setFocusable(true);
						t.setText(a.prompt);
						builder.setCustomTitle(t);
					}
					builder.setAdapter(a, dir_domain_button_listener);
					// The dialog is kept in the adapter so it can be reached after it is shown.
					a.dialog = builder.create();
					a.dialog.show();
					patch_dropdown_dialog(a.dialog);
					// The list view is only there once the dialog is created, so the stored
					// selection is applied last.
					a.dialog.getListView().setSelection(a.selection);
				}});
			}
		};

		 private View.OnClickListener dircontact_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					do_dir_back(0, false);
				}
			};

			private View.OnClickListener contact_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					// The tag must be a numeric contact id; anything else makes parseLong throw.
					Uri contactUri = ContentUris.withAppendedId(Contacts_CONTENT_URI, Long.parseLong(String.valueOf(view.getTag())));
					startActivity(new Intent(Intent.ACTION_EDIT, contactUri));
				}
			};

			private View.OnClickListener contact_hookoff_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					CharSequence contactName = ((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					choosePhoneNumberAndDial(contactName, String.valueOf(view.getTag()));
				}
			};

			private View.OnClickListener contact_header_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					CharSequence name = ((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					if (PhoneAndroidService.isReady()) {
						Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract_Contacts_CONTENT_URI);
						if (name != null) {
							intent.putExtra(Contacts.Intents.Insert.NAME, name.toString());
						}
						intent.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", getString(R.string.app_name));
						startActivity(intent);
					}
				}
			};

			private View.OnClickListener contact_header_hookoff_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					CharSequence number = ((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					if (PhoneAndroidService.isReady()) {
						PhoneAndroidService.instance().forms_event_dial_number(number.toString());
					}
				}
			};

			/**
			 * Returning true means the view was bound here. False leaves the view to
			 * SimpleCursorAdapter's default binding.
			 */
			public SimpleCursorAdapter.ViewBinder contact_view_binder = new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					switch (view.getId()) {
					case R.id.row_dircontact_button:
						// The contact _id is stored as an Integer tag; the click listener turns it
						// back into a long via String.valueOf.
						view.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
						((Button) view).setOnClickListener(contact_click_listener);
						return true;
					case R.id.row_dircontact_photo:
						setImagePictureByContactId((ImageView) view, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))), R.drawable.ic_photo_unknown_person, picture_by_contact_id_cache);
						return true;
					case R.id.row_dircontact_name:
						((TextView) view).setText(cursor.getString(cursor.getColumnIndex("display_name")));
						return true;
					case R.id.row_dircontact_number: {
						String contact_id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
						String s;
						// first number of the contact, looked up once and cached (also when there is none)
						if (number_by_contact_id_cache.containsKey(contact_id)) {
							s = number_by_contact_id_cache.get(contact_id);
						} else {
							List<String> phones = extractPhones(contact_id);
							if (phones.size() != 0) {
								s = phones.get(0);
							} else {
								s = null;
							}
							// A null entry is stored as well, so containsKey stops a second phone
							// lookup for a contact with no numbers.
							number_by_contact_id_cache.put(contact_id, s);
						}
						((TextView) view).setText(s);
						return true;
					}
					case R.id.row_dircontact_hookoff:
						((ImageButton) view).setImageResource(R.drawable.ic_dircontact_hookoff);
						view.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
						((ImageButton) view).setOnClickListener(contact_hookoff_click_listener);
						return true;
					}
					return false;
				}
			};

			private View.OnClickListener direntry_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(0, false); }});
				}
			};

			private View.OnClickListener direntry_discard_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(1, true); }});
				}
			};

			private View.OnClickListener diradd_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(0, false); }});
				}
			};

			private View.OnClickListener diradd_discard_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(1, true); }});
				}
			};

			private View.OnClickListener direntry_details_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// On page 4 the entries have no forms controls, so the click is ignored.
					if (dirDomainPage != 4) {
						int i = direntry_data_list.indexOf((DirEntryData) view.getTag());
						if (i >= 0) {
							// The control index is one ahead of the list position; the third entry
							// (index 2) maps to control 3.
							final FormsButton forms_button = (FormsButton) get_forms_control(5, 0, dirDomainPage, i + 1);
							if (forms_button != null) {
								forms_queue_dispatch(new FormsQueueElement(forms_button, view) { public void run() { ((FormsButton) forms_object).event_button_press(false); forms_queue_wait(); }});
							}
						}
					}
				}
			};

			private View.OnClickListener direntry_hookoff_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					if (dirDomainPage != 4) {
						int i = direntry_data_list.indexOf((DirEntryData) view.getTag());
						if (i >= 0) {
							// Same mapping as for details: list index i maps to control i + 1.
							// Here the press is sent with true instead of false.
							final FormsButton forms_button = (FormsButton) get_forms_control(5, 0, dirDomainPage, i + 1);
							if (forms_button != null) {
								forms_queue_dispatch(new FormsQueueElement(forms_button, view) { public void run() { ((FormsButton) forms_object).event_button_press(true); forms_queue_wait(); }});
							}
						}
					}
				}
			};

			/**
			 * Takes clicks on a disabled control and does nothing.
			 */
			private View.OnClickListener disabled_on_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
				}
			};

			private View.OnClickListener config_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(6, 1), view) { public void run() { do_config_back(0, false); }});
				}
			};

			private View.OnClickListener config_discard_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(6, 1), view) { public void run() { do_config_back(1, true); }});
				}
			};

			private View.OnClickListener software_update_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
										if (PhoneAndroidService.isReady()) {
						forms_queue_dispatch(new FormsQueueElement(null, view) {
							public void run() {
								PhoneAndroidService.instance().forms_event_shutdown(false);
							}
						});
					}
				}
			};

			private View.OnClickListener shutdown_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
										if (PhoneAndroidService.isReady()) {
						forms_queue_dispatch(new FormsQueueElement(null, view) {
							public void run() {
								PhoneAndroidService.instance().forms_event_shutdown(false);
							}
						});
					}
				}
			};

			private Runnable on_key_recv_runnable = new Runnable() {
				public void run() {
					// Runs delayed; once it has run, the key press counts as a long press.
					key_recv_longpress = true;
				}
			};
}
