package com.pridebex.phoneandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider
{
  public List<CallData> call_data_list;
  public int config_text_color;
  public int config_text_hint_color;
  public boolean lockedPresentation;
  public List<MessageData> message_data_list;
  /**
   * The forward action runs through the forms queue with the clicked view, not directly inside the
   * click callback.
   */
  private View.OnClickListener call_forward_click_listener = new View.OnClickListener() { 
    public void onClick(View v)
    { forms_queue_dispatch(new FormsQueueElement(null, v)
      {
        public void run()  
        { do_call_action_view(view, 7); } });
    } };

  public void update_call(int pos, FormsCall forms_call)
  { CallData call_data = call_data_list.get(pos);
    // Rows without an inflated view are skipped entirely.
    if (call_data.view != null)
    { int calling_text_color = config_text_color;
      String calling_text = "";
      int calling_icon =0;
      String called_text = "";
      String transfering_text = "";
      String original_called_text = "";
      String last_diverting_text = "";
      String duration_text ="";

      // A looked-up contact name is written back into forms_call, so later updates of the same
      // call skip the lookup. The lookup only runs while the name is still null and an e164 number
      // exists.
      if (forms_call.userb_name == null && forms_call.userb_e164 != null)
      { forms_call.userb_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(forms_call.userb_e164_contact); }

      // Party text is built as "name | e164", "name | h323", name alone, e164 alone, h323 alone,
      // or stays empty when nothing is known. The same rule repeats for each party below.
      if (forms_call.userb_name != null)
      { if (forms_call.userb_e164 != null)
        { calling_text = forms_call.userb_name + " | " + forms_call.userb_e164; }
        else if (forms_call.userb_h323 != null)
        { calling_text = forms_call.userb_name + " | " + forms_call.userb_h323; }
        else
        { calling_text = forms_call.userb_name; }
      }
      else if (forms_call.userb_e164 != null)
      { calling_text = forms_call.userb_e164; }
      else if (forms_call.userb_h323 != null)
      { calling_text = forms_call.userb_h323; }

      // the extra party lines are only shown for a single call in state 2
      if (forms_call.call_state == 2 && forms_call.active_calls == 0)
      { if (!calling_text.equals(""))
        { calling_icon = R.drawable.ic_call_info_calling; }

        if (forms_call.usera_name == null && forms_call.usera_e164 != null)
        { forms_call.usera_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(
                forms_call.usera_e164_contact); }

        if (forms_call.usera_name != null)
        { if (forms_call.usera_e164 != null)
          { called_text = forms_call.usera_name + " | " + forms_call.usera_e164; }
          else if (forms_call.usera_h323 != null)
          { called_text = forms_call.usera_name + " | " + forms_call.usera_h323; }
          else
          { called_text = forms_call.usera_name; }
        }
        else if (forms_call.usera_e164 != null)
        { called_text = forms_call.usera_e164; }
        else if (forms_call.usera_h323 != null)
        { called_text = forms_call.usera_h323; }

        if (forms_call.usert_name == null && forms_call.usert_e164 != null)
        { forms_call.usert_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(
                forms_call.usert_e164_contact); }

        if (forms_call.usert_name != null) 
        { if (forms_call.usert_e164 != null)
          { transfering_text = forms_call.usert_name + " | " + forms_call.usert_e164; }
          else if (forms_call.usert_h323 != null)
          { transfering_text = forms_call.usert_name + " | " + forms_call.usert_h323; }
          else
          { transfering_text = forms_call.usert_name; }
        }
        else if (forms_call.usert_e164 != null)
        { transfering_text = forms_call.usert_e164; }
        else if (forms_call.usert_h323 != null) 
        { transfering_text = forms_call.usert_h323; }

        if (forms_call.userx_name_2 == null && forms_call.userx_e164_2 != null)
        { forms_call.userx_name_2 = PhoneAndroidService.instance().getContactDisplayNameByNumber(forms_call.userx_e164_2_contact); }

        if (forms_call.userx_name_2 != null) 
        { if (forms_call.userx_e164_2 != null)
          { original_called_text = forms_call.userx_name_2 + " | " + forms_call.userx_e164_2; }
          else if (forms_call.userx_h323_2 != null)
          { original_called_text = forms_call.userx_name_2 + " | " + forms_call.userx_h323_2; }
          else
          { original_called_text = forms_call.userx_name_2; }
        }
        else if (forms_call.userx_e164_2 != null)
        { original_called_text = forms_call.userx_e164_2; }
        else if (forms_call.userx_h323_2 != null)
        { original_called_text = forms_call.userx_h323_2; }

        if (forms_call.userx_name == null && forms_call.userx_e164 != null)
        { forms_call.userx_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(forms_call.userx_e164_contact); }

        if (forms_call.userx_name != null) 
        { if (forms_call.userx_e164 != null)
          { last_diverting_text = forms_call.userx_name + " | " + forms_call.userx_e164; }
          else if (forms_call.userx_h323 != null)
          { last_diverting_text = forms_call.userx_name + " | " + forms_call.userx_h323; }
          else
          { last_diverting_text = forms_call.userx_name; }
        }
        else if (forms_call.userx_e164 != null)
        { last_diverting_text = forms_call.userx_e164; }
        else if (forms_call.userx_h323 != null)
        { last_diverting_text = forms_call.userx_h323; }
      }
      else 
      {
        // Without any known party, states 4 and 9 show a localized placeholder in the hint color.
        // Other states leave the line empty, which hides it.
        if (calling_text.equals(""))
        { if (forms_call.call_state == 4)
          { calling_text_color = config_text_hint_color; 
            calling_text = PhoneAndroidService.instance().localized_texts.get(8); }
          else if (forms_call.call_state == 9)
          { calling_text_color = config_text_hint_color; 
            calling_text = PhoneAndroidService.instance().localized_texts.get(9); }
        }
      }

      if (forms_call.start_time != 0)
      { int duration = (forms_call.stop_time - forms_call.start_time) & 0xFFFFFFFF;
        int duration_hours = duration / 3600;
        int duration_minutes = (duration - duration_hours * 3600) / 60;
        int duration_seconds = duration - duration_hours * 3600 - duration_minutes * 60;
        if (duration_hours != 0)
        { duration_text = String.format(Locale.US, "%02d:%02d", duration_hours, duration_minutes); }
        else
        { duration_text = String.format(Locale.US, "%02d:%02d", duration_minutes, duration_seconds); }
      }
      // Display 0 hides the whole call row.
      call_data.view.setVisibility(forms_call.call_display == 0 ? View.GONE : View.VISIBLE);
      // The icon is only replaced when the new display and state map to a different drawable than
      // the stored ones.
      if (get_call_state_icon(forms_call.call_display, forms_call.call_state) != get_call_state_icon(call_data.call_display, call_data.call_state))
      { call_data.state.setImageResource(get_call_state_icon(forms_call.call_display, forms_call.call_state)); }
      // Views are only written when their content differs. The text color is set only together
      // with a new text, so a placeholder and a party name with the same text would keep the old
      // color.
      if (!calling_text.equals(call_data.calling.getText())) 
      { call_data.calling.setTextColor(calling_text_color);
        call_data.calling.setText(calling_text); }
      // The stored icon id avoids resetting the compound drawable on every update. 0 removes it.
      if (calling_icon != call_data.calling_info_icon)
      { call_data.calling_info_icon = calling_icon;
        call_data.calling.setCompoundDrawablesWithIntrinsicBounds(calling_icon, 0, 0, 0); }
      call_data.calling.setVisibility(calling_text.equals("") ? View.GONE : View.VISIBLE);
      if (!called_text.equals(call_data.called.getText())) 
      { call_data.called.setText(called_text); }
      call_data.called.setVisibility(called_text.equals("") ? View.GONE : View.VISIBLE);
      if (!transfering_text.equals(call_data.transfering.getText())) 
      { call_data.transfering.setText(transfering_text); }
      call_data.transfering.setVisibility(transfering_text.equals("") ? View.GONE : View.VISIBLE);
      if (!original_called_text.equals(call_data.original_called.getText())) 
      { call_data.original_called.setText(original_called_text); }
      call_data.original_called.setVisibility(original_called_text.equals("") ? View.GONE : View.VISIBLE);
      if (!last_diverting_text.equals(call_data.last_diverting.getText())) 
      { call_data.last_diverting.setText(last_diverting_text); }
      call_data.last_diverting.setVisibility(last_diverting_text.equals("") ? View.GONE : View.VISIBLE);
      if (!duration_text.equals(call_data.duration.getText())) 
      { call_data.duration.setText(duration_text); }
      // Duration is shown only when a start time exists and the state is 7, 8 or 9.
      call_data.duration.setVisibility(duration_text.equals("") ? View.GONE :
        (forms_call.call_state == 7 || forms_call.call_state == 8 || forms_call.call_state == 9) ? View.VISIBLE : View.GONE);
      // The background is swapped only when the call moves into or out of display 1 or 5, the two
      // values drawn as active.
      if ((forms_call.call_display == 1 || forms_call.call_display == 5) !=
          (call_data.call_display == 1 || call_data.call_display == 5))
      { if (forms_call.call_display != 1 && forms_call.call_display != 5)
        { call_data.call.setBackgroundResource(R.drawable.call_bg_normal);
          call_data.call_text.setBackgroundResource(R.drawable.call_text_bg_normal); }
        else
        { call_data.call.setBackgroundResource(R.drawable.call_bg_active);
          call_data.call_text.setBackgroundResource(R.drawable.call_text_bg_active); }
      }

      // The photo is reloaded only when the contact differs from the one stored for this row. An
      // empty or null contact hides the photo.
      if (forms_call.userb_e164_contact != call_data.userb_e164_contact)
      { call_data.userb_e164_contact = forms_call.userb_e164_contact;

        boolean bValidPhoto = false;
        if (forms_call.userb_e164_contact != null && !forms_call.userb_e164_contact.equals("")) {
            bValidPhoto = setImagePictureByNumber(call_data.photo, forms_call.userb_e164_contact, R.drawable.ic_photo_unknown_person, picture_by_contact_id_cache, contact_id_by_number_cache);
        }
        call_data.photo.setVisibility(bValidPhoto ? View.VISIBLE : View.GONE);
      }
      update_visibility(call_data.accept, call_actions_contains(forms_call, 1));
      update_visibility(call_data.retrieve, call_actions_contains(forms_call, 6));
      update_visibility(call_data.hold, call_actions_contains(forms_call, 5));
      // Action 7 appears as either the forward or the transfer button, never both, depending on
      // call_transfer_opens_screen.
      update_visibility(call_data.forward, call_actions_contains(forms_call, 7) && call_transfer_opens_screen(forms_call));
      update_visibility(call_data.transfer, call_actions_contains(forms_call, 7) && !call_transfer_opens_screen(forms_call));
      update_visibility(call_data.mute, call_actions_contains(forms_call, 2));
      update_visibility(call_data.conference, call_actions_contains(forms_call, 8));
      update_visibility(call_data.recall, call_actions_contains(forms_call, 10));
      update_visibility(call_data.park, call_actions_contains(forms_call, 9));
      update_visibility(call_data.hangup, call_actions_contains(forms_call, 4));
      // In locked presentation, the button row is replaced by the two sliding tabs.
      call_data.call_buttons.setVisibility(lockedPresentation ? View.GONE : View.VISIBLE);
      call_data.locked_accept_reject.setVisibility(lockedPresentation ? View.VISIBLE : View.GONE);
      call_data.locked_forward_ignore.setVisibility(lockedPresentation ? View.VISIBLE : View.GONE);
      // These two must be stored last, because the icon and background checks above compare
      // against the previous display and state to decide whether to touch the views.
      call_data.call_display = forms_call.call_display;
      call_data.call_state = forms_call.call_state;
    }
  }

  public void add_call()
  { int pos = call_data_list.size();
    CallData call_data = new CallData();
    LinearLayout list_phone_calls = (LinearLayout)findViewById(R.id.list_phone_calls);
    call_data_list.add(call_data);
    // The view is inflated without attaching it, so it can be added below once all fields and
    // listeners are set.
    call_data.view = getLayoutInflater().inflate(R.layout.rowcall, list_phone_calls, false);
    call_data.call = (LinearLayout)call_data.view.findViewById(R.id.row_call);
    call_data.call_text = (LinearLayout)call_data.view.findViewById(R.id.row_call_text);
    call_data.state = (ImageView)call_data.view.findViewById(R.id.row_call_state);
    call_data.calling = (TextView)call_data.view.findViewById(R.id.row_call_calling);
    call_data.called = (TextView)call_data.view.findViewById(R.id.row_call_called);
    call_data.transfering = (TextView)call_data.view.findViewById(R.id.row_call_transfering);
    call_data.original_called = (TextView)call_data.view.findViewById(R.id.row_call_original_called);
    call_data.last_diverting = (TextView)call_data.view.findViewById(R.id.row_call_last_diverting);
    call_data.duration = (TextView)call_data.view.findViewById(R.id.row_call_duration);
    call_data.photo = (ImageView)call_data.view.findViewById(R.id.row_call_photo);
    call_data.call_buttons = (TableRow)call_data.view.findViewById(R.id.row_call_buttons);
    call_data.accept = (ImageButton)call_data.view.findViewById(R.id.row_call_accept);
    call_data.retrieve = (ImageButton)call_data.view.findViewById(R.id.row_call_retrieve);
    call_data.hold = (ImageButton)call_data.view.findViewById(R.id.row_call_hold);
    call_data.forward = (ImageButton)call_data.view.findViewById(R.id.row_call_forward);
    call_data.transfer = (ImageButton)call_data.view.findViewById(R.id.row_call_transfer);
    call_data.mute = (ImageButton)call_data.view.findViewById(R.id.row_call_mute);
    call_data.conference = (ImageButton)call_data.view.findViewById(R.id.row_call_conference);
    call_data.recall = (ImageButton)call_data.view.findViewById(R.id.row_call_recall);
    call_data.park = (ImageButton)call_data.view.findViewById(R.id.row_call_park);
    call_data.hangup = (ImageButton)call_data.view.findViewById(R.id.row_call_hangup);
    call_data.locked_accept_reject = (PageSlidingTab)call_data.view.findViewById(R.id.row_call_locked_accept_reject);
    call_data.locked_forward_ignore = (PageSlidingTab)call_data.view.findViewById(R.id.row_call_locked_forward_ignore);
    call_data.details_title = (TextView)call_data.view.findViewById(R.id.row_call_details_title);
    call_data.details_tree = (LinearLayout)call_data.view.findViewById(R.id.row_call_details_tree);
    // The shared click listeners find their row through this tag.
    call_data.accept.setTag(call_data);
    call_data.retrieve.setTag(call_data);
    call_data.hold.setTag(call_data);
    call_data.forward.setTag(call_data);
    call_data.transfer.setTag(call_data);
    call_data.mute.setTag(call_data);
    call_data.conference.setTag(call_data);
    call_data.recall.setTag(call_data);
    call_data.park.setTag(call_data);
    call_data.hangup.setTag(call_data);
    call_data.locked_accept_reject.setTag(call_data);
    call_data.locked_forward_ignore.setTag(call_data);
    call_data.accept.setOnClickListener(call_accept_click_listener);
    call_data.retrieve.setOnClickListener(call_retrieve_click_listener);
    call_data.hold.setOnClickListener(call_hold_click_listener);
    call_data.forward.setOnClickListener(call_forward_click_listener);
    call_data.transfer.setOnClickListener(call_transfer_click_listener);
    call_data.mute.setOnClickListener(call_mute_click_listener);
    call_data.conference.setOnClickListener(call_conference_click_listener);
    call_data.recall.setOnClickListener(call_recall_click_listener);
    call_data.park.setOnClickListener(call_park_click_listener);
    call_data.hangup.setOnClickListener(call_hangup_click_listener);
    call_data.locked_accept_reject.setOnTriggerListener(locked_accept_reject_listener);
    call_data.locked_forward_ignore.setOnTriggerListener(locked_forward_ignore_listener);
    list_phone_calls.addView(call_data.view);

    // The row is filled only if a matching call control already exists. Otherwise it stays empty
    // until update_call is called for pos.
    FormsCall forms_call = (FormsCall)get_forms_control(2, 0, 1, pos);
    if (forms_call != null)
    { update_call(pos, forms_call); }
  }

  /**
   * Screens with options 3, 4 or 5 are message screens, and screen 0 is never counted. This
   * returns the screen index of the message_pos-th message screen (0-based), or -1 for a negative
   * position, a missing app or too few message screens. For example, with options [x, 0, 3, 1, 4]
   * and message_pos 1, it returns 4.
   */
  private int phone_message_to_screen_pos(int message_pos)
  { int screen_pos = -1;

    FormsApp phone_app = get_forms_app(2);
    if (message_pos >= 0 && phone_app != null)
    { for (screen_pos = 1; screen_pos < phone_app.screens.size() && phone_app.screens.get(screen_pos).options != 3 &&
        phone_app.screens.get(screen_pos).options != 4 &&
        phone_app.screens.get(screen_pos).options != 5; screen_pos++)
      {}
      for(; screen_pos < phone_app.screens.size() && message_pos != 0; message_pos--)
      { do
        { screen_pos++; }
        while (screen_pos < phone_app.screens.size() && phone_app.screens.get(screen_pos).options != 3 &&
            phone_app.screens.get(screen_pos).options != 4 &&
            phone_app.screens.get(screen_pos).options != 5);
      }
      if (screen_pos >= phone_app.screens.size())
        screen_pos = -1;
    }
    return screen_pos;
  }

  public void add_phone_details(FormsScreen screen)
  { FormsApp phone_app = get_forms_app(2);
    int screen_pos = phone_app.screens.indexOf(screen);
    if (screen.options == 3 || 
        screen.options == 4 ||
        screen.options == 5)
    { int message_pos = 0;
      // message_pos counts the message screens before this one, starting at screen 1. It is the
      // same count used in remove_phone_details and update_phone_details, so all three address the
      // same entry.
      for (int _screen_pos = 1; _screen_pos < screen_pos; _screen_pos++)
      { if (phone_app.screens.get(_screen_pos).options == 3 ||
            phone_app.screens.get(_screen_pos).options == 4 ||
            phone_app.screens.get(_screen_pos).options == 5)
        { message_pos++; }
      }

      MessageData message_data = new MessageData();
      LinearLayout list_phone_calls = (LinearLayout)findViewById(R.id.list_phone_calls);
      // The list is padded with nulls so set() can place the entry at a position beyond its
      // current size.
      while (message_data_list.size() <= message_pos)
        message_data_list.add(null);
      message_data_list.set(message_pos, message_data);
      message_data.view = getLayoutInflater().inflate(R.layout.rowmessage, list_phone_calls, false);
      message_data.message = (LinearLayout)message_data.view.findViewById(R.id.row_message);
      message_data.message_text = (LinearLayout)message_data.view.findViewById(R.id.row_message_text);
      message_data.message_title = (TextView)message_data.view.findViewById(R.id.row_message_title);
      message_data.message_tree = (LinearLayout)message_data.view.findViewById(R.id.row_message_tree);
      message_data.message_buttons = (TableRow)message_data.view.findViewById(R.id.row_message_buttons);
      message_data.hookoff = (ImageButton)message_data.view.findViewById(R.id.row_message_hookoff);
      message_data.reject = (ImageButton)message_data.view.findViewById(R.id.row_message_reject);
      message_data.locked_hookoff_reject = (PageSlidingTab)message_data.view.findViewById(R.id.row_message_locked_hookoff_reject);
      message_data.hookoff.setTag(message_data);
      message_data.reject.setTag(message_data);
      message_data.locked_hookoff_reject.setTag(message_data);
      message_data.hookoff.setOnClickListener(message_hookoff_click_listener);
      message_data.reject.setOnClickListener(message_reject_click_listener);
      message_data.locked_hookoff_reject.setOnTriggerListener(locked_hookoff_reject_listener);
      
      // The locked presentation is recomputed each time a message screen is added. It is true only
      // when the service is ready, call presentation is on and power is not plugged.
      lockedPresentation = false;
      if (PhoneAndroidService.isReady ()) {
        if (PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().powerPlugged)
          lockedPresentation = true;
      }
      
      // Message rows sit after all call rows in the shared layout, so their view index is offset
      // by the number of calls.
      list_phone_calls.addView(message_data.view, call_data_list.size() + message_pos);
    }
    else if (phone_app.subdir_parents.size() > screen_pos)
    { screen.subdir_parent = phone_app.subdir_parents.get(screen_pos);
      if (screen.subdir_parent != null)
      { screen.subdir_parent.subdir_child = screen;
        int pos = phone_app.screens.get(0).pages.get(1).controls.indexOf(screen.subdir_parent);
        CallData call_data = call_data_list.get(pos);
        call_data.details_title.setVisibility(View.VISIBLE);
        call_data.details_tree.setVisibility(View.VISIBLE); 
      }
    }
    update_phone_screen();
  }

  public void remove_phone_details(FormsScreen screen)
  { FormsApp phone_app = get_forms_app(2);
    int screen_pos = phone_app.screens.indexOf(screen);
    if (screen.options == 3 || 
        screen.options == 4 ||
        screen.options == 5) 
    { int message_pos = 0;
      for (int _screen_pos = 1; _screen_pos < screen_pos; _screen_pos++)
      { if (phone_app.screens.get(_screen_pos).options == 3 ||
            phone_app.screens.get(_screen_pos).options == 4 ||
            phone_app.screens.get(_screen_pos).options == 5)
        { message_pos++; }
      }

      MessageData message_data = message_data_list.get(message_pos);
      LinearLayout list_phone_calls = (LinearLayout)findViewById(R.id.list_phone_calls);
      // The message tree is cleared before its row leaves the layout.
      message_data.message_tree.removeAllViews();
      // The view is removed at the same offset it was added with. Removing the list entry then
      // shifts later messages down, keeping list and view indices in step.
      list_phone_calls.removeViewAt(call_data_list.size() + message_pos);
      message_data_list.remove(message_pos);
      update_phone_screen();
    }
    else 
    { int pos = phone_app.screens.get(0).pages.get(1).controls.indexOf(screen.subdir_parent);
      CallData call_data = call_data_list.get(pos);
      call_data.details_title.setVisibility(View.GONE);
      call_data.details_tree.setVisibility(View.GONE);
    }
  }

  public void update_phone_details(FormsScreen screen)
  { FormsApp phone_app = get_forms_app(2);
    int screen_pos = phone_app.screens.indexOf(screen);
    if (screen.options == 3 || 
        screen.options == 4 ||
        screen.options == 5)
    { int message_pos = 0;
      for (int _screen_pos = 1; _screen_pos < screen_pos; _screen_pos++)
      { if (phone_app.screens.get(_screen_pos).options == 3 || 
            phone_app.screens.get(_screen_pos).options == 4 ||
            phone_app.screens.get(_screen_pos).options == 5)
        { message_pos++; }
      }

      MessageData message_data = message_data_list.get(message_pos);
      message_data.message_title.setText(screen.title);
    }
    else 
    { int pos = phone_app.screens.get(0).pages.get(1).controls.indexOf(screen.subdir_parent);
      CallData call_data = call_data_list.get(pos);
      if (call_data.view != null)
        call_data.details_title.setText(screen.title);
    }
  }

  private int list_filter_index(int list_filter_resource_id)
  { int i;
    // There is no bound check, so the id must be present in list_filter_resource_id_table. An
    // unknown id runs past the end and throws.
    for (i = 0; list_filter_resource_id_table[i] != list_filter_resource_id; i++)
    {}
    return i;
  }

  private static int[] list_filter_resource_id_table;
  private Map<String, Bitmap> picture_by_contact_id_cache;
  private Map<String, String> contact_id_by_number_cache;
}
