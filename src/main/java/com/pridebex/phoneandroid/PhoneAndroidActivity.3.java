package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import java.util.List;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	public static int scroll_page_width;
	private static int[] forms_symbol_icons;
	public static int[] app_to_tab_app;
	private static int[] tab_app_to_app;
	static PhoneAndroidActivity instance;
	private int activeApp;
	private int phonePage;
	private boolean callPresentation;
	private boolean communicationUp;
	private boolean smooth_scrolling;
	private GestureDetector gesture_detector;
	private boolean intercept_disallowed;
	private boolean ready_to_scroll;
	private boolean app_is_scrolling;
	private boolean app_touch_down = false;
	private boolean app_fling_while_touch_down = false;
	private HorizontalScrollView scroll_view_app;
	private Handler mHandler;
	List<FKeyData> fkey_data_list;
	private boolean fkey_touch_pending;

	/**
	 * Queue entry carrying the forms object and originating view. The base run does nothing, so
	 * each dispatch supplies its own run.
	 */
	private class FormsQueueElement implements Runnable {
		FormsObject forms_object;
		View view;

		FormsQueueElement(FormsObject forms_object, View view) {
			this.forms_object = forms_object;
			this.view = view;
		}

		@Override
		public void run() {
		}
	}

	/**
	 * Adds key data to a queue entry. In this class only key_code is read.
	 */
	private class FormsQueueElementKey extends FormsQueueElement {
		int key_set;
		int key_code;
		int key_flag;

		FormsQueueElementKey(FormsObject forms_object, View view, int key_set, int key_code, int key_flag) {
			super(forms_object, view);
			this.key_set = key_set;
			this.key_code = key_code;
			this.key_flag = key_flag;
		}
	}

	private Runnable app_scrolled_runnable =
					new Runnable() {
						@Override
						public void run() {
							// The target offset is the tab position of the active app times the
							// page width. While smooth scrolling, this reruns every 200 ms until
							// the offset is reached, and only then calls app_scrolled.
							int x = app_to_tab_app[activeApp] * scroll_page_width;
							if (x != scroll_view_app.getScrollX() && ready_to_scroll) {
								if (smooth_scrolling) {
									scroll_view_app.smoothScrollTo(x, 0);
									app_is_scrolling = true;
									mHandler.postDelayed(app_scrolled_runnable, 200); // check again until the target position is reached
								} else {
									scroll_view_app.scrollTo(x, 0);
									app_is_scrolling = false;
									app_scrolled();
								}
							} else {
								app_is_scrolling = false;
								app_scrolled();
							}
						};
					};

	private View.OnTouchListener tab_app_touch_listener = new View.OnTouchListener() {
		private boolean tab_pressed;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// tab_pressed flips only when the down/move state differs from it. Entering the
			// pressed state gives haptic feedback, and leaving it switches the app. Repeated MOVE
			// events therefore do nothing.
			if (PhoneAndroidService.isReady() && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) ^ tab_pressed) {
				tab_pressed = !tab_pressed;
				if (tab_pressed)
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				else
					switch_app(tab_app_to_app[tab_app_index(view.getId())], false, true);
			}
			return false;
		}
	};

	private GestureDetector.SimpleOnGestureListener gesture_listener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if ((PhoneAndroidService.isReady() && ready_to_scroll) && !intercept_disallowed) {
					// The vertical speed is floored at 300, so a fling switches pages only when
					// the horizontal speed beats both 300 and the vertical speed.
					velocityY = Math.abs(velocityY);
					if (velocityY < 300)
						velocityY = 300;
					if (-velocityX > velocityY) { // scroll left
						// Records whether the fling came while the finger was down, so the UP
						// handler can skip its snap.
						app_fling_while_touch_down = app_touch_down;
						// Left fling goes to the page after the one the left edge sits on, capped
						// at 5. Example with width 100: scrollX 250 gives 2 + 1 = tab 3.
						// tab_app_to_app needs at least six entries.
						switch_app(tab_app_to_app[(scroll_view_app.getScrollX() / scroll_page_width < 5) ? scroll_view_app.getScrollX() / scroll_page_width + 1 : 5], false, true);
						return true;
					}
					if (velocityX > velocityY) { // scroll right
						app_fling_while_touch_down = app_touch_down;
						// Right fling goes to the page before the one the view is partly on, using
						// a rounded-up page index minus one, floored at 0. Example with width 100:
						// scrollX 250 gives 349/100 - 1 = tab 2.
						switch_app(tab_app_to_app[(scroll_view_app.getScrollX() + scroll_page_width - 1) / scroll_page_width > 0 ? (scroll_view_app.getScrollX() + scroll_page_width - 1) / scroll_page_width - 1 : 0], false, true);
						return true;
					}
				}
			} catch (Exception ignore) {
			}
			return false;
		}
	};


	private View.OnTouchListener app_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			app_touch_down = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
			boolean event_grabbed = false;
			// The gesture detector sees the event first. If it handles a fling, this returns
			// before the UP snap below, so the app is not switched twice.
			if (gesture_detector.onTouchEvent(event))
				return true;
			// Snaps to the nearest page with a one-eighth page threshold. Right of the current
			// page, 7/8 of a width is added before dividing; left of it, 1/8 is added. Example
			// with width 800 on tab 1 (x = 800): scrollX 900 gives 1600/800 = tab 2, scrollX 700
			// gives 800/800 = tab 1, and scrollX 690 gives 790/800 = tab 0.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// snap to the nearest page unless a fling already switched the app
				if (!app_fling_while_touch_down && PhoneAndroidService.isReady() && ready_to_scroll)
					switch_app(tab_app_to_app[(scroll_view_app.getScrollX() + (((scroll_view_app.getScrollX() >= app_to_tab_app[activeApp] * scroll_page_width) ? scroll_page_width * 7 / 8 : scroll_page_width / 8))) / scroll_page_width], false, true);
				event_grabbed = true;
			}
			return event_grabbed;
		}
	};

	private Runnable phone_digit_delayed_runnable = new Runnable() {
		@Override
		public void run() {
			if (digit_pressed >= 0) {
				FormsApp forms_app = get_forms_app(2);
				if (forms_app != null)
					forms_queue_dispatch(new FormsQueueElementKey(forms_app, null, 0, digit_pressed, 0) {
						@Override
						public void run() {
							FormsApp forms_app = (FormsApp) forms_object;
							// The touch path acts only when app 2 has exactly one screen. The
							// click listener handles the other cases.
							if (forms_app.screens.size() == 1) {
								PhoneAndroidService.instance().forms_event_key_release();
								on_phone_digit_press(phonePage, phone_digit_char_table[key_code], 1); // LONG KEY press event
							}
						}
					});
				// Marks the long press as sent for this hold.
				digit_pressed = -2;
			}
		}
	};

	private View.OnTouchListener phone_digit_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			if (PhoneAndroidService.isReady()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					// -1 means no digit is held. The long-press timer starts only from that state,
					// so after a long press (-2) further MOVE events do not re-arm it until
					// release resets -1.
					if (digit_pressed == -1) {
						// The view tag is an index into phone_digit_char_table, 0..11, where 10 is
						// '*' and 11 is '#'.
						digit_pressed = (int) view.getTag();
						mHandler.postDelayed(phone_digit_delayed_runnable, 300); // 300 ms -> LONG KEY press event
					}
				} else {
					// Releasing within 300 ms cancels the pending long press.
					mHandler.removeCallbacks(phone_digit_delayed_runnable);
					final FormsApp forms_app = get_forms_app(2);
					// A cancelled gesture sends no key.
					if ((forms_app != null) && (event.getAction() != MotionEvent.ACTION_CANCEL)) {
						forms_queue_dispatch(new FormsQueueElementKey(forms_app, view, 0, digit_pressed, 0) {
							@Override
							public void run() {
								FormsApp forms_app = (FormsApp) forms_object;
								if (forms_app.screens.size() == 1) {
									if (digit_pressed >= 0)
										on_phone_digit_press(phonePage, phone_digit_char_table[key_code], 1); // KEY press event
								}
								PhoneAndroidService.instance().forms_event_key_release();
							}
						});
					}
					digit_pressed = -1;
				}
			}
			return false;
		}
	};

	private View.OnClickListener diversion_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(null, view) {
				@Override
				public void run() {
					if (PhoneAndroidService.isReady()) {
						PhoneAndroidService.instance().forms_event_diversion_menu();
						forms_queue_wait();
					}
				}
			});
		}
	};


	private View.OnTouchListener fkey_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press counts only as DOWN followed by UP with no CANCEL in between. MOVE
					// leaves the flag unchanged.
					fkey_touch_pending = true;
					break;

				case MotionEvent.ACTION_CANCEL:
					fkey_touch_pending = false;
					break;

				case MotionEvent.ACTION_UP:
					if (fkey_touch_pending) {
						view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						// indexOf returns -1 when the tag is not in fkey_data_list.
						int key_index = fkey_data_list.indexOf((FKeyData) view.getTag());
						final FormsFKey forms_fkey = (FormsFKey) get_forms_control(1, 0, 0, key_index);
						if (forms_fkey != null) {
							Rect hitRect = new Rect();
							view.getHitRect(hitRect);
							// The left region is the first 120/168 of the key width. A 168 px key
							// splits at 120 px, a 336 px key at 240 px.
							boolean leftClickRegion = (int) (event.getX()) < hitRect.left + hitRect.width() * 120 / 168;
							// the left region sends event_button_press(true), inverted when label_type is 0
							if (((forms_fkey.label_type == 0) ? true : false) ^ leftClickRegion) {
								forms_queue_dispatch(new FormsQueueElement(forms_fkey, view) {
									@Override
									public void run() {
										forms_fkey.event_button_press(true);
										forms_queue_wait();
									}
								});
							}
							else {
								forms_queue_dispatch(new FormsQueueElement(forms_fkey, view) {
									@Override
									public void run() {
										forms_fkey.event_button_press(false);
										forms_queue_wait();
									}
								});
							}
						}
					}
					fkey_touch_pending = false;
			}
			return false;
		}
	};

	private View.OnClickListener fkey_back_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(1, 1), view) {
				@Override
				public void run() {
					do_home_back(0, false);
				}
			});
		}
	};

	private View.OnClickListener fkey_discard_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(1, 1), view) {
				@Override
				public void run() {
					do_home_back(1, true);
				}
			});
		}
	};

	private static final char[] phone_digit_char_table = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
	private int digit_pressed = -1;
	private View.OnClickListener phone_digit_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// no clic effects if a call is in progress
			if (!callPresentation)
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						FormsApp forms_app = get_forms_app(2);
						// Click events go only on page 0 or when app 2 has more than one screen,
						// complementing the single-screen touch path.
						if ((phonePage == 0) || (forms_app.screens.size() > 1))
							on_phone_digit_press(phonePage, phone_digit_char_table[(int) this.view.getTag()], 2); // key_flag = 2 means KEY click event
					}
				});
		}
	};

	private View.OnClickListener phone_backspace_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						// Short and long backspace send the same keypress 255, and only on phone
						// page 0.
						if (phonePage == 0)
							PhoneAndroidService.instance().forms_event_keypress(255);
					}
				});
			}
		}
	};

	private View.OnLongClickListener phone_backspace_long_click_listener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						if (phonePage == 0)
							PhoneAndroidService.instance().forms_event_keypress(255);
					}
				});
			}
			return true; // consumes the long click
		}
	};

	private View.OnClickListener phone_search_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(null, view) {
				@Override
				public void run() {
					// switch to search tab
					switch_app(5, false, true);
				}
			});
		}
	};

	private View.OnClickListener phone_dtmf_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						PhoneAndroidService.instance().dtmfActive = !PhoneAndroidService.instance().dtmfActive;
						update_phone_screen();
					}
				});
			}
		}
	};

	private View.OnClickListener phone_mute_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						// Mute toggles only while communication is up. With the microphone
						// disabled, the flag still flips but keypress 143 is not sent.
						if (PhoneAndroidService.instance().communicationUp) {
							PhoneAndroidService.instance().microphoneMuted = !PhoneAndroidService.instance().microphoneMuted;
							if (!PhoneAndroidService.instance().microphoneDisabled)
								PhoneAndroidService.instance().forms_event_keypress(143);
						}
					}
				});
			}
		}
	};

	private View.OnClickListener phone_flash_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						// The flash keypress is sent and awaited before DTMF is forced on and the
						// screen redrawn.
						PhoneAndroidService.instance().forms_event_keypress(144);
						forms_queue_wait();
						PhoneAndroidService.instance().dtmfActive = true;
						update_phone_screen();
					}
				});
			}
		}
	};

	private View.OnClickListener phone_hookoff_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						do_hookoff();
					}
				});
			}
		}
	};


	private DialogInterface.OnClickListener presence_button_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dialog buttons report negative values; list items are 0 or more.
			if (which >= 0) { // ignore Cancel button
				PresenceArrayAdapter adapter = ((PresenceArrayAdapter) ((AlertDialog) dialog).getListView().getAdapter());
				// mask maps list positions to presence indices. Positions outside it are ignored.
				if (which < adapter.forms_presence.mask.size()) {
					int index = adapter.forms_presence.mask.get(which);
					adapter.parent_view.setImageResource(forms_symbol_icons[adapter.forms_presence.symbols.get(index)]);
					// The icon is always updated, but the edit field and event change only for a
					// different entry while the service is ready.
					if (PhoneAndroidService.isReady() && (index != adapter.forms_presence.index)) {
						EditText edit_presence = (EditText) findViewById(R.id.edit_home_presence);
						edit_presence.setHint(adapter.forms_presence.texts.get(index));
						edit_presence.setText("", EditText.BufferType.EDITABLE);
						adapter.forms_presence.event_switch_changed(index);
					}
				}
			}
		}
	};

	private View.OnClickListener presence_dropdown_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			PresenceArrayAdapter presence_adapter = (PresenceArrayAdapter) view.getTag();

			forms_queue_dispatch(new FormsQueueElement(presence_adapter.forms_presence, view) {
				@Override
				public void run() {
					((PresenceArrayAdapter) (view.getTag())).forms_presence.event_button_press(false);
				}
			});
		}
	};

	private TextView.OnEditorActionListener presence_editor_action_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			switch (actionId) {
				case EditorInfo.IME_ACTION_GO: {
					final EditText edit_presence = (EditText) findViewById(R.id.edit_home_presence);
					edit_presence.setText(textView.getText(), EditText.BufferType.EDITABLE);
					// Every link down to presence_control is checked before dispatch.
					if (PhoneAndroidService.isReady() && (PhoneAndroidService.instance().forms != null) && (PhoneAndroidService.instance().forms.apps != null) && (PhoneAndroidService.instance().forms.apps[1] != null) && (PhoneAndroidService.instance().forms.apps[1].screens != null) && (PhoneAndroidService.instance().forms.apps[1].screens.size() > 0) && (PhoneAndroidService.instance().forms.apps[1].screens.get(0) != null) && (PhoneAndroidService.instance().forms.apps[1].screens.get(0).presence_control != null))
						forms_queue_dispatch(new FormsQueueElement(PhoneAndroidService.instance().forms.apps[1].screens.get(0).presence_control, textView) {
							@Override
							public void run() {
								FormsPresence forms_presence = (FormsPresence) forms_object;
								forms_presence.event_input_changed(((TextView) view).getText().toString());
							}
						});
					// The soft keyboard is hidden even when nothing was dispatched.
					app_hide_soft_input_from_view(1, edit_presence);
					break;
				}
			}
			// Returning false leaves the action to the default editor handling.
			return false;
		}
	};

}
