package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	static PhoneAndroidActivity instance;

	/**
	 * Indexed by app number, it gives the tab index that the focus listener compares against.
	 */
	public static int[] app_to_tab_app;

	private Map<String,Integer> forms_pictogram_map;

	public int config_text_margin;
	public int dropdown_dialog_title_size;
	public int dropdown_dialog_title_color;
	public int dropdown_prompt_height;

	public TextAppearanceSpan config_switch_value_font;

	private View showSoftInputView;
	/**
	 * One entry per tab, indexed like the children of layout_app.
	 */
	private List<View> showSoftInputViews;

	private boolean callPresentation;

	public String toast_text;

	private RingtoneManager ringtone_manager;
	/**
	 * Index of the ringtone being previewed, or -1 when none is playing.
	 */
	private int playing_ringtone;

	private Handler mHandler;

	private boolean app_is_scrolling;

	private int activeApp;

	/**
	 * Pairs a forms object with its view for forms_queue_dispatch. Callers override run, which
	 * does nothing here.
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

	/**
	 * position is the child index in parent. That child is a LinearLayout holding the EditText at
	 * child 1.
	 */
	public class config_view_info {
		public int app_id;
		public int screen_pos;
		public int page_pos;
		public int ctrl_pos;
		public ViewGroup parent;
		public int position;

		public config_view_info(int app_id, int screen_pos, int page_pos,
				int ctrl_pos, ViewGroup parent, int position) {
			this.app_id = app_id;
			this.screen_pos = screen_pos;
			this.page_pos = page_pos;
			this.ctrl_pos = ctrl_pos;
			this.parent = parent;
			this.position = position;
		}
	}

	public class ConfigSwitchIconArrayAdapter extends ArrayAdapter<String> {

		public String prompt;
		public int selection;

		public AlertDialog dialog;
		public Button parent_view;
		public FormsSwitch forms_switch;

		public ConfigSwitchIconArrayAdapter(Context context, List<String> objects) {
			super(context, R.layout.rowconfigswitchicon, objects);
		}

		/**
		 * Inflates a new row every time and ignores convertView. The checked background marks the
		 * row equal to selection.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.rowconfigswitchicon, parent, false);
			Integer i;
			if (getItem(position) != null) {
				i  = forms_pictogram_map.get(getItem(position));
				if (i != null)
					((ImageView) convertView).setImageResource(i);
			}
			convertView.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
			return convertView;
		}

	}

	private DialogInterface.OnClickListener config_switch_icon_button_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is negative for dialog buttons, so only list rows change the selection.
			if (which >= 0) {
				final ConfigSwitchIconArrayAdapter a = (ConfigSwitchIconArrayAdapter) ((AlertDialog) dialog).getListView().getAdapter();
				a.selection = which;
				Integer i = forms_pictogram_map.get(a.getItem(a.selection));
				a.parent_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, i != null ? i : 0, 0);
				// The event fires only when the row differs from the switch's current index, but
				// the icon is updated either way. A name missing from forms_pictogram_map clears
				// the icon.
				if (PhoneAndroidService.isReady() && a.selection != a.forms_switch.index)
					a.forms_switch.event_switch_changed(which);
			}
		}
	};

	private OnClickListener config_switch_icon_dropdown_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(((ConfigSwitchIconArrayAdapter) v.getTag()).forms_switch, v) {
				public void run() {
					ConfigSwitchIconArrayAdapter a = (ConfigSwitchIconArrayAdapter) view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					TextView t = new TextView(view.getContext());
					t.setPadding(config_text_margin, 0, 0, 0);
					t.setMinimumHeight(dropdown_prompt_height);
					t.setBackgroundResource(R.drawable.dropdown_prompt_bg);
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
					t.setTextColor(dropdown_dialog_title_color);
					t.setTransformationMethod(new SingleLineTransformationMethod());
					t.setLines(1);
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					t.setFocusable(true);
					t.setText(a.prompt);
					builder.setCustomTitle(t);
					builder.setAdapter(a, config_switch_icon_button_listener);
					a.dialog = builder.create();
					a.dialog.show();
					// These run after show(), once the dialog's list view has been built.
					patch_dropdown_dialog(a.dialog);
					a.dialog.getListView().setSelection(a.selection);
				}
			});
		}
	};

	// Rejects edits that cannot lead to an IPv4 or (bracketed) IPv6 address with optional port
	public InputFilter config_filter_ip_address = new InputFilter() {
		// Returns null to keep the edit and "" to drop it. The check runs on the whole text as it
		// would read after the edit, so partial addresses such as "192.16" or "[fe80:" pass.
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Pure deletions are always accepted, so the field can still be emptied.
			if (end <= start)
				return null;
			String destTxt = dest.toString();
			String resultingTxt = destTxt.substring(0, dstart)
					+ source.subSequence(start, end) + destTxt.substring(dend);
			int i = 0;
			int j = 0;
			int k = 1;
			int n = 0;
			int p = 0;
			if (i < resultingTxt.length() && resultingTxt.charAt(i) == '0') {
				n++;
				i++;
			} else {
				// Reading stops one digit after the value passes 255, which leaves j above 255 for
				// the checks below; "256" gives j=256.
				while (i < resultingTxt.length()
						&& Character.isDigit(resultingTxt.charAt(i)) && j <= 255) {
					n++;
					j = j * 10 + Character.getNumericValue(resultingTxt.charAt(i));
					i++;
				}
			}
			// Only a non-empty first octet followed by a dot takes the IPv4 path. Anything else
			// falls through to the hex path with i and n left where this scan stopped.
			if (i < resultingTxt.length() && resultingTxt.charAt(i) == '.'
					&& n != 0 && j <= 255) {
				// k counts octets and ends the loop at four, so in "1.2.3.4.5" the ".5" stays
				// unread and the text is rejected.
				do {
					k++;
					i++;
					j = 0;
					n = 0;
					if (i < resultingTxt.length() && resultingTxt.charAt(i) == '0') {
						n++;
						i++;
					} else {
						while (i < resultingTxt.length()
								&& Character.isDigit(resultingTxt.charAt(i))
								&& j <= 255) {
							n++;
							j = j * 10 + Character.getNumericValue(resultingTxt.charAt(i));
							i++;
						}
					}
				} while (i < resultingTxt.length()
						&& resultingTxt.charAt(i) == '.' && n != 0 && j <= 255
						&& k < 4);
				if (j > 255)
					return "";
				if (i < resultingTxt.length() && resultingTxt.charAt(i) == ':' && n != 0 && k == 4) {
					i++;
					if (i < resultingTxt.length() && resultingTxt.charAt(i) == '0')
						i++;
					else {
						while (i < resultingTxt.length()
								&& Character.isDigit(resultingTxt.charAt(i))
								&& p <= 65535) {
							p = p * 10 + Character.getNumericValue(resultingTxt.charAt(i));
							i++;
						}
					}
				}
			} else {
				// i and n are reset only when the text starts with '[', so digits already read by
				// the IPv4 scan count toward the first hex group's four-digit limit.
				if (resultingTxt.length() != 0 && resultingTxt.charAt(0) == '[')
					i = 1;
				while (i < resultingTxt.length()
						&& Character.digit(resultingTxt.charAt(i), 16) >= 0 && n < 4) {
					n++;
					i++;
				}
				// Allows up to eight groups of at most four hex digits each. Empty groups are
				// allowed, so "::" can be typed.
				while (i < resultingTxt.length() && resultingTxt.charAt(i) == ':' && n <= 4 && k < 8) {
					k++;
					i++;
					n = 0;
					while (i < resultingTxt.length()
							&& Character.digit(resultingTxt.charAt(i), 16) >= 0
							&& n < 4) {
						n++;
						i++;
					}
				}
				// A closing bracket, and a port after it, are accepted only when the text opened
				// with '['.
				if (i < resultingTxt.length() && resultingTxt.charAt(i) == ']'
						&& resultingTxt.charAt(0) == '[') {
					i++;
					if (i < resultingTxt.length()
							&& resultingTxt.charAt(i) == ':') {
						i++;
						if (i < resultingTxt.length()
								&& resultingTxt.charAt(i) == '0')
							i++;
						else {
							while (i < resultingTxt.length()
									&& Character.isDigit(resultingTxt.charAt(i))
									&& p <= 65535) {
								p = p * 10 + Character.getNumericValue(resultingTxt.charAt(i));
								i++;
							}
						}
					}
				}
			}
			// Any unread character means the text cannot become an address. p above 65535, as with
			// 65536, also rejects.
			if (i < resultingTxt.length() || p > 65535)
				return "";
			return null;
		}
	};

	private TextView.OnEditorActionListener config_input_editor_action_listener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// Without ready forms this returns false, so the IME applies its default action.
			if (!PhoneAndroidService.isReady() || PhoneAndroidService.instance().forms == null)
				return false;
			switch (actionId) {
			case EditorInfo.IME_ACTION_GO: {
				final config_view_info c = find_config_view(((ViewTextWatcher) textView.getTag()).forms_input);
				if (c != null) {
					// GO exits the screen holding the input with code 2. The action is consumed
					// only when the input is found.
					forms_queue_dispatch(new FormsQueueElement(PhoneAndroidService.instance().forms.apps[c.app_id].screens.get(c.screen_pos), null) {
						public void run() {
							((FormsScreen) forms_object).event_screen_exit(2);
						}
					});
					return true;
				}
			} break;
			}
			return false;
		}
	};

	private OnClickListener config_input_backspace_click_listener = new OnClickListener() {
		public void onClick(View v) {
			if (!callPresentation)
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement((FormsInput) v.getTag(), v) {
				public void run() {
					FormsInput forms_input = (FormsInput) forms_object;
					config_view_info c = find_config_view(forms_input);
					if (c != null) {
						EditText e = (EditText) ((LinearLayout) c.parent
								.getChildAt(c.position)).getChildAt(1);
						if (e.getText().length() > 0) {
							// getSelectionStart gives -1 when there is no cursor, the same value
							// as ListView.INVALID_POSITION. When pos is 0 the cursor is at the
							// start and nothing is deleted.
							int pos = e.getSelectionStart();
							if (pos == ListView.INVALID_POSITION)
								pos = e.getEditableText().length() - 1;
							if (pos > 0) {
								e.getEditableText().delete(pos - 1, pos);
							}
						}
					}
				}
			});
		}
	};

	private OnLongClickListener config_input_backspace_long_click_listener = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (!callPresentation)
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement((FormsInput) v.getTag(), v) {
				public void run() {
					FormsInput forms_input = (FormsInput) forms_object;
					config_view_info c = find_config_view(forms_input);
					if (c != null) {
						EditText e = (EditText) ((LinearLayout) c.parent
								.getChildAt(c.position)).getChildAt(1);
						e.getEditableText().clear();
					}
				}
			});
			// Returning true keeps the long press from also firing the click handler.
			return true;
		}
	};

	private OnClickListener ringtone_click_listener = new OnClickListener() {
		public void onClick(final View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Any preview is stopped and marked as none before the choice is stored.
			ringtone_manager.stopPreviousRingtone();
			playing_ringtone = -1;
			final RingtoneCursorAdapter a = (RingtoneCursorAdapter) ((View) v.getParent()).getTag();
			a.selection = (Integer) v.getTag();
			String title = a.forms_input.title != null ? a.forms_input.title : "";
			String val = (String) ((TextView) v).getText();
			SpannableString config_switch_text = new SpannableString(title + "\n" + val);
			// The span styles only the value after the newline. With title "Ring" and value "Bell"
			// it covers chars 5 to 9.
			config_switch_text.setSpan(config_switch_value_font, title.length() + 1, title.length() + 1 + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			a.parent_view.setText(config_switch_text);
			if (PhoneAndroidService.isReady())
				a.forms_input.event_input_changed(ringtone_manager.getRingtoneUri(a.selection).toString());
			a.dialog.dismiss();
		}
	};

	private OnClickListener ringtone_test_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			Integer i = (Integer) v.getTag();
			ringtone_manager.stopPreviousRingtone();
			// Tapping the row that is already playing only stops it.
			if (i == playing_ringtone)
				playing_ringtone = -1;
			else {
				playing_ringtone = i;
				Ringtone ringtone = ringtone_manager.getRingtone(playing_ringtone);
				ringtone.play();
			}
		}
	};

	/**
	 * Stops a preview that is still playing when the dialog is cancelled.
	 */
	private OnCancelListener ringtone_dropdown_cancel_listener = new OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			ringtone_manager.stopPreviousRingtone();
			playing_ringtone = -1;
		}
	};

	private DialogInterface.OnClickListener ringtone_dropdown_button_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private OnClickListener ringtone_dropdown_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(((RingtoneCursorAdapter) v.getTag()).forms_input, v) {
				public void run() {
					RingtoneCursorAdapter a = (RingtoneCursorAdapter) view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					TextView t = new TextView(view.getContext());
					t.setPadding(config_text_margin, 0, 0, 0);
					t.setMinimumHeight(dropdown_prompt_height);
					t.setBackgroundResource(R.drawable.dropdown_prompt_bg);
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
					t.setTextColor(dropdown_dialog_title_color);
					t.setTransformationMethod(new SingleLineTransformationMethod());
					t.setLines(1);
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					t.setFocusable(true);
					t.setText(a.prompt);
					builder.setCustomTitle(t);
					builder.setOnCancelListener(ringtone_dropdown_cancel_listener);
					builder.setAdapter(a, ringtone_dropdown_button_listener);
					a.dialog = builder.create();
					a.dialog.show();
					patch_dropdown_dialog(a.dialog);
					a.dialog.getListView().setSelection(a.selection);
				}
			});
		}
	};

	private OnClickListener config_button_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsButton) v.getTag(), v) {
					public void run() {
						((FormsButton) forms_object).event_button_press(false);
					}
				});
		}
	};

	private OnClickListener config_subdir_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady() && v.isEnabled())
				forms_queue_dispatch(new FormsQueueElement((FormsButton) v.getTag(), v) {
					public void run() {
						FormsButton forms_button = ((FormsButton) forms_object);
						// Disables the entry once do_config_subdir_click returns true, unless
						// options is 8, so it cannot be opened twice.
						if (do_config_subdir_click(forms_button) && forms_button.options != 8)
							view.setEnabled(false);
					}
				});
		}
	};

	private OnClickListener config_page_yes_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsPage) v.getTag(),
						v) {
					public void run() {
						FormsPage forms_page = ((FormsPage) forms_object);
						PhoneAndroidService.instance().forms_event_key_input(forms_page, 128, 1);
						forms_queue_wait();
					}
				});
		}
	};

	private OnClickListener config_page_no_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsPage) v.getTag(), v) {
					public void run() {
						((FormsPage) forms_object).event_page_exit(1);
					}
				});
		}
	};

	private Runnable popup_key_back_held_runnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().forms != null && PhoneAndroidService.instance().forms.popups != null && PhoneAndroidService.instance().forms.popups.size() != 0)
				PhoneAndroidService.instance().forms_event_shutdown(true);
		}
	};

	/**
	 * Holding BACK for 500 ms while a popup is open shuts the forms down, and releasing earlier
	 * cancels the pending runnable. Returning false lets normal back handling run too.
	 */
	DialogInterface.OnKeyListener popup_key_listener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					mHandler.postDelayed(popup_key_back_held_runnable, 500);
					break;
				case KeyEvent.ACTION_UP:
					mHandler.removeCallbacks(popup_key_back_held_runnable);
					break;
				}
			}
			return false;
		}
	};

	private class ViewTextWatcher implements TextWatcher {
		public FormsInput forms_input;
		public EditText view;
		public boolean added;

		public ViewTextWatcher(EditText view) {
			this.view = view;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/**
		 * The text is read when the queued element runs, not when it is dispatched.
		 */
		public void afterTextChanged(Editable s) {
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement(((ViewTextWatcher) view.getTag()).forms_input, view) {
					public void run() {
						FormsInput forms_input = (FormsInput) forms_object;
						forms_input.event_input_changed(((EditText) view).getText().toString());
					}
				});
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	}

	private Runnable show_toast_runnable = new Runnable() {
		public void run() {
			toast_text = null;
		}
	};

	private boolean app_touch_down = false;
	private boolean app_fling_while_touch_down = false;

	/**
	 * Remembers, per tab, which EditText should get the soft keyboard. It shows the keyboard when
	 * that view regains focus in the active tab and no scroll is in progress.
	 */
	private OnFocusChangeListener app_focus_change_listener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				LinearLayout layout_app = (LinearLayout) findViewById(R.id.layout_app);
				View p = v;
				// Assumes v lies inside layout_app. The walk stops at its direct child, whose
				// index is the tab.
				while (p.getParent() != layout_app) {
					p = (View) p.getParent();
				}
				int tab_app = ((ViewGroup) p.getParent()).indexOfChild(p);
				if (v == showSoftInputViews.get(tab_app)) {
					// showSoftInputView is cleared before the request, so one pending request
					// shows the keyboard at most once.
					if (v == showSoftInputView && app_to_tab_app[activeApp] == tab_app && !app_is_scrolling) {
						showSoftInputView = null;
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(v,
								InputMethodManager.SHOW_IMPLICIT);
					}
				} else if (showSoftInputViews.get(tab_app) != null) {
					// A tab whose entry is null is never updated here. A set entry follows focus,
					// and it is kept only while focus lands on an EditText.
					if (EditText.class.isAssignableFrom(v.getClass()))
						showSoftInputViews.set(tab_app, v);
					else
						showSoftInputViews.set(tab_app, null);
				}
			}
		}
	};

}
