package com.pridebex.phoneandroid;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {

  private static final int[] statusline_icon_resource_id_table = {
    R.id.statusline_icon0, R.id.statusline_icon1, R.id.statusline_icon2, R.id.statusline_icon3, R.id.statusline_icon4
  };

  PresenceArrayAdapter home_presence_array_adapter;
  
  List<FKeyData> fkey_data_list;
  public static int fkey_fav_button_width;

  public List<CallData> call_data_list;
  
  private static int[] forms_symbol_icons;


  public int config_text_size;
  public int config_text_color;
  public int config_text_mark_color;
  public int config_text_margin;


  private HorizontalScrollView scroll_view_app;
  private boolean smooth_scrolling;
  private boolean ready_to_scroll;
  private boolean app_is_scrolling;
  private boolean app_event_after_scroll;
  // table to align table of active apps with table of all apps
  public static int[] app_to_tab_app;
  public static int scroll_page_width;
  boolean isSoftKeyboardVisible;

  private Handler mHandler;

  private Map<String,Integer> forms_pictogram_map;

  private int activeApp;
  private EditText phone_edit_text_number;
  private List<View> showSoftInputViews;

  public void switch_app(int new_active_app, boolean no_event, boolean smooth) {
    if (!PhoneAndroidService.isReady()) {
     	return;
    }
    // App 1 has no view of its own and is shown as app 4, so the switch is ignored when app 4 is
    // absent.
    if (new_active_app == 1 &&
    		get_forms_app(4) == null) {
    	// app 1 is redirected to app 4, which must exist
    	return;
    }

    if (new_active_app == 1) {
    	new_active_app = 4;
        if (new_active_app != activeApp) {
            app_event_after_scroll = true;
        }
    } else {
        // With no_event set, a switch to another app raises no event. The redirect from app 1
        // still raises one.
        if (!no_event && new_active_app != activeApp) {
            app_event_after_scroll = true;
        }
    }
    if (smooth) {
      // A smooth request made while a scroll is already running does not set smooth_scrolling, so
      // this call takes the immediate-scroll branch.
      if (!app_is_scrolling) {
        smooth_scrolling = true;
      }
    } else {
      // Leaving the phone app's first page for app 5 by a direct switch starts directory dialing
      // with an empty number. Soft-keyboard state is carried into the directory search field.
      if (activeApp == 2 &&
          phonePage == 0 &&
          new_active_app == 5) {
        EditText edit_text_number = (EditText)findViewById(R.id.edit_phone_number);
        edit_text_number.setText("");
        if (PhoneAndroidService.isReady()) {
          PhoneAndroidService.instance().dirDialMode = true;
          PhoneAndroidService.instance().dirDialModeSoftKeyboard = isSoftKeyboardVisible;
          showSoftInputViews.set(5, isSoftKeyboardVisible ? findViewById(R.id.edit_dir_search) : null);
          update_dir_screen();
        }
        if (findViewById(R.id.headline_dircontact).getVisibility() == View.VISIBLE) {
          do_dir_back(0, false);
        }
      }
      smooth_scrolling = false;
    }
    update_tab_app(new_active_app);
    // The target is computed from activeApp as it stands after update_tab_app, mapped through
    // app_to_tab_app to a page index.
    int scroll_to = app_to_tab_app[activeApp] * scroll_page_width;
    if (scroll_to != scroll_view_app.getScrollX() && ready_to_scroll) {
      if (smooth_scrolling) {
        scroll_view_app.smoothScrollTo(scroll_to, 0);
        // Only one completion runnable is pending at a time. It runs 200 ms after the latest
        // smooth scroll starts.
        mHandler.removeCallbacks(app_scrolled_runnable);
        app_is_scrolling = true;
        mHandler.postDelayed(app_scrolled_runnable, 200);
      }
      else {
        scroll_view_app.scrollTo(scroll_to, 0);
        // While a smooth scroll is still running, app_scrolled is left to the pending runnable so
        // it does not run twice.
        if (!app_is_scrolling) {
          app_scrolled();
        }
      }
    }
    else {
      if (!app_is_scrolling) {
        app_scrolled();
      }
    }
  }

  private int phonePage;
  
  void switch_phone_page(int page_pos, boolean no_event) {
    if (page_pos != phonePage) {
      // Going back to page 0 while off hook forces on hook. The audio flags are reset and keypress
      // 148 is sent before the page changes.
      if (page_pos == 0 && PhoneAndroidService.instance().hookstateOffhook) {
        PhoneAndroidService.instance().headsetSwitched = false;
        PhoneAndroidService.instance().speakerphoneSwitched = false;
        PhoneAndroidService.instance().hookstateOffhook = false;
        PhoneAndroidService.instance().speakerphoneEnabled = false;
        PhoneAndroidService.instance().microphoneMuted = false;
        trc("switch_phone_page: ONHOOK");
        PhoneAndroidService.instance().forms_event_keypress(148);
        PhoneAndroidService.instance().dtmfActive = false;
        forms_queue_wait();
        stopProximitySensorForActivity(this, false);
      }
      // Page 0 gives the digit keypad a layout weight of 2, other pages a weight of 3.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, page_pos == 0 ? 2 : 3);
      lp.setMargins(0, 0, 0, 0);
      findViewById(R.id.keypad_phone_digits).setLayoutParams(lp);
      phonePage = page_pos;
      update_phone_screen();
    }
  }

  public void update_phone_properties(Forms forms) {

    String status_line_text;
    String status_line_number;
    if (forms.name != null) {
      if (forms.e164 != null && forms.e164.length() != 0) {
        status_line_text = forms.name;
        status_line_number = forms.e164;
      }
      else {
        status_line_text = forms.name;
        status_line_number = "";
      }
    }
    else {
      if (forms.e164 != null && forms.e164.length() != 0) {
        status_line_text = "";
        status_line_number = forms.e164;
      }
      else {
        status_line_text = "";
        status_line_number = "";
      }
    }
    ((TextView)findViewById(R.id.statusline_text)).setText(status_line_text);
    ((TextView)findViewById(R.id.statusline_number)).setText(status_line_number);
    int sli = 0;
    ImageView iv;
    // Icons fill the slots left to right. There are five conditions and five slots, so sli never
    // passes the end of the table.
    if (forms.reg_down || forms.reg_standby) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(forms.reg_down ? R.drawable.ic_status_no_reg : R.drawable.ic_status_standby_reg);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.div || forms.div_cond) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(forms.div ? R.drawable.ic_status_call_forward : R.drawable.ic_status_call_forward);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.dnd || forms.mic_off) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(forms.dnd ? R.drawable.ic_status_ring_off : R.drawable.ic_status_mic_off);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.locked) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(R.drawable.ic_status_locked);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.headset == 1) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(R.drawable.ic_status_headset);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    // Slots left over from an earlier update with more icons are hidden.
    for (; sli < statusline_icon_resource_id_table.length; sli++) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setVisibility(View.GONE);
    }
    ((TextView)findViewById(R.id.text_app_list)).setText(forms.missed_calls != 0 ? String.valueOf(forms.missed_calls) : "");
    ((TextView)findViewById(R.id.text_app_config)).setText(PhoneAndroidService.isReady() && PhoneAndroidService.instance().uploadComplete ? "100" :
      (PhoneAndroidService.isReady() && PhoneAndroidService.instance().uploadStart ? String.valueOf(PhoneAndroidService.instance().forms.upload_progress_percent) : ""));
    ((ImageButton)findViewById(R.id.button_phone_mute)).setImageResource(forms.mic_off ? R.drawable.ic_phone_mute_active : R.drawable.ic_phone_mute);
    ((ImageButton)findViewById(R.id.button_phone_headset)).setImageResource(forms.headset == 1 ? R.drawable.button_phone_headset_active : R.drawable.button_phone_headset);
  }

  public void update_app_background(int app_id) {
    // Only the active app's background is drawn. Other apps' updates are ignored here.
    if (activeApp == app_id) {
      ImageView camera_image_view = (ImageView)findViewById(R.id.image_view_camera);
      
      FormsApp forms_app = get_forms_app(app_id);
      // The image is a slice of background_data starting at background_offset. A zero length falls
      // back to the default image.
      if (forms_app != null && forms_app.background_data != null && forms_app.background_length != 0) {
        camera_image_view.setImageBitmap(BitmapFactory.decodeByteArray(forms_app.background_data,
                                                                       forms_app.background_offset,
                                                                       forms_app.background_length));
      }
      else {
        camera_image_view.setImageResource(R.drawable.camera_default_image);
      }
    }
  }

  public void update_presence_texts(FormsPresence forms_presence) {
    ImageButton spinner_home_presence = (ImageButton)findViewById(R.id.spinner_home_presence);
    // A null tag means this is the first call. The adapter and listeners are set up once, and the
    // tag keeps the adapter.
    if (spinner_home_presence.getTag() == null) {
      spinner_home_presence.setFocusable(true);
      spinner_home_presence.setOnClickListener(presence_dropdown_click_listener);
      PresenceArrayAdapter presence_array_adapter = new PresenceArrayAdapter(this, forms_presence);
      home_presence_array_adapter = presence_array_adapter;
      presence_array_adapter.parent_view = spinner_home_presence;
      spinner_home_presence.setImageResource(forms_symbol_icons[forms_presence.symbols.get(forms_presence.index)]);
      spinner_home_presence.setTag(presence_array_adapter);

      EditText edit_home_presence = (EditText)findViewById(R.id.edit_home_presence);
      edit_home_presence.setOnEditorActionListener(presence_editor_action_listener);
    }
    else {
      home_presence_array_adapter.notifyDataSetChanged();
    }
    home_presence_array_adapter.prompt = PhoneAndroidService.instance().localized_texts.get(19);

    EditText edit_home_presence = (EditText)findViewById(R.id.edit_home_presence);
    // An empty presence text falls back to localized text 23 as the hint.
    edit_home_presence.setHint(forms_presence.texts.get(forms_presence.index).equals("") ? (String)PhoneAndroidService.instance().localized_texts.get(23) : (String)forms_presence.texts.get(forms_presence.index));
  }

  public void update_presence_value(FormsPresence forms_presence, int index, String note) {
    ImageButton spinner_home_presence = (ImageButton)findViewById(R.id.spinner_home_presence);
    PresenceArrayAdapter tag = (PresenceArrayAdapter)spinner_home_presence.getTag();
    spinner_home_presence.setImageResource(forms_symbol_icons[forms_presence.symbols.get(index)]);
    home_presence_array_adapter.notifyDataSetChanged();
    EditText edit_home_presence = (EditText)findViewById(R.id.edit_home_presence);
    edit_home_presence.setHint(forms_presence.texts.get(index).equals("") ? (String)PhoneAndroidService.instance().localized_texts.get(23) : (String)forms_presence.texts.get(index));
    // A note equal to the preset text is cleared so that the hint shows instead.
    edit_home_presence.setText(forms_presence.texts.get(index).equals(note) ? "" : note, TextView.BufferType.EDITABLE);
  }

  public void pack_fkeys() {
    // Rounds the count up to an even number so keys are handled in column pairs, e.g. 5 keys give
    // l = 6 with slot 5 missing.
    int l = (fkey_data_list.size()+1) & ~1;
    // remove unused buttons
    for (; l >= 4; l -= 2) {
      if (fkey_data_list.size() < l || fkey_data_list.get(l-1).background_resource == R.drawable.fkey_inactive_right_bg_selector) {
        if (fkey_data_list.get(l-2).background_resource == R.drawable.fkey_inactive_right_bg_selector &&
            (fkey_data_list.get(l-3).background_resource == R.drawable.fkey_inactive_right_bg_selector ||
             fkey_data_list.get(l-4).background_resource == R.drawable.fkey_inactive_right_bg_selector)) {
          // With an odd count the right-hand slot of the last pair does not exist yet.
          if (fkey_data_list.size() >= l) {
            fkey_data_list.get(l-1).button.setVisibility(Button.GONE);
          }
          fkey_data_list.get(l-2).button.setVisibility(Button.GONE);
          continue;
        }
      }
      break;
    }
    // show buttons that are in use
    for (; l != 0; l -= 2) {
      if (fkey_data_list.size() >= l) {
        fkey_data_list.get(l-1).button.setVisibility(Button.VISIBLE);
      }
      fkey_data_list.get(l-2).button.setVisibility(Button.VISIBLE);
    }
  }

  public void add_fkey() {
    int l = fkey_data_list.size();
    FKeyData fkey_data = new FKeyData();
    // Keys alternate between the two columns by index: even indexes go to column 0, odd to column
    // 1. The index is read before the add, so the new key lands at index l.
    LinearLayout fkey_linear_layout = (LinearLayout)findViewById((l & 1) != 0 ? R.id.list_fkey_column1 : R.id.list_fkey_column0);
    fkey_data_list.add(fkey_data);
    fkey_data.background_resource = R.drawable.fkey_inactive_right_bg_selector;
    fkey_data.icon = 0;
    fkey_data.button = new Button(this);
    LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(fkey_fav_button_width,
                                                                   (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getApplicationContext().getResources().getDisplayMetrics()),
                                                                   0);
    fkey_data.button.setLayoutParams(b_lp);
    fkey_data.button.setTag(fkey_data);
    fkey_data.button.setBackgroundResource(fkey_data.background_resource);
    fkey_data.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
    fkey_data.button.setTextColor(config_text_color);
    fkey_data.button.setLines(2);
    fkey_data.button.setEllipsize(TextUtils.TruncateAt.END);
    fkey_data.button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    fkey_data.button.setCompoundDrawablesWithIntrinsicBounds(fkey_data.icon, 0, 0, 0);
    fkey_data.button.setCompoundDrawablePadding(config_text_margin);
    fkey_data.button.setOnTouchListener(fkey_touch_listener);
    fkey_linear_layout.addView(fkey_data.button, b_lp);
    // New keys start inactive, so packing can hide them until update_fkey gives them a label.
    pack_fkeys();
  }

  public void update_fkey(int fkey_id, FormsFKey forms_fkey) {
    FKeyData fkey_data = fkey_data_list.get(fkey_id);
    int background_resource = forms_fkey.label_type == 0 ? R.drawable.fkey_inactive_right_bg_selector : R.drawable.fkey_bg_selector;
    if (background_resource != fkey_data.background_resource) {
      fkey_data.background_resource = background_resource;
      fkey_data.button.setBackgroundResource(background_resource);
      // Only a change between inactive and active affects which pairs pack_fkeys hides.
      pack_fkeys();
    }

    fkey_data.button.setTextColor((forms_fkey.label_show & 0x40) != 0 || forms_fkey.lamp_mode != 0 ? config_text_mark_color : config_text_color);
    fkey_data.button.setText(forms_fkey.get_display_text());
    Integer icon_res = null;
    String icon = forms_fkey.get_display_icon();
    if (icon != null) {
      icon_res = forms_pictogram_map.get(icon);
    }
    // An icon name missing from forms_pictogram_map gives 0, which clears the drawable.
    int drawable = (icon_res != null ? icon_res : 0);
    if (drawable != fkey_data.icon) {
      fkey_data.icon = drawable;
      fkey_data.button.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }
  }

  public void show_fkey_details(String title) {
    ((TextView)findViewById(R.id.button_fkey_back)).setText(title);
    findViewById(R.id.list_home).setVisibility(View.INVISIBLE);
    findViewById(R.id.headline_fkey).setVisibility(View.VISIBLE);
    findViewById(R.id.view_fkey_details).setVisibility(View.VISIBLE);
  }
  
  public void hide_fkey_details() {
    findViewById(R.id.headline_fkey).setVisibility(Button.INVISIBLE);
    findViewById(R.id.view_fkey_details).setVisibility(View.INVISIBLE);
    findViewById(R.id.list_home).setVisibility(View.VISIBLE);
  }
  
  public boolean do_home_back(int action, boolean leaf) {
    boolean back_handled = false;
    // Back is handled only when screen 1 of app 1 exists. leaf selects which exit event it
    // receives.
    FormsScreen forms_screen = get_forms_screen(1, 1);
    if (forms_screen != null) {
      back_handled = true;
      if (leaf) {
        forms_screen.event_screen_exit_leaf(action);
      }
      else {
        forms_screen.event_screen_exit(action);
      }
    }
    return back_handled;
  }

  private void on_phone_digit_press(int page_pos, char key_char, int flags) {
    FormsApp forms_app = get_forms_app(2);
    if (forms_app == null) {
    	return;
    }
    // With more than one phone screen, digits go straight into the number field, and only when
    // flag bit 2 is set.
    if (forms_app.screens.size() > 1) {
      if ((flags & 2) != 0) {
    	EditText edit_text_number = phone_edit_text_number;
        if (edit_text_number != null) {
          // insert at the cursor, or append if there is none
          int selStart = edit_text_number.getSelectionStart();
          // -1 means there is no cursor, so the digit is appended.
          if (selStart == -1) {
            selStart = edit_text_number.length();
          }
          if (selStart >= 0) {
            edit_text_number.getEditableText().insert(selStart, String.valueOf(key_char));
          }
        }
      }
    }
    else {
      FormsPage current = get_forms_page(2, 0, page_pos);
      // On page 0, or without a valid active control, the key goes to the phone app itself.
      if (phonePage == 0 || current == null || current.controls == null || current.controls.size() <= current.active_control || current.controls.get(current.active_control) == null) {
        PhoneAndroidService.instance().forms_event_key_input(forms_app, key_char, flags);
      }
      else {
        // Flags with bit 0 set and bit 1 clear set the control's input. Other flag values send a
        // key event.
        if ((flags & 3) == 1) {
          PhoneAndroidService.instance().forms_set_key_input(current.controls.get(current.active_control), key_char, flags);
        }
        else {
          PhoneAndroidService.instance().forms_event_key_input(current.controls.get(current.active_control), key_char, flags);
        }
      }
    }
  }

  private void do_hookoff() {
    // The guard sends 147 only once per off-hook period. headsetSwitched limits 149 to one send
    // until switch_phone_page clears it.
    if (!PhoneAndroidService.instance().hookstateOffhook) {
      PhoneAndroidService.instance().hookstateOffhook = true;
      trc("phone_hookoff_click_listener: OFFHOOK");
      PhoneAndroidService.instance().forms_event_keypress(147);
      if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
        PhoneAndroidService.instance().headsetSwitched = true;
        PhoneAndroidService.instance().forms_event_keypress(149);
      }
      PhoneAndroidService.instance().dtmfActive = true;
      forms_queue_wait();
      update_phone_screen();
    }
  }

  private void do_new_message() {
    PhoneAndroidService.instance().forms_event_new_message();
    forms_queue_wait();
  }
  
  public boolean do_phone_back(int action, boolean leaf) {
    boolean back_handled = false;
    FormsApp phone_app = get_forms_app(2);
    // Only a screen stacked above the base screen handles back, and the topmost one receives the
    // exit event. Returns false otherwise.
    if (phone_app != null && phone_app.screens != null && phone_app.screens.size() > 1 && phone_app.screens.get(phone_app.screens.size()-1) != null) {
      back_handled = true;
      if (leaf) {
        phone_app.screens.get(phone_app.screens.size()-1).event_screen_exit_leaf(action);
      }
      else {
        phone_app.screens.get(phone_app.screens.size()-1).event_screen_exit(action);
      }
    }
    return back_handled;
  }

  public void doCallStateChanged(int state, String incomingNumber) {
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
      {
        // resume calls that were put on hold by an external call
        for (int l = 0;; l++) {
          FormsCall call = (FormsCall)get_forms_control(2, 0, 1, l);
          if (call == null) {
            break;
          }
          // Only calls held by the offhook branch are resumed, and only if they are still in
          // display state 4.
          if (call.hold_due_to_external_call) {
            call.hold_due_to_external_call = false;
            if (call.call_display == 4) {
              call.event_call_action(6);
              forms_queue_wait();
            }
          }
        }
        break;
      }
      case TelephonyManager.CALL_STATE_RINGING:
      {
        // Ringing alone leaves current calls untouched.
        break;
      }
      case TelephonyManager.CALL_STATE_OFFHOOK:
      {
        // put active calls on hold during an external call
        for (int l = 0;; l++) {
          FormsCall call = (FormsCall)get_forms_control(2, 0, 1, l);
          if (call == null) {
            break;
          }
          // Call displays 1 and 5 are put on hold with action 5 and marked, so the idle branch can
          // resume them.
          if (call.call_display == 1 || call.call_display == 5) {
            call.hold_due_to_external_call = true;
            call.event_call_action(5);
            forms_queue_wait();
          }
        }
        break;
      }
    }
  }

  private boolean call_transfer_opens_screen(FormsCall call) {
    return true;
  }
  
  private void do_call_action(FormsCall call, int action) {
    if (action == 7 && call_transfer_opens_screen(call)) {
      FormsApp forms_app = get_forms_app(2);
      // For a transfer, the call is recorded as parent of the screen about to open at index
      // screens.size(). For example, with 2 screens, slot 2 is set and the list is padded with
      // nulls to size 3.
      int screen_pos = forms_app.screens.size()-1;
      while (forms_app.subdir_parents.size() <= screen_pos+1) {
        forms_app.subdir_parents.add(null);
      }
      forms_app.subdir_parents.set(screen_pos+1, call);
    }
    // A manual action removes the external-call mark, so the call is not resumed automatically on
    // idle.
    call.hold_due_to_external_call = false;
    call.event_call_action(action);
    forms_queue_wait();
  }
  
  private void do_call_action_view(View view, int action) {
    if (PhoneAndroidService.isReady()) {
      // A view's position in call_data_list is taken as the index of its call control.
      int call_id = call_data_list.indexOf((CallData)view.getTag());
      if (call_id >= 0) {
        FormsCall call = (FormsCall)get_forms_control(2, 0, 1, call_id);
        if (call != null) {
          do_call_action(call, action);
        }
      }
    }
  }

  private int get_call_state_icon(int call_display, int line_state) {
    int call_state_icon;
    switch (line_state) {
      // Ringing (line state 2) takes priority over the call's display state.
      case 2:
        call_state_icon = R.drawable.ic_call_state_ringing;
        break;
      default:
        if (call_display == 4)
          call_state_icon = R.drawable.ic_call_state_held;
        else if (call_display == 5)
          call_state_icon = R.drawable.ic_call_state_conferenced;
        else
          call_state_icon = R.drawable.ic_call_state_active;
        break;
    }
    return call_state_icon;
  }

  private boolean call_actions_contains(FormsCall call, int action) {
    // Only the first four action slots are checked.
    for (int a = 0; a < 4; a++) {
      if (call.actions[a] == action) {
        return true;
      }
    }
    return false;
  }


  private void update_visibility(View view, boolean visible) {
    if (visible) {
      view.setVisibility(View.VISIBLE);
    }
    else {
      view.setVisibility(View.GONE);
      // Views that are hidden are also removed from the forms queue.
      forms_queue_delete(view);
    }
  }
}
