/*
 * Holds the state of one call as a form control and mirrors it in two places: an XML "call"
 * element built by xml_dump, and a row of the activity's call list kept in step by update. update
 * stores every field, then finds this control's position among the controls of page 1 of screen 0
 * of app 2 and uses it as the row index. layout replays the stored fields through update.
 * control_destroy drops the row before the base class unlinks the control, and event_call_action
 * queues an action the user chose for the service.
 */
package com.pridebex.phoneandroid;

public class FormsCall extends FormsControl {
	/**
	 * Copied from the constructor and written as the "options" attribute only when non-zero.
	 */
	public int options;
	/**
	 * Zero means no call is shown, and xml_dump then writes nothing at all for this control.
	 */
	public int call_display;
	public int call_state;
	public int call_mode;
	/**
	 * Four action slots, indexed 0 to 3 to match update's action0 to action3 and the dump loop;
	 * zero marks an empty slot.
	 */
	public int[]actions;
	/**
	 * Bit mask read by xml_dump: 1 connected, 4 onholdremote, 8 transferred, 0x10 diverted, 0x20
	 * clir, 0x40 waiting, 0x80 secure.
	 */
	public int call_flags;
	public int call_id;
	/**
	 * start_time and stop_time are only carried through update and layout; xml_dump does not write
	 * them.
	 */
	public int start_time;
	public int stop_time;
	
	public int usera_type;
	public int usera_flags;
	public String usera_name;
	public String usera_e164;
	public String usera_h323;
	public String usera_e164_contact;

	public int userb_type;
	public int userb_flags;
	public String userb_name;
	public String userb_e164;
	public String userb_h323;
	public String userb_e164_contact;

	/**
	 * Only the X endpoint has a second identity, the _2 fields, which are dumped as e164_2, h323_2
	 * and name_2.
	 */
	public int userx_type;
	public int userx_flags;
	public String userx_name;
	public String userx_e164;
	public String userx_h323;
	public String userx_e164_contact;
	public String userx_name_2;
	public String userx_e164_2;
	public String userx_h323_2;
	public String userx_e164_2_contact;

	public int usert_type;
	public int usert_flags;
	public String usert_name;
	public String usert_e164;
	public String usert_h323;
	public String usert_e164_contact;

	public String message;
	public int active_calls;
	
	public boolean hold_due_to_external_call;
	
	public FormsCall(int new_id, Forms new_forms, int new_options) {
		super(new_id, new_forms);
		options = new_options;
		// The array is sized once here, and update writes into it rather than replacing it, so its
		// length stays 4.
		actions = new int[4];
	}
	
	/**
	 * Maps a call state code to its XML word; codes outside 0 to 9 become "none", as they do in
	 * the display and mode mappers below.
	 */
	private String xml_call_state(int pcs) {
		String result;
		switch (pcs) {
		case 0:  result = "idle";        break;
		case 1:  result = "accepting";   break;
		case 2:  result = "ringing";     break;
		case 3:  result = "ringback";    break;
		case 4:  result = "calling";     break;
		case 5:  result = "proceeding";  break;
		case 6:  result = "alerting";    break;
		case 7:  result = "connected";   break;
		case 8:  result = "disconnected";break;
		case 9:  result = "closing";     break;
		default: result = "none";
		}
		return result;
	}
	private String xml_call_display(int c) {
		String result;
		switch (c) {
		case 0:  result = "idle";        break;
		case 1:  result = "speaking";    break;
		case 2:  result = "reminding";   break;
		case 3:  result = "knocking";    break;
		case 4:  result = "holding";     break;
		case 5:  result = "conferencing";break;
		case 6:  result = "waiting";     break;
		default: result = "none";        
		}
		return result;
	}
	private String xml_call_mode(int pcm) {
		String result;
		switch (pcm) {
		case 0:  result = "idle";           break;
		case 1:  result = "inbound";        break;
		case 2:  result = "outbound_setup"; break;
		case 3:  result = "outbound_dial";  break;
		case 4:  result = "outbound";       break;
		default: result = "none";    
		}
		return result;
	}
	/**
	 * Codes 1 to 10 have names, and 0 or any other code gives an empty string; xml_dump never
	 * passes 0 because it skips empty slots.
	 */
	private String xml_call_action(int a) {
		String result;
		switch (a) {
		case 1:  result = "accept";     break;
		case 2:  result = "mute";       break;
		case 3:  result = "ring-off";   break;
		case 4:  result = "disc";       break;
		case 5:  result = "hold";       break;
		case 6:  result = "retrieve";   break;
		case 7:  result = "transfer";   break;
		case 8:  result = "conference"; break;
		case 9:  result = "park";       break;
		case 10: result = "recall";     break;
		default: result = "";
		}
		return result;
	}

