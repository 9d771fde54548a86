/*
 * Keeps the state of one function key: its label, partner and presence details, up to five pickup
 * calls, its icon and its lamp mode. update stores these values and hands the key to the
 * activity's update_fkey, along with its position among the controls of page 0 of screen 0 of app
 * 1. layout first calls add_fkey on the activity and then, when a label is set, replays the fields
 * through update. get_display_text and get_display_icon turn the stored fields into what is shown,
 * xml_dump writes an "fkey" element from them, and event_button_press queues a press for the
 * service.
 */
package com.pridebex.phoneandroid;

public class FormsFKey extends FormsControl {
	public int options;
	public int fkey_id;
	
	public int label_type;
	public int label_show;
	public String label_text;
	public String label_on_icon;
	public String label_off_icon;
	
	public int partner_display;
	public boolean partner_inbound_call;
	public String partner_cgpn;
	public String partner_cfpn;
	public int partner_presence_activity;
	public String partner_presence_note;
	
	public String pickup_call0_src;
	public String pickup_call0_via;
	public String pickup_call0_dst;
	
	public String pickup_call1_src;
	public String pickup_call1_via;
	public String pickup_call1_dst;

	public String pickup_call2_src;
	public String pickup_call2_via;
	public String pickup_call2_dst;

	public String pickup_call3_src;
	public String pickup_call3_via;
	public String pickup_call3_dst;

	public String pickup_call4_src;
	public String pickup_call4_via;
	public String pickup_call4_dst;

	public int pickup_flag;
	
	public String icon_name;
	/**
	 * A non-zero value picks the on icon and is written as the lamp attribute.
	 */
	public int lamp_mode;
	
	public FormsFKey(int new_id, Forms new_forms, int new_options, int new_fkey_id) {
		super(new_id, new_forms);
		options = new_options;
		fkey_id = new_fkey_id;
	}

	/**
	 * Builds the shown text from the label with its leading spaces removed, decorated according to
	 * the label type. label_text, and each string this type reads, must be non-null because they
	 * are dereferenced directly.
	 */
	public String get_display_text() {
		int i;
		String text;
		
		// Counts the leading spaces into i for the substring calls below; "  Bob" gives i=2 and
		// then "Bob".
		for (i=0; i<label_text.length() && label_text.charAt(i)==' '; i++);

		switch (label_type) {
		// Pickup label: when there is a first destination, the text is "src->via->dst", with the
		// via part only if non-empty, followed by further destinations up to the first empty one.
		// Example: src "100", via "" and destinations "200", "201", "" give "100->200 201".
		// Without a first destination, the plain label is shown.
		case 3:
			if (!pickup_call0_dst.equals("")) {
				text = pickup_call0_src + "->";
				if (!pickup_call0_via.equals("")) text += pickup_call0_via + "->";
				if (!pickup_call0_dst.equals("")) {
					text += pickup_call0_dst;
					if (!pickup_call1_dst.equals("")) {
						text += " " + pickup_call1_dst;
						if (!pickup_call2_dst.equals("")) {
							text += " " + pickup_call2_dst;
							if (!pickup_call3_dst.equals("")) {
								text += " " + pickup_call3_dst;
								if (!pickup_call4_dst.equals("")) {
									text += " " + pickup_call4_dst;
								}
							}
						}
					}
				}
			}
			else {
				text = label_text.substring(i);
			}
			break;
		case 2:
		case 4:
			// Partner label: a calling number, unless partner_display is 1, goes before the label
			// with "->" for an inbound call and "<-" otherwise; "200", inbound and label "Bob"
			// give "200->Bob".
			if (!partner_cgpn.equals("") && partner_display != 1) {
				text = partner_cgpn + (partner_inbound_call ? "->" : "<-") + label_text.substring(i);
			}
			else if (partner_display == 4) {
				text = partner_presence_note + "<|" + label_text.substring(i);
			}
			else {
				text = label_text.substring(i);
				if (!partner_presence_note.equals("")) {
					text +=  "  " + partner_presence_note;
				}
			}
			break;
		// Every other type, including 5, shows only the label with its leading spaces removed.
		default:
			text = label_text.substring(i);
			break;
		}
		return text;
	}
	
	public String get_display_icon() {
		// A null icon for the current lamp state falls back to icon_name, which may itself be
		// null.
		String icon = (lamp_mode!=0) ? label_on_icon : label_off_icon;
		return icon == null ? icon_name : icon;
	}

	/**
	 * Codes 1 to 5 name the label type and anything else gives "none"; xml_dump does not call this
	 * for code 0.
	 */
	private String xml_label_type(int t) {
		String result;
		switch (t) {
		case 1:  result = "simple";   break;
		case 2:  result = "partner";  break;
		case 3:  result = "pickup";   break;
		case 4:  result = "park";     break;
		case 5:  result = "presence"; break;
		default: result = "none";     break;
		}
		return result;
	}

