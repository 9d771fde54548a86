/*
 * Models one app slot of the forms tree: an ordered stack of screens, a background byte slice and
 * sub-directory parent controls indexed by screen position. Destroying a screen queues service
 * event 13 and asks the activity, when present, to drop that screen; activation and deactivation
 * queue events 1 and 2. Several methods find this app's slot by scanning the seven entries of
 * forms.apps for this object.
 */
package com.pridebex.phoneandroid;

import java.util.ArrayList;
import java.util.List;

public class FormsApp extends FormsObject {

	private static int[] app_to_tab_app;

	public int app_type;
	public int position;
	public List<FormsScreen> screens;

	public byte[] background_data;
	public int background_offset, background_length;

	public List<FormsControl> subdir_parents;

	/**
	 * Type names indexed by app_type, so app_type is expected in 0..6; for example app_type 2
	 * writes type PHONE.
	 */
	private String[] stypes;

	public FormsApp(int new_id, Forms forms, int app_type, int position) {
		super(new_id, forms);
		this.app_type = app_type;
		this.position = position;
		this.screens = new ArrayList<FormsScreen>();
		this.subdir_parents = new ArrayList<FormsControl>();
		stypes = new String[7];
		stypes[0] = "CAMERA";
		stypes[1] = "HOME";
		stypes[2] = "PHONE";
		stypes[3] = "LIST";
		stypes[4] = "FAV";
		stypes[5] = "DIR";
		stypes[6] = "CONFIG";
	}


	public void xml_dump(final XmlIo xml_io, int base, StringBuilder tmp) {
		int b = xml_io.add_tag(base, "app");
		
		xml_io.add_attrib_string(b, "type", stypes[app_type], tmp);
		
		// Flags the app active when the active app and this app's type map to the same tab value;
		// skipped until the activity has built the mapping.
		if (PhoneAndroidActivity.app_to_tab_app != null && PhoneAndroidActivity.app_to_tab_app[forms.active_app] == PhoneAndroidActivity.app_to_tab_app[app_type])
			xml_io.add_attrib_bool(b, "active", true);

		for (int i = 0; i < screens.size(); i++)
			screens.get(i).xml_dump(xml_io, b, tmp);
	}

	public void layout() {
		for (int i = 0; i < screens.size(); i++)
			screens.get(i).layout();
		for (int app_id = 0; app_id < 7; app_id++)
			if (forms.apps[app_id] == this)
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().update_app_background(app_id);
	}
	
	public void event_app_activate() {
		// The empty loop body leaves forms.active_app at this app's slot index before the event is
		// queued.
		for (forms.active_app = 0; forms.apps[forms.active_app] != this; forms.active_app++);
		Object[] args = new Object[1]; args[0] = obj_id;
		PhoneAndroidService.instance().enqueueEvent(1, args);
		PhoneAndroidActivity.instance().forms_queue_wait();
	}

	public void event_app_deactivated() {
		Object[] args = new Object[1]; args[0] = obj_id;
		PhoneAndroidService.instance().enqueueEvent(2, args);
	}
	
	public void app_destroy() {
		for (int app_id = 0; app_id < 7; app_id++)
			if (forms.apps[app_id] == this) {
				// Screens are destroyed last-first, re-reading the size each pass until the list
				// is empty.
				while (screens.size() != 0)
					destroy_screen(screens.get(screens.size() - 1).obj_id);
				forms.apps[app_id] = null;
			}
	}
	
	public void destroy_screen(int destroy_id) {
		FormsScreen screen = ((FormsScreen)forms.get_id_obj(destroy_id));
		screen.screen_destroy();
		Object[] args = new Object[2]; args[0] = obj_id; args[1] = destroy_id;
		PhoneAndroidService.instance().enqueueEvent(13, args);
		if (PhoneAndroidActivity.instance() != null) 
			PhoneAndroidActivity.instance().forms_queue_delete(screen);
	}

	public void create_screen(int new_id, int options, String title) {
		FormsScreen screen = new FormsScreen(new_id, forms, options);
		// For screen options 3 to 5, a null parent is inserted at the new screen's index if an
		// entry already exists there, shifting later parents up: with 2 screens and 3 parents,
		// null goes to index 2.
		if ((options == 3 || options == 4 || options == 5) && subdir_parents.size() > screens.size())
			subdir_parents.add(screens.size(), null);
		screens.add(screen);
		screen.title =  title;
		screen.layout();
	}

	public void set_background(byte[] data, int offset, int length) {
		background_data = data;
		background_offset = offset;
		background_length = length;
		for (int app_id = 0; app_id < 7; app_id++)
			if (forms.apps[app_id] == this)
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().update_app_background(app_id);
		PhoneAndroidService.instance().forms_event_packet_processed();
	}
}
