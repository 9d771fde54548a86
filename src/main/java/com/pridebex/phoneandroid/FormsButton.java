/*
 * A button control that mirrors its state into activity views chosen by its options code:
 * favourites (6) on the first screen of app slot 4, config buttons, list rows on app slot 3 and
 * directory rows on app slot 5. layout, update and control_destroy share one dispatch: a favourite
 * found on a page is handled alone and returns early; otherwise the config, list and directory
 * branches can all apply, and option 2 hits all three. Setters store a field and then call update,
 * while event_ methods queue numbered events to the service.
 */
package com.pridebex.phoneandroid;

public class FormsButton extends FormsControl {

	public String title;
	public String subtitle;
	public int symbol;
	public int opacity;
	public int options;
	public String timestamp;
	public String contact_number;		
	public boolean visited;
	public boolean highlight;
	
	public FormsButton(int new_id, Forms forms, int options) {
		super(new_id, forms);
		this.options = options;
		// Options 0, 9, 10 and 11 become 12, so right after construction options is not 0 and
		// xml_dump writes the options attribute.
		if (this.options == 0 || this.options == 11 || this.options == 10 || this.options == 9)
			this.options = 12;
		// Opacity defaults to 100 until set_symbol changes it.
		opacity = 100;
	}

	/**
	 * Maps a symbol code to an image file name; codes outside 0x01..0x15, including the default 0,
	 * give null so xml_dump omits the symbol attribute. Codes 0x07 and 0x08 map to the same file.
	 */
	private String xml_symbol_name(int forms_symbol) {
		switch(forms_symbol) {
		case 0x01:
			return "ic_info_selected.png";
		case 0x02:
			return "ic_list_eingehend.png";
		case 0x03:
			return "ic_list_ein_verpasst.png";
		case 0x04:
			return "ic_list_ausgehend.png";
		case 0x05:
			return "ic_list_callback.png";
		case 0x06:
			return "ic_list_message.png";
		case 0x07:
			return "ic_fav_festnetz.png";
		case 0x08:
			return "ic_fav_festnetz.png";
		case 0x09:
			return "ic_fav_mobil.png";
		case 0x0a:
			return "ic_presence_alerting.png";
		case 0x0b:
			return "ic_presence_alerting2.png";
		case 0x0c:
			return "ic_presence_available.png";
		case 0x0d:
			return "ic_presence_away.png";
		case 0x0e:
			return "ic_presence_busy.png";
		case 0x0f:
			return "ic_presence_dnd.png";
		case 0x10:
			return "ic_presence_lunch.png";
		case 0x11:
			return "ic_presence_on_the_phone.png";
		case 0x12:
			return "ic_presence_parked.png";
		case 0x13:
			return "ic_presence_parked2.png";
		case 0x14:
			return "ic_presence_unknown.png";
		case 0x15:
			return "ic_presence_vacation.png";
		}
		return null;
	}

	@Override
	public void xml_dump(final XmlIo xml_io, int base, StringBuilder tmp) {
		int b = xml_io.add_tag(base, "button");
		
		if (options != 0)
			xml_io.add_attrib_int(b, "options", options, tmp);
		if (title != null)
			xml_io.add_attrib_string(b, "title", title, tmp);
		if (subtitle != null)
			xml_io.add_attrib_string(b, "subtitle", subtitle, tmp);
		if (xml_symbol_name(symbol) != null)
			xml_io.add_attrib_string(b, "symbol", xml_symbol_name(symbol), tmp);
		// visited is written only together with a timestamp.
		if (timestamp != null) {
			xml_io.add_attrib_string(b, "timestamp", timestamp, tmp);
			xml_io.add_attrib_bool(b, "visited", visited);
		}
		add_attrib_control(xml_io, b, tmp);
	}

