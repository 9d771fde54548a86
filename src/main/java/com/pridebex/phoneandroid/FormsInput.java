/*
 * A text input control that keeps the value last set by the program in init_value and the current
 * value in value, so is_modified can report edits made since then. layout registers the input with
 * the activity and pushes its title and value. User edits arrive through event_input_changed,
 * which changes only value and queues an event. set_value resets both fields and sends the new
 * text either to the directory search or to the config input in the activity.
 */
package com.pridebex.phoneandroid;

public class FormsInput extends FormsControl {
	public String title;
	public String value;
	public String init_value;

	public int options;
	
	public FormsInput(int new_id, Forms new_forms, int new_options) {
		super(new_id, new_forms);
		options = new_options;
	}

	@Override
	public void xml_dump(XmlIo xml_io, int base, StringBuilder tmp) {
		int b = xml_io.add_tag(base, "input");
		
		if (options != 0) xml_io.add_attrib_int(b, "options", options, tmp);
		if (title != null) xml_io.add_attrib_string(b, "title", title, tmp);
		// A null value is written as an empty attribute, while a null title is left out.
		xml_io.add_attrib_string(b, "value", value != null ? value : "", tmp);

		add_attrib_control(xml_io, b, tmp);
	}

	@Override
	public void layout() {
        if (PhoneAndroidActivity.instance() != null) {
        	PhoneAndroidActivity.instance().add_config_input(this);
			if (title != null) set_title(title);
			// set_value overwrites init_value, so it is saved and restored here; with init "a" and
			// value "ab", the input still reports modified after layout.
			String save_init_value = init_value;
			set_value(value);
			init_value = save_init_value;
		}
	}
	
	@Override
	public void control_destroy() {
        if (PhoneAndroidActivity.instance() != null) {
        	PhoneAndroidActivity.instance().remove_config_input(this);
		}
		super.control_destroy();
	}

	@Override
	public boolean is_modified() {
		// A null value never counts as modified, and a null init_value counts as ""; value "" with
		// init_value null gives false.
		return value!= null && !value.equals(init_value != null ? init_value : "");
	}
	
	@Override
	public void set_readonly(boolean new_readonly) {
        if (PhoneAndroidActivity.instance() != null) {
        	PhoneAndroidActivity.instance().update_config_input_readonly(this, new_readonly);
		}
	}
	
	public void event_input_changed(String new_value) {
        // init_value is left unchanged so the edit shows in is_modified; event type 6 carries the
        // object id and the new text.
        value = new_value;
        Object[] args = { obj_id, new_value };
        PhoneAndroidService.instance();
        PhoneAndroidService.enqueueEvent(6, args);
	}
	
	public void set_title(String new_title) {
		title = new_title;
        if (PhoneAndroidActivity.instance() != null) {
        	PhoneAndroidActivity.instance().update_config_input_title(this, new_title);
		}
	}
	
	public void set_value(String new_value) {
		init_value = new_value;
		value = new_value;
        if (PhoneAndroidActivity.instance() != null) {
        	int i;
        	// look for a directory page whose first control is this search input
        	for (i=0; i<4 && (options!=7 || forms.apps[5]==null || forms.apps[5].screens==null || forms.apps[5].screens.size()<=0 || forms.apps[5].screens.get(0)==null || forms.apps[5].screens.get(0).pages==null || forms.apps[5].screens.get(0).pages.size()<=i || forms.apps[5].screens.get(0).pages.get(i)==null || forms.apps[5].screens.get(0).pages.get(i).controls==null || forms.apps[5].screens.get(0).pages.get(i).controls.size()<=0 || forms.apps[5].screens.get(0).pages.get(i).controls.get(0) != this); i++) ;
        	if (i<4) {
        		PhoneAndroidActivity.instance().update_dir_search_string(this, new_value);
        	}
        	else {
        		PhoneAndroidActivity.instance().update_config_input_value(this, new_value);
        	}
		}
	}
	
}
