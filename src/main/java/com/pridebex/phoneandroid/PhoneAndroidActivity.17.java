package com.pridebex.phoneandroid;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;

/**
 * Main activity; it also acts as a FilterQueryProvider. Key events are not handled here directly
 * but queued as FormsQueueElementKey elements.
 */
public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	static PhoneAndroidActivity instance;

	private Handler mHandler;

	private Button button_shutdown;
	View dir_contacts_header;
	List<FavPage> fav_page_list;
	private int activeApp;
	private boolean app_fav_selected;
	private int scrolledControl;
	private int selectedCall;
	private int selectedControl;
	private int selectedFKeyPage;

	private boolean key_recv_alt_pending;
	private boolean key_recv_shift_pending;
	private boolean key_recv_longpress;
	private Runnable on_key_recv_runnable = new Runnable() {
		@Override
		public void run() {
			key_recv_longpress = true;
		}
	};

	public void on_key_recv(final int key_set, final int key_code, final int key_flag) {
		// Inside run(), the names key_set, key_code and key_flag refer to the inherited fields of
		// FormsQueueElementKey, not to the final parameters. That is why the alt and shift
		// remapping below can assign to key_code.
		forms_queue_dispatch(new FormsQueueElementKey(null, null, key_set, key_code, key_flag) {
			@Override
			public void run() {
				Forms forms = PhoneAndroidService.instance().forms;
				// Apps 1 and 4 share one slot, and app_fav_selected decides which of them receives
				// keys. Any other activeApp is used as it is.
				int app_id = activeApp != 1 && activeApp != 4 ? activeApp : 
					app_fav_selected ? 4 : 1;
				if (key_set == 0) {
					if (key_code == 141) {
						// Alt and shift are one-shot modifiers that cancel each other. The next
						// character key with bit 2 of key_flag set consumes them.
						key_recv_alt_pending = true;
						key_recv_shift_pending = false;
					}
					else if (key_code == 140) {
						key_recv_shift_pending = true;
						key_recv_alt_pending = false;
					}
					else if (key_code == 128) {
						if ((key_flag & 1) != 0) {
							do_back(2, true);
							scrolledControl = 0; selectedControl = -1;
						}
					}
					else if (key_code == 139) {
						if ((key_flag & 1) != 0) {
							do_back(1, true);
							scrolledControl = 0; selectedControl = -1;
						}
					}
					else if (key_code == 10 || key_code == 147 || key_code == 148 ||
							 key_code == 146 || key_code == 142 || key_code == 143 ||
							 key_code == 129 || key_code == 130 || key_code == 131 ||
							 key_code == 129 || key_code == 145 || key_code == 144) {
						FormsApp forms_app = get_forms_app(2);
						if (forms_app != null) {
							scrolledControl = 0; selectedControl = -1;
							PhoneAndroidService.instance().forms_event_key_input(forms_app, key_code, key_flag);
							forms_queue_wait();
						}
					}
					else if (forms.apps[app_id] != null && forms.apps[app_id].screens.size() == 1 && (
							 app_id == 1 || app_id == 2 || app_id == 4 ||
							 app_id == 3 || app_id == 6)) {
						FormsApp forms_app = get_forms_app(app_id);
						if (forms_app != null) {
							if (app_id == 2)
								on_phone_digit_press(forms_app.screens.get(0).active_page, (char)key_code, key_flag);
							else {
								if ((key_flag & 2) != 0) {
									scrolledControl = 0; selectedControl = -1;
									PhoneAndroidService.instance().forms_event_key_input(forms_app, key_code, key_flag);
									forms_queue_wait();
								}
							}
						}
					}
					else if ((key_flag & 2) != 0) {
						if (key_recv_alt_pending) {
							key_recv_alt_pending = false;
							switch ((char)key_code) {
								case 'a': key_code = 33; break;
								case 'l': key_code = 95; break;
								case 'p': key_code = 61; break;
								case 'z': key_code = 47; break;
								case 'x': key_code = 46; break;
								case 'h': key_code = 41; break;
								case 'k': key_code = 43; break;
								case 'g': key_code = 40; break;
								case 'j': key_code = 45; break;
								case 'f': key_code = 38; break;
								case 'v': key_code = 44; break;
								case 'r': key_code = 36; break;
								case 'q': key_code = 64; break;
							}
						}
						if (key_recv_shift_pending) {
							key_recv_shift_pending = false;
							// Locale.US keeps the uppercase mapping independent of the device
							// locale, so one key always yields one char.
							key_code = String.valueOf((char)key_code).toUpperCase(Locale.US).charAt(0);
						}
						if (forms.apps[app_id] != null) {
							FormsPage forms_page = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									active_page);
							List<FormsControl> controls = forms_page.controls;
							// When no control is selected (-1), typed characters go to the first
							// control of the top screen's active page.
							FormsControl forms_control = controls.get(selectedControl == -1 ? 0 : selectedControl);
							if (FormsInput.class.isAssignableFrom(forms_control.getClass())) {
								String new_value = ((FormsInput)forms_control).value != null ? ((FormsInput)forms_control).value : "";
								new_value += (char)key_code;
								((FormsInput)forms_control).set_value(new_value);
								((FormsInput)forms_control).event_input_changed(new_value);
							}
						}
					}
				}
				else if ((key_set == 1 || key_set == 2) && key_code >= 1) {
					if ((key_flag & 2) != 0) {
						if (forms.apps[app_id] != null && ((key_set == 1 && key_code == 6) ||
								(key_set == 2 && key_code == 6))) {
							// left/right app
							int new_active_app = 0;
							if (key_set == 1) {
								// Previous app: pick the app with the greatest position that is
								// still below the current one. For positions {0:10, 2:30, 5:20}
								// and current app 2, index 0 is found first and then raised to 5.
								for (new_active_app = 0; new_active_app < 7; new_active_app++)
									if (forms.apps[new_active_app] != null && (forms.apps[new_active_app].position < forms.apps[app_id].position))
											break;
								for (int i = new_active_app + 1; i < 7; i++)
									if (forms.apps[i] != null && (forms.apps[i].position > forms.apps[new_active_app].position) &&
											(forms.apps[i].position < forms.apps[app_id].position))
										new_active_app = i;
								// Index 7 means the first loop found no app positioned before the
								// current one. In that case navigation wraps to the app with the
								// highest position.
								if (new_active_app == 7) {
									for (new_active_app = 0; new_active_app < 7; new_active_app++)
										if (forms.apps[new_active_app] != null)
											break;
									for (int i = new_active_app + 1; i < 7; i++)
										if (forms.apps[i] != null && (forms.apps[i].position > forms.apps[new_active_app].position))
											new_active_app = i;
								}
							}
							else {
								// Next app: the mirror image, picking the smallest position above
								// the current one and wrapping to the lowest position.
								for (new_active_app = 0; new_active_app < 7; new_active_app++)
									if (forms.apps[new_active_app] != null && (forms.apps[new_active_app].position > forms.apps[app_id].position))
											break;
								for (int i = new_active_app + 1; i < 7; i++)
									if (forms.apps[i] != null && (forms.apps[i].position < forms.apps[new_active_app].position) &&
											(forms.apps[i].position > forms.apps[app_id].position))
										new_active_app = i;
								if (new_active_app == 7) {
									for (new_active_app = 0; new_active_app < 7; new_active_app++)
										if (forms.apps[new_active_app] != null)
											break;
									for (int i = new_active_app + 1; i < 7; i++)
										if (forms.apps[i] != null && (forms.apps[i].position < forms.apps[new_active_app].position))
											new_active_app = i;
								}
							}
							app_fav_selected = new_active_app == 4;
							switch_app(new_active_app, false, true);
							scrolledControl = 0; selectedControl = -1;
						}						
						else if (app_id == 1 && forms.apps[1] != null && forms.apps[1].screens.size() == 1 && (
								(key_set == 1 && key_code == 1) || (key_set == 2 && key_code == 1))) {
							// f-keys
							if (key_set == 1) {
								FormsScreen forms_screen = forms.apps[1].screens.get(0); // only screen of this app
								forms_screen.presence_control.event_button_press(false);
								forms_queue_wait();
							}
							else {
								// F-key pages toggle between 0 and 1 and offset the F-key index by
								// 8 below.
								selectedFKeyPage = selectedFKeyPage == 0 ? 1 : 0;
							}
						}
						else if (forms.apps[app_id] != null && forms.apps[app_id].screens.size() == 1 && (
								(key_set == 1 && key_code == 1) || (key_set == 2 && key_code == 1))) {
							// left/right page
							FormsScreen forms_screen = forms.apps[app_id].screens.get(0); // only screen of this app
							if (key_set == 1) {
								// Paging does not wrap. Only the favorites app (4) leaves its
								// first page, by returning to the menu.
								if (forms_screen.active_page > 0)
									switch_page(forms_screen, forms_screen.active_page - 1, false);
								else if (app_id == 4) {
									// return to menu
									PhoneAndroidService.instance().forms_event_fav_list_menu();
									forms_queue_wait();
								}
							}
							else {
								if (forms_screen.active_page < forms_screen.pages.size() - 1)
									switch_page(forms_screen, forms_screen.active_page + 1, false);
							}
							scrolledControl = 0; selectedControl = -1;
						}
						else if (forms.apps[app_id] != null && (
								(key_set == 1 && key_code == 1) || (key_set == 2 && key_code == 1))) {
							// back
							FormsScreen forms_screen = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1);
							// For screen options 1, 2, 4 and 5, the key set chooses the do_back
							// variant. All other screens use do_back(0, true).
							if (forms_screen.options == 1 || forms_screen.options == 2 ||
									forms_screen.options == 4 || forms_screen.options == 5)
								if (key_set == 1)
									do_back(1, true);
								else
									do_back(2, true);
							else 
								do_back(0, true);
							scrolledControl = 0; selectedControl = -1;
						}
						else if (app_id == 2 && forms.apps[2] != null && forms.apps[2].screens.size() == 1 && forms.apps[2].screens.get(0).active_page == 0 &&
								key_set == 2 && (key_code >= 2 && key_code <= 3)) {
							if (key_code == 3)
								do_new_message();
							else
								do_hookoff();
						}
						else if (app_id == 2 && forms.apps[2] != null && forms.apps[2].screens.size() == 1 && forms.apps[2].screens.get(0).active_page != 0 &&
								key_set == 1 && (key_code >= 2 && key_code <= 5)) {
							// select call
							selectedCall = key_code - 2;
						}
						else if (app_id == 2 && forms.apps[2] != null && forms.apps[2].screens.size() == 1 && forms.apps[2].screens.get(0).active_page != 0 &&
								key_set == 2 && (key_code >= 2 && key_code <= 5)) {
							// do action on selected call
							FormsPage calls_page = get_forms_page(2, 0, 1); // only screen of this app, 2nd page
							if (calls_page != null && calls_page.controls != null) {
								int i = 0, count = 0; 
								// i starts at the first call control with a nonzero call_display.
								// The loop then advances past selectedCall further such controls.
								// An index past the end also counts, so the loop ends even when
								// there are fewer calls.
								for (i = 0; i < calls_page.controls.size(); i++)
									if (calls_page.controls.get(i) != null && ((FormsCall)calls_page.controls.get(i)).call_display != 0)
										break;
								while (count < selectedCall) {
									i++;
									if (i >= calls_page.controls.size() || (calls_page.controls.get(i) != null && ((FormsCall)calls_page.controls.get(i)).call_display != 0))
										count++;
								}
								// If selectedCall pointed beyond the visible calls, the selection
								// is clamped to the last displayed call and selectedCall is
								// reduced to match.
								if (i == calls_page.controls.size() && count != 0) {
									// selected overflow: set to last available line
									while (--i != 0)
										if (calls_page.controls.get(i) != null && ((FormsCall)calls_page.controls.get(i)).call_display != 0)
											break;
									selectedCall = count - 1;
								}
								if (i < calls_page.controls.size()) {
									FormsCall forms_call = (FormsCall)calls_page.controls.get(i);
									// Keys 2..5 map to actions[0..3] of the selected call.
									do_call_action(forms_call, forms_call.actions[key_code - 2]);
								}
							}
						}
						else if (forms.apps[app_id] != null && forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).active_page).options == 5) {
							// modal page
							FormsPage forms_page = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									active_page);
							if (key_set == 1 && key_code == 5) { 
								forms_page.event_page_exit(1);
							}
							else if (key_set == 2 && key_code == 5) {
								// exit
								PhoneAndroidService.instance().forms_event_key_input(forms_page, 128, 1);
								forms_queue_wait();
							}
							scrolledControl = 0; selectedControl = -1;
						}
						else if (forms.apps[app_id] != null && (
								forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								active_page).options == 0 ||
								forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								active_page).options == 4) && (
								key_set == 1 &&
								(key_code >= 2 && key_code <= 5))) {
							if (key_code == 2) {
								// scrolledControl never drops below 0. It is not capped here.
								if (scrolledControl != 0)
									scrolledControl--;
							}
							else if (key_code == 5)
								scrolledControl++;
						}
						else if (forms.apps[app_id] != null && (
								(key_set == 1 &&
								(key_code >= 2 && key_code <= 5)) || (key_set == 2 &&
								(key_code >= 2 && key_code <= 5)))) {
							// button/switch/input
							int old_selected_control = selectedControl; 
							FormsPage forms_page = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									active_page);
							if (forms_page.options == 1) {
								// Mapping from keys to controls. With options 1, set 1 keys 2..5
								// select controls 0..3 and set 2 keys select 4..7. Options 4
								// shifts the range by one (keys 2..5 select 1..4), and other pages
								// use 0..3. In every case scrolledControl is added, so with
								// scrolledControl 2 and options 1, set 2 key 3 gives control 7.
								selectedControl = scrolledControl + (key_set == 2 ? (key_code - 2 + 4) : (key_code - 2));
							}
							else if (forms_page.options == 4)
								selectedControl = scrolledControl + key_code - 1;
							else
								selectedControl = scrolledControl + key_code - 2;
							FormsControl forms_control = forms_page.controls.get(selectedControl);
							if (FormsButton.class.isAssignableFrom(forms_control.getClass())) {
								switch (((FormsButton)forms_control).options) {
									case 0:
									case 1:
									case 3:
									case 8:
										do_config_subdir_click((FormsButton)forms_control);
										break;
									case 4:
									case 6:
										((FormsButton)forms_control).event_button_press(key_recv_longpress);
										forms_queue_wait();
										break;
									case 5:
										// Button option 5 sends a press only on pages with options
										// 4. Everywhere else it is treated as a subdirectory
										// click.
										if (forms_page.options == 4) {
											((FormsButton)forms_control).event_button_press(key_recv_longpress);
											forms_queue_wait();
										}
										else
											do_config_subdir_click((FormsButton)forms_control);
										break;
									default:
										((FormsButton)forms_control).event_button_press(key_recv_longpress);
								}
								scrolledControl = 0; selectedControl = -1;
							}
							else if(FormsSwitch.class.isAssignableFrom(forms_control.getClass())) {
								// The switch advances cyclically. With num_values 3, index 2 wraps
								// back to 0.
								int new_value = ((FormsSwitch)forms_control).index < ((FormsSwitch)forms_control).num_values - 1 ? ((FormsSwitch)forms_control).index + 1 : 0;
								((FormsSwitch)forms_control).set_value(new_value);
								((FormsSwitch)forms_control).event_switch_changed(new_value);
							}
							else if(FormsFKey.class.isAssignableFrom(forms_control.getClass())) {
								// The F-key control is taken again using the F-key page offset, so
								// page 1 addresses controls 8..15.
								forms_control = 
										forms_page.controls.get(selectedFKeyPage * 8 + selectedControl);
								((FormsFKey)forms_control).event_button_press(key_recv_longpress);
								forms_queue_wait();
								scrolledControl = 0; selectedControl = -1;
							}
							else if (FormsInput.class.isAssignableFrom(forms_control.getClass()) &&
									(selectedControl == 0 || selectedControl == old_selected_control)) {
								String new_value;
								// A single character or a null value both become "".
								if (((FormsInput)forms_control).value != null && ((FormsInput)forms_control).value.length() > 1)
									new_value = ((FormsInput)forms_control).value.substring(0, ((FormsInput)forms_control).value.length() - 1);
								else
									new_value = "";
								((FormsInput)forms_control).set_value(new_value);
								((FormsInput)forms_control).event_input_changed(new_value);
							}
						}
					}
				}
				// Every key event cancels any pending long-press timer and clears the flag. A
				// press with bit 1 of key_flag set starts a 500 ms timer. If no other key arrives
				// before it fires, the next event's button press is sent as a long press.
				mHandler.removeCallbacks(on_key_recv_runnable);
				key_recv_longpress = false;
				if ((key_flag & 1) != 0)
					mHandler.postDelayed(on_key_recv_runnable, 500);
			}
		});
	}

	public void set_language() {
		for (int i = 0; i < fav_page_list.size(); i++) {
			// set title of pages that have no title (favorites list)
			FormsPage forms_page = get_forms_page(4, 0, i);
			// Pages without a usable title (null, empty or ".") get a localized default heading.
			if (forms_page != null && (forms_page.title == null || forms_page.title.equals("") || forms_page.title.equals(".")))
				fav_page_list.get(i).heading.setText(PhoneAndroidService.instance().localized_texts.get(20));
		}
		((Button)findViewById(R.id.button_diversion)).setText(PhoneAndroidService.instance().localized_texts.get(38));
		((TextView)dir_contacts_header.findViewById(R.id.row_dircontact_name)).setHint(PhoneAndroidService.instance().localized_texts.get(33));
		((Button)findViewById(R.id.button_software_update)).setText(PhoneAndroidService.instance().localized_texts.get(18));
		button_shutdown.setText(PhoneAndroidService.instance().localized_texts.get(35));
	}

	/**
	 * Queue element carrying one key event. Its fields are mutable, and the run() override in
	 * on_key_recv may rewrite key_code before using it.
	 */
	private class FormsQueueElementKey extends FormsQueueElement {
		int key_set;
		int key_code;
		int key_flag; 
		FormsQueueElementKey(FormsObject forms_object, View view, int key_set, int key_code, int key_flag) {
			super(forms_object, view);
			this.key_set  = key_set;
			this.key_code = key_code;
			this.key_flag = key_flag;
		}
	}

}