	@Override
	public void layout() {
		if (PhoneAndroidActivity.instance() != null) {
			// A favourite is found by searching every page of app slot 4's first screen; its page
			// index goes to add_fav and the method returns, skipping the branches below. If the
			// button is on no page it falls through to them.
			if (options == 6 && forms.apps[4] != null && forms.apps[4].screens != null && forms.apps[4].screens.size() > 0 && forms.apps[4].screens.get(0) != null && forms.apps[4].screens.get(0).pages != null) 
				for (int page_pos = 0; page_pos < forms.apps[4].screens.get(0).pages.size(); page_pos++) 
					if (forms.apps[4].screens.get(0).pages.get(page_pos) != null && forms.apps[4].screens.get(0).pages.get(page_pos).controls != null) {  
						int i = forms.apps[4].screens.get(0).pages.get(page_pos).controls.indexOf(this);
						if (i >= 0) {
							PhoneAndroidActivity.instance().add_fav(page_pos);
							update();
							return;
						}
					}
			// Codes 0, 1, 2, 3, 4, 5, 8 and 12 register a config button; other codes such as 6 and
			// 7 do not.
			if (options == 0 || options == 1 || options == 8 || options == 3 || options == 4 || options == 2 || options == 5 || options == 12) 
				PhoneAndroidActivity.instance().add_config_button(this);
			if (options == 4 || options == 2) {
				// The list row index is the button's position among the controls of the active
				// page on app slot 3's first screen. A row is added only when the view list is not
				// longer than that index, e.g. index 4 with 4 rows adds a fifth.
				int i = forms.apps[3].screens.get(0).pages.get(forms.apps[3].screens.get(0).active_page).controls.indexOf(this);
				if (i >= 0 && PhoneAndroidActivity.instance().listentry_data_list != null && PhoneAndroidActivity.instance().listentry_data_list.size() <= i)
					PhoneAndroidActivity.instance().add_listentry();
			}
			if (options == 5 || options == 2) {
				// Directory rows are offset by one because the first control on app slot 5's
				// active page is not mapped to a row; position 0 gives -1 and is skipped.
				int i = forms.apps[5].screens.get(0).pages.get(forms.apps[5].screens.get(0).active_page).controls.indexOf(this) - 1;
				if (i >= 0 && PhoneAndroidActivity.instance().direntry_data_list != null && PhoneAndroidActivity.instance().direntry_data_list.size() <= i)
					PhoneAndroidActivity.instance().add_direntry();
			}
			update();
		}
	}
	
	@Override
	public void control_destroy() {
		if (PhoneAndroidActivity.instance() != null) {
			if (options == 6 && forms.apps[4] != null && forms.apps[4].screens != null && forms.apps[4].screens.size() > 0 && forms.apps[4].screens.get(0) != null && forms.apps[4].screens.get(0).pages != null) 
				for (int page_pos = 0; page_pos < forms.apps[4].screens.get(0).pages.size(); page_pos++) 
					if (forms.apps[4].screens.get(0).pages.get(page_pos) != null && forms.apps[4].screens.get(0).pages.get(page_pos).controls != null) {  
						int i = forms.apps[4].screens.get(0).pages.get(page_pos).controls.indexOf(this);
						if (i >= 0) {
							// The favourite's page and position go to remove_fav, and the base
							// cleanup is called here because the return skips the final super
							// call.
							PhoneAndroidActivity.instance().remove_fav(page_pos, i);
							super.control_destroy();
							return;
						}
					}
			if (options == 0 || options == 1 || options == 8 || options == 3 || options == 4 || options == 2 || options == 5 || options == 12) 
				PhoneAndroidActivity.instance().remove_config_button(this);
			if (options == 4 || options == 2) {
				int i = forms.apps[3].screens.get(0).pages.get(forms.apps[3].screens.get(0).active_page).controls.indexOf(this);
				// Removes a row only when the view list holds that index, mirroring layout's add
				// condition.
				if (i >= 0 && PhoneAndroidActivity.instance().listentry_data_list != null && PhoneAndroidActivity.instance().listentry_data_list.size() > i)
					PhoneAndroidActivity.instance().remove_listentry(i);
			}
			if (options == 5 || options == 2) {
				int i = forms.apps[5].screens.get(0).pages.get(forms.apps[5].screens.get(0).active_page).controls.indexOf(this) - 1;
				if (i >= 0 && PhoneAndroidActivity.instance().direntry_data_list != null && PhoneAndroidActivity.instance().direntry_data_list.size() > i)
					PhoneAndroidActivity.instance().remove_direntry(i);
			}
		}
		// Base cleanup runs on every non-favourite path, including when no activity exists.
		super.control_destroy();
	}
	
	/**
	 * Queues event 5 with this button's id and the long-press flag.
	 */
	public void event_button_press(boolean long_press) {
		Object[] args = new Object[2]; args[0] = obj_id; args[1] = long_press;
		PhoneAndroidService.instance().enqueueEvent(5, args);
	}

	/**
	 * Unlike set_visited this does not call update; it stores the flag and queues event 20 with id
	 * and flag.
	 */
	public void event_set_visited(boolean visited) {
		this.visited = visited;
		Object[] args = new Object[2]; args[0] = obj_id; args[1] = visited;
		PhoneAndroidService.instance().enqueueEvent(20, args);
	}