	/**
	 * Writes one endpoint as an "ep" child of base, but only when at least one of e164, h323 or
	 * name is non-empty, so an endpoint with all three null or empty leaves no trace. Once the
	 * element is written, null values are skipped, while empty ones are still written as empty
	 * attributes.
	 */
	private void xml_dump_ep(XmlIo xml_io, int base, String type, int eptype, int flags,
		String e164, String h323, String name,
		String e164_2, String h323_2, String name_2,
		StringBuilder tmp) {
		if ((e164 != null && e164.length()!=0) || (h323 != null && h323.length()!=0) || (name != null && name.length()!=0)) {
			int be = xml_io.add_tag(base, "ep");
			xml_io.add_attrib(be, "type", type);
			if (e164 != null) xml_io.add_attrib_string(be, "e164", e164, tmp);
			if (h323 != null) xml_io.add_attrib_string(be, "h323", h323, tmp);
			if (name != null) xml_io.add_attrib_string(be, "name", name, tmp);
			if (e164_2 != null) xml_io.add_attrib_string(be, "e164_2", e164_2, tmp);
			if (h323_2 != null) xml_io.add_attrib_string(be, "h323_2", h323_2, tmp);
			if (name_2 != null) xml_io.add_attrib_string(be, "name_2", name_2, tmp);
			// Endpoint flag bit 1 gives clir and bit 2 gives nidr; for example, flags 3 sets both
			// true.
			xml_io.add_attrib_bool(be, "clir", (flags & 1) != 0);
			xml_io.add_attrib_bool(be, "nidr", (flags & 2) != 0);
			// An endpoint type of 0 leaves out the eptype attribute.
			if (eptype != 0) {
				xml_io.add_attrib_unsigned(be, "eptype", eptype, tmp);
			}
			// Marks the ep element active when this call control is the active control of any
			// page.
			add_attrib_control(xml_io, be, tmp);
		}
	}
	@Override
	public void xml_dump(XmlIo xml_io, int base, StringBuilder tmp) {
		if (call_display != 0) {
			int call = xml_io.add_tag(base, "call");
			if (options != 0) xml_io.add_attrib_int(call, "options", options, tmp);

			// The display, state and mode codes pass through the mappers, so an unknown code shows
			// as "none" instead of failing.
			xml_io.add_attrib(call, "disp", xml_call_display(call_display));
			xml_io.add_attrib(call, "state", xml_call_state(call_state));
			xml_io.add_attrib(call, "mode", xml_call_mode(call_mode));

			// Example: call_flags 0x21 writes connected and clir as true and every other flag
			// attribute as false.
			xml_io.add_attrib_bool(call, "connected", (call_flags & 1) != 0);
			xml_io.add_attrib_bool(call, "transferred", (call_flags & 8) != 0);
			xml_io.add_attrib_bool(call, "diverted", (call_flags & 0x10) != 0);
			xml_io.add_attrib_bool(call, "clir", (call_flags & 0x20) != 0);
			xml_io.add_attrib_bool(call, "waiting", (call_flags & 0x40) != 0);
			xml_io.add_attrib_bool(call, "onholdremote", (call_flags & 4) != 0);

			xml_io.add_attrib_unsigned(call, "id", call_id, tmp);
			xml_io.add_attrib_string(call, "message", message, tmp);

			// Only the X endpoint passes a second identity; the others pass nulls, so no _2
			// attributes appear for them.
			xml_dump_ep(xml_io, call, "userA", usera_type, usera_flags, usera_e164, usera_h323, usera_name, null, null, null, tmp);
			xml_dump_ep(xml_io, call, "userB", userb_type, userb_flags, userb_e164, userb_h323, userb_name, null, null, null, tmp);
			xml_dump_ep(xml_io, call, "userX", userx_type, userx_flags, userx_e164, userx_h323, userx_name, userx_e164_2, userx_h323_2, userx_name_2, tmp);
			xml_dump_ep(xml_io, call, "userT", usert_type, usert_flags, usert_e164, usert_h323, usert_name, null, null, null, tmp);

			xml_io.add_attrib_bool(call, "secure", (call_flags & 0x80)!=0);
			
			// Each non-empty action slot becomes an "action" child whose id is the slot index and
			// whose text is the action name; for example, actions {0,4,0,0} yields one action with
			// id 1 and text "disc".
			for (int i=0; i<4; i++) {
				if (actions[i] != 0) {
					int action = xml_io.add_tag(call, "action");
					xml_io.add_attrib_int(action, "id", i, tmp);
					xml_io.add_content(action, xml_call_action(actions[i]));
				}
			}
		}
	}

