/*
 * Models a switch control with num_values choices whose value strings, symbols and title are
 * filled in piece by piece and pushed to the activity's config switch view. The view is first
 * created only once exactly num_values strings have been added. index is the current choice and
 * init_index the one last set by set_value(); the control counts as modified when the two differ.
 */
package com.pridebex.phoneandroid;

import java.util.ArrayList;
import java.util.List;

public class FormsSwitch extends FormsControl {
	public int options;
	public String title;
	public int num_values;
	public List<String> values;
	public int index;
	public int init_index;
	/**
	 * change_text_index and set_symbol_index are cursors: each call replaces one entry and, after
	 * num_values calls, wraps to 0 and refreshes the view. With num_values 3, three change_text()
	 * calls overwrite entries 0, 1 and 2, then refresh.
	 */
	public int change_text_index;
	public int set_symbol_index;
	public int[] symbols;

	public FormsSwitch(int new_id, Forms new_forms, int new_options, String new_title, int new_num_values) {
		super(new_id, new_forms);
		options = new_options;
		title = new_title;
		num_values = new_num_values;
		values = new ArrayList<String>();
	}

	@Override
	public void xml_dump(XmlIo xml_io, int base_id, StringBuilder root_line) {
		int switch_id;

		switch_id = xml_io.add_tag(base_id, "switch");
		if (options != 0) {
			xml_io.add_attrib_int(switch_id, "options", options, root_line);
		}
		if (title != null) {
			xml_io.add_attrib_string(switch_id, "title", title, root_line);
		}
		if (num_values != 0) {
			// With options 0 and a null value string, the text falls back to localized text 26 for
			// index 0 and 27 for any other index.
			String value_text = (options == 0 && values.get(index) == null) ? PhoneAndroidService.instance().localized_texts.get(index == 0 ? 26 : 27) : values.get(index);
			xml_io.add_attrib_string(switch_id, "value", value_text, root_line);
			xml_io.add_attrib_int(switch_id, "values", num_values,
					root_line);
		}
		add_attrib_control(xml_io, switch_id, root_line);
	}

	@Override
	public void layout() {
		// Skipped until the values list holds exactly num_values entries, so a partly filled
		// switch has no view.
		if (PhoneAndroidActivity.instance() != null && values.size() == num_values) {
			PhoneAndroidActivity.instance().add_config_switch(this, values);
			if (title != null) {
				PhoneAndroidActivity.instance().update_config_switch_title(this, title);
			}
			PhoneAndroidActivity.instance().update_config_switch_value(this, index);
		}
	}

	@Override
	public void control_destroy() {
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().remove_config_switch(this);
		}
		// The view is removed before the values are cleared and the base cleanup runs.
		values.clear();
		super.control_destroy();
	}

	@Override
	public boolean is_modified() {
		return index != init_index;
	}
	
	@Override
	public void set_readonly(boolean ro_flag) {
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().update_config_switch_readonly(this, ro_flag);
		}
	}

	public void event_switch_changed(int new_index) {
		Object[] event_data;
		
		// Only index changes, not init_index, so a user change leaves the switch modified; event 7
		// carries the new index.
		this.index = new_index;
		event_data = new Object[2];
		event_data[0] = obj_id;
		event_data[1] = new_index;
		PhoneAndroidService.instance().enqueueEvent(7, event_data);
		PhoneAndroidActivity.instance().forms_queue_wait();
	}
	
	public void add_value(String new_value) {
		values.add(new_value);
		if (values.size() == num_values && PhoneAndroidActivity.instance() != null) {
			layout();
		}
	}
	
	public void set_title(String new_title) {
		this.title = new_title;
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().update_config_switch_title(this, new_title);
		}
	}
	
	public void set_value(int new_index) {
		// Setting both indexes marks the switch unmodified.
		init_index = new_index;
		this.index = new_index;
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().update_config_switch_value(this, new_index);
		}
	}
	
	public void change_text(String new_name) {
		values.set(change_text_index, new_name);
		change_text_index++;
		if (change_text_index == num_values) {
			change_text_index = 0;
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().update_config_switch_texts(this);
			}
		}
	}
	
	public void set_symbol(int symbol) {
		if (symbols == null) {
			// Allocated on the first call with num_values slots; set_symbol() fills them in order.
			symbols = new int[num_values];
		}
		symbols[set_symbol_index] = symbol;
		set_symbol_index++;
		if (set_symbol_index == num_values) {
			set_symbol_index = 0;
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().update_config_switch_symbols(this);
			}
		}
	}
}