	public boolean event_subdir_press(boolean long_press) {
		// If this button already owns a child screen, the press becomes an exit request for that
		// child and its result is returned.
		if (subdir_child != null)
			return subdir_child.event_screen_exit(0);
		// Otherwise every app, screen and page is searched for this button.
		for (int app_id = 0; app_id < 7; app_id++)
			if (forms.apps[app_id] != null && forms.apps[app_id].screens != null)
				for (int screen_pos = 0; screen_pos < forms.apps[app_id].screens.size(); screen_pos++)
					if (forms.apps[app_id].screens.get(screen_pos) != null && forms.apps[app_id].screens.get(screen_pos).pages != null)
						for (int page_pos = 0; page_pos < forms.apps[app_id].screens.get(screen_pos).pages.size(); page_pos++)
							if (forms.apps[app_id].screens.get(screen_pos).pages.get(page_pos) != null && forms.apps[app_id].screens.get(screen_pos).pages.get(page_pos).controls != null)	
								if (forms.apps[app_id].screens.get(screen_pos).pages.get(page_pos).controls.contains(this)) {
									// On the page holding this button, each control's child screen
									// is asked to exit; any refusal returns false without sending
									// a press event.
									for (int i = 0; i < forms.apps[app_id].screens.get(screen_pos).pages.get(page_pos).controls.size(); i++)
										if (forms.apps[app_id].screens.get(screen_pos).pages.get(page_pos).controls.get(i).subdir_child != null)
											if (!forms.apps[app_id].screens.get(screen_pos).pages.get(page_pos).controls.get(i).subdir_child.event_screen_exit(0))
												return false;
									// subdir_parents is padded with nulls so index screen_pos + 1
									// exists, then this button is recorded as parent of the next
									// screen; a button on screen 0 becomes entry 1.
									while (forms.apps[app_id].subdir_parents.size() <= screen_pos + 1)
										forms.apps[app_id].subdir_parents.add(null);
									forms.apps[app_id].subdir_parents.set(screen_pos + 1, this);
								}
		event_button_press(long_press);
		return true;
	}
	
	public void update() {
		if (PhoneAndroidActivity.instance() != null) {
			if (options == 6 && forms.apps[4] != null && forms.apps[4].screens != null && forms.apps[4].screens.size() > 0 && forms.apps[4].screens.get(0) != null && forms.apps[4].screens.get(0).pages != null) 
				for (int page_pos = 0; page_pos < forms.apps[4].screens.get(0).pages.size(); page_pos++) 
					if (forms.apps[4].screens.get(0).pages.get(page_pos) != null && forms.apps[4].screens.get(0).pages.get(page_pos).controls != null) {  
						int i = forms.apps[4].screens.get(0).pages.get(page_pos).controls.indexOf(this);
						if (i >= 0) {
							PhoneAndroidActivity.instance().update_fav(page_pos, i, this);
							return;
						}
					}
			// Config buttons refresh their view and mark their subdirectory enabled.
			if (options == 0 || options == 1 || options == 8 || options == 3 || options == 4 || options == 2 || options == 5 || options == 12) {
				PhoneAndroidActivity.instance().update_config_button(this);
				PhoneAndroidActivity.instance().update_config_subdir_enabled(this, true);
			}
			if (options == 4 || options == 2) {
				int i = forms.apps[3].screens.get(0).pages.get(forms.apps[3].screens.get(0).active_page).controls.indexOf(this);
				// Only rows already present in the view list are refreshed; missing rows are left
				// to layout.
				if (i >= 0 && PhoneAndroidActivity.instance().listentry_data_list != null && PhoneAndroidActivity.instance().listentry_data_list.size() > i)
					PhoneAndroidActivity.instance().update_listentry(i, this);
			}
			if (options == 5 || options == 2) {
				int i = forms.apps[5].screens.get(0).pages.get(forms.apps[5].screens.get(0).active_page).controls.indexOf(this) - 1;
				if (i >= 0 && PhoneAndroidActivity.instance().direntry_data_list != null && PhoneAndroidActivity.instance().direntry_data_list.size() > i)
					PhoneAndroidActivity.instance().update_direntry(i, this);
			}
		}
	}

	/**
	 * Each setter stores its field and then calls update to push it into whichever view holds this
	 * button.
	 */
	public void set_title(String title) {
		this.title = title;
		update();
	}

	public void set_subtitle(String subtitle) {
		this.subtitle = subtitle;
		update();
	}

	public void set_symbol(int symbol, int opacity) {
		this.symbol = symbol;
		this.opacity = opacity;
		update();
	}

	public void set_timestamp(String timestamp) {
		this.timestamp = timestamp;
		update();
	}

	public void set_visited(boolean visited) {
		this.visited = visited;
		update();
	}

	public void set_highlight(boolean on) {
		this.highlight = on;
		update();
	}

	public void set_contact_number(String contact_number) {
		this.contact_number = contact_number;
		update();
	}

}