	@Override
	public void layout() {
		// Replays the current fields through update, which rewrites them unchanged and then adds
		// or refreshes this call's row in the activity.
		update(
			call_display, call_state, call_mode,
			actions[0], actions[1], actions[2], actions[3],
			call_flags, call_id, start_time, stop_time,
			usera_type, usera_flags, usera_name, usera_e164, usera_h323, usera_e164_contact,
			userb_type, userb_flags, userb_name, userb_e164, userb_h323, userb_e164_contact,
			userx_type, userx_flags, userx_name, userx_e164, userx_h323, userx_e164_contact,
			userx_name_2, userx_e164_2, userx_h323_2, userx_e164_2_contact,
			usert_type, usert_flags, usert_name, usert_e164, usert_h323, usert_e164_contact,
			active_calls, message);
	}

	@Override
	public void control_destroy() {
		// The call's row leaves the activity's call list with it, while the call still has its
		// place among the controls of page 1.
		if (PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().call_data_list != null) {
			int user = forms.apps[2].screens.get(0).pages.get(1).controls.indexOf(this);
			// indexOf gives -1 when this control is not on that page; in that case, or when the
			// index is past the end of the list, nothing is removed.
			if (user >= 0 && PhoneAndroidActivity.instance().call_data_list.size() > user)
				PhoneAndroidActivity.instance().remove_call(user);
		}
		super.control_destroy();
	}

	public void event_call_action(int action) {
        // The event carries this control's object id and then the raw action code.
        Object[] args = { obj_id, action };
        PhoneAndroidService.instance();
        // Event type 9 is queued for the service rather than handled here.
        PhoneAndroidService.enqueueEvent(9, args);
	}
	
	/**
	 * Overwrites every field from the arguments, then syncs the activity's call list; the fields
	 * are stored even when there is no activity instance or list to sync.
	 */
	public void update(
		int call_display, int call_state, int call_mode,
		int action0, int action1, int action2, int action3,
		int call_flags, int call_id, int start_time, int stop_time,
		int usera_type, int usera_flags, String usera_name, String usera_e164, String usera_h323, String usera_e164_contact,
		int userb_type, int userb_flags, String userb_name, String userb_e164, String userb_h323, String userb_e164_contact,
		int userx_type, int userx_flags, String userx_name, String userx_e164, String userx_h323, String userx_e164_contact,
		String userx_name_2, String userx_e164_2, String userx_h323_2, String userx_e164_2_contact,
		int usert_type, int usert_flags, String usert_name, String usert_e164, String usert_h323, String usert_e164_contact,
		int active_calls, String message) {

		this.call_display = call_display;
		this.call_state = call_state;
		this.call_mode = call_mode;
		
		this.actions[0] = action0;
		this.actions[1] = action1;
		this.actions[2] = action2;
		this.actions[3] = action3;
		
		this.call_flags = call_flags;
		this.call_id = call_id;
		this.start_time = start_time;
		this.stop_time = stop_time;
		
		this.usera_type = usera_type;
		this.usera_flags = usera_flags;
		this.usera_name = usera_name;
		this.usera_e164 = usera_e164;
		this.usera_h323 = usera_h323;
		this.usera_e164_contact = usera_e164_contact;

		this.userb_type = userb_type;
		this.userb_flags = userb_flags;
		this.userb_name = userb_name;
		this.userb_e164 = userb_e164;
		this.userb_h323 = userb_h323;
		this.userb_e164_contact = userb_e164_contact;
		
		this.userx_type = userx_type;
		this.userx_flags = userx_flags;
		this.userx_name = userx_name;
		this.userx_e164 = userx_e164;
		this.userx_h323 = userx_h323;
		this.userx_e164_contact = userx_e164_contact;
		this.userx_name_2 = userx_name_2;
		this.userx_e164_2 = userx_e164_2;
		this.userx_h323_2 = userx_h323_2;
		this.userx_e164_2_contact = userx_e164_2_contact;
		
		this.usert_type = usert_type;
		this.usert_flags = usert_flags;
		this.usert_name = usert_name;
		this.usert_e164 = usert_e164;
		this.usert_h323 = usert_h323;
		this.usert_e164_contact = usert_e164_contact;

		this.active_calls = active_calls;
		this.message = message;
        if (PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().call_data_list != null) {
	    	// The row index is this control's position among the controls of page 1 of screen 0 of
	    	// app 2.
	    	int user = forms.apps[2].screens.get(0).pages.get(1).controls.indexOf(this);
	    	// When the position is at or beyond the list's size, a new row is added; otherwise the
	    	// existing row is refreshed. With 2 rows, position 2 adds a row and position 1 updates
	    	// row 1.
	    	if(PhoneAndroidActivity.instance().call_data_list.size() <= user)
	    		PhoneAndroidActivity.instance().add_call();
	    	else
	    		PhoneAndroidActivity.instance().update_call(user, this);
		}
   }
}