	@Override
	public void xml_dump(XmlIo xml_io, int base, StringBuilder tmp) {
		// id is always written, while options, ltype, icon and lamp are written only when non-zero
		// or non-null.
		int b = xml_io.add_tag(base, "fkey");
		
		if (options != 0) xml_io.add_attrib_int(b, "options", options, tmp);
		xml_io.add_attrib_int(b, "id", fkey_id, tmp);

		if (label_type!=0) xml_io.add_attrib_string(b, "ltype", xml_label_type(label_type), tmp);
		if (icon_name != null) xml_io.add_attrib_string(b, "icon", icon_name, tmp);
		// The label attribute needs a non-null label whose display text is non-empty, so a label
		// made only of spaces writes no label.
		if (label_text != null && !get_display_text().equals("")) xml_io.add_attrib_string(b, "label", get_display_text(), tmp);

		if (lamp_mode!=0) xml_io.add_attrib_int(b, "lamp", lamp_mode, tmp);

		add_attrib_control(xml_io, b, tmp);
	}
    
	@Override
	public void layout() {
        // The activity gets a new key entry before the replay below, whose update then passes the
        // key to update_fkey with its page index.
        if (PhoneAndroidActivity.instance() != null) {
        	forms.apps[1].screens.get(0).pages.get(0).controls.indexOf(this);
        	PhoneAndroidActivity.instance().add_fkey();
        }
        if (label_text != null) {
			update(
				label_type, label_show, label_text, label_on_icon, label_off_icon, 
				partner_display, partner_inbound_call, partner_cgpn, partner_cfpn,
				partner_presence_activity, partner_presence_note,
				pickup_call0_src, pickup_call0_via, pickup_call0_dst,
				pickup_call1_src, pickup_call1_via, pickup_call1_dst,
				pickup_call2_src, pickup_call2_via, pickup_call2_dst,
				pickup_call3_src, pickup_call3_via, pickup_call3_dst,
				pickup_call4_src, pickup_call4_via, pickup_call4_dst,
				pickup_flag, icon_name, lamp_mode);
        }
	}

	@Override
	public void control_destroy() {
		super.control_destroy();
	}
	
	public void event_button_press(boolean long_press) {
        // The event carries this control's object id and then whether the press was long; event
        // type 5 marks a key press.
        Object[] args = { obj_id, long_press };
        PhoneAndroidService.instance();
        PhoneAndroidService.enqueueEvent(5, args);
	}
	
	/**
	 * Overwrites every field from the arguments and then, while an activity exists, passes this
	 * key to it with its position among page 0's controls; indexOf gives -1 when the key is not on
	 * that page.
	 */
	public void update(
		int label_type, int label_show, String label_text, String label_on_icon, String label_off_icon, 
		int partner_display, boolean partner_inbound_call, String partner_cgpn, String partner_cfpn,
		int partner_presence_activity, String partner_presence_note,
		String pickup_call0_src, String pickup_call0_via, String pickup_call0_dst,
		String pickup_call1_src, String pickup_call1_via, String pickup_call1_dst,
		String pickup_call2_src, String pickup_call2_via, String pickup_call2_dst,
		String pickup_call3_src, String pickup_call3_via, String pickup_call3_dst,
		String pickup_call4_src, String pickup_call4_via, String pickup_call4_dst,
		int pickup_flag, String icon_name, int lamp_mode) {
		
		this.label_type = label_type;
		this.label_show = label_show;
		this.label_text = label_text;
		this.label_on_icon = label_on_icon;
		this.label_off_icon = label_off_icon;
		
		this.partner_display = partner_display;
		this.partner_inbound_call = partner_inbound_call;
		this.partner_cgpn = partner_cgpn;
		this.partner_cfpn = partner_cfpn;
		this.partner_presence_activity = partner_presence_activity;
		this.partner_presence_note = partner_presence_note;
		
		this.pickup_call0_src = pickup_call0_src;
		this.pickup_call0_via = pickup_call0_via;
		this.pickup_call0_dst = pickup_call0_dst;
		
		this.pickup_call1_src = pickup_call1_src;
		this.pickup_call1_via = pickup_call1_via;
		this.pickup_call1_dst = pickup_call1_dst;

		this.pickup_call2_src = pickup_call2_src;
		this.pickup_call2_via = pickup_call2_via;
		this.pickup_call2_dst = pickup_call2_dst;

		this.pickup_call3_src = pickup_call3_src;
		this.pickup_call3_via = pickup_call3_via;
		this.pickup_call3_dst = pickup_call3_dst;

		this.pickup_call4_src = pickup_call4_src;
		this.pickup_call4_via = pickup_call4_via;
		this.pickup_call4_dst = pickup_call4_dst;

		this.pickup_flag = pickup_flag;
		
		this.icon_name = icon_name;
		this.lamp_mode = lamp_mode;
		
        if (PhoneAndroidActivity.instance() != null) {
	    	int key = forms.apps[1].screens.get(0).pages.get(0).controls.indexOf(this);
			PhoneAndroidActivity.instance().update_fkey(key, this);
		}
	}
}
