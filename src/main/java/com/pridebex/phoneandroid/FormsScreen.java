/*
 * Holds one screen of a forms tree (title, option flags, its pages and an optional presence
 * control) and mirrors each change into the Android UI through PhoneAndroidActivity whenever an
 * activity instance exists. A screen finds where it lives by searching the seven slots of
 * forms.apps for itself. Screens in slot 2 are handled one at a time. In every other slot a screen
 * and all screens after it in the list form a stack, so exits and destruction walk from the last
 * screen back to this one. Exits and page removals are reported by queuing events 4 and 14 to
 * PhoneAndroidService.
 */
package com.pridebex.phoneandroid;

import java.util.ArrayList;
import java.util.List;

public class FormsScreen extends FormsObject {
	public String title;
	public FormsPresence presence_control;
	public int options;
	public List<FormsPage> pages;
	/**
	 * Index into pages of the page being shown; layout() and change_title() only use it after
	 * checking it is below pages.size().
	 */
	public int active_page;
	/**
	 * Set in layout() from the subdir_parents entry at this screen's position, and passed to the
	 * activity cast to FormsButton; exits and destruction clear its subdir_child link.
	 */
	public FormsControl subdir_parent;

	public FormsScreen(int new_id, Forms new_forms, int new_options) {
		super(new_id, new_forms);
		options = new_options;
		pages = new ArrayList<FormsPage>();
	}
	
	/**
	 * Adds a "screen" tag under base_id, writing options and title only when they are non-zero or
	 * non-null, always marking it active, then nests the presence control and each page in list
	 * order under that tag.
	 */
	public void xml_dump(XmlIo xml_io, int base_id, StringBuilder root_line) {
		int screen_id;
		
		screen_id = xml_io.add_tag(base_id, "screen");
		if (options != 0) {
			xml_io.add_attrib_int(screen_id, "options", options, root_line);
		}
		if (title != null) {
			xml_io.add_attrib_string(screen_id, "title", title, root_line);
		}
		xml_io.add_attrib_bool(screen_id, "active", true);
		if (presence_control != null) {
			presence_control.xml_dump(xml_io, screen_id, root_line);
		}
		for (int page_pos = 0; page_pos < pages.size(); page_pos++) {
			pages.get(page_pos).xml_dump(xml_io, screen_id, root_line);
		}
	}

	public void layout() {
		int app_pos;

		for (app_pos = 0; app_pos < 7; app_pos++) {
			if (forms.apps[app_pos] != null && forms.apps[app_pos].screens != null) {
				int screen_pos = forms.apps[app_pos].screens.indexOf(this);
				if (screen_pos >= 0) {
					// In slot 2 only screens from position 1 on get a phone details view; position
					// 0 gets none.
					if (app_pos == 2) {
						if (screen_pos >= 1 && PhoneAndroidActivity.instance() != null) {
							PhoneAndroidActivity.instance().add_phone_details(this);
						}
					} else if (forms.apps[app_pos].subdir_parents.size() > screen_pos) {
						subdir_parent = forms.apps[app_pos].subdir_parents.get(screen_pos);
						if (subdir_parent != null) {
							subdir_parent.subdir_child = this;
							if (PhoneAndroidActivity.instance() != null) {
								PhoneAndroidActivity.instance().update_config_subdir_open((FormsButton) subdir_parent, true);
							}
						}
					}
				}
			}
		}
		// Reapplies the stored title so the shown form, with its read-only suffix and details
		// pane, matches the pages.
		change_title(title);
		for (int page_pos = 0; page_pos < pages.size(); page_pos++) {
			pages.get(page_pos).layout();
		}
		if (presence_control != null) {
			presence_control.layout();
		}
		// With no pages, or active_page past the end, no page is switched to.
		if (PhoneAndroidActivity.instance() != null && pages.size() > active_page) {
			PhoneAndroidActivity.instance().switch_page(this, active_page, true);
		}
	}

	/**
	 * Returns true at the first non-null page reporting a change; a null or empty page list gives
	 * false.
	 */
	public boolean is_modified() {
		int page_pos;

		if (pages != null) {
			for (page_pos = 0; page_pos < pages.size(); page_pos++) {
				if (pages.get(page_pos) != null) {
					if (pages.get(page_pos).is_modified()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean event_screen_exit_this(int app, int action) {
		Object[] event_data;

		// A modified screen with options 2 or 5 on action 0 does not exit: the user is asked to
		// confirm and false is returned. Every other case detaches from the subdir parent, queues
		// event 4 and waits on the forms queue.
		if ((options != 2 && options != 5) || action != 0 || !is_modified()) {
			if (subdir_parent != null) {
				// The parent button is disabled in every slot except 2; the child link is cleared
				// in all of them.
				if (app != 2) {
					PhoneAndroidActivity.instance().update_config_subdir_enabled((FormsButton) subdir_parent, false);
				}
				subdir_parent.subdir_child = null;
			}
			event_data = new Object[2];
			event_data[0] = obj_id;
			// True for action 1, or for action 0 when options is 1, 2, 4 or 5 or the active page
			// has options 5; for example options 3, action 0 and an active page with options 0
			// gives false.
			event_data[1] = action == 1 || (action == 0 && (options == 1 || options == 2 || options == 4 || options == 5 || (pages != null && pages.size() > active_page && pages.get(active_page) != null && pages.get(active_page).options == 5)));
			PhoneAndroidService.instance().enqueueEvent(4, event_data);
			PhoneAndroidActivity.instance().forms_queue_wait();
		} else {
			PhoneAndroidActivity.instance().ask_config_screen_confirm(this);
			return false; // stop further exits for cancel exits of modal screens
		}
		return true;
	}

	/**
	 * Sends the exit only to the last screen of the stack holding this one, except in slot 2 where
	 * this screen itself exits; a screen found in no slot returns true.
	 */
	public boolean event_screen_exit_leaf(int action) {
		for (int screen_app = 0; screen_app < 7; screen_app++) {
			if (forms.apps[screen_app] != null && forms.apps[screen_app].screens != null) {
				int screen_pos = forms.apps[screen_app].screens.indexOf(this);
				if (screen_pos >= 0) {
					if (screen_app == 2) {
						return event_screen_exit_this(screen_app, action);
					} else {
						return forms.apps[screen_app].screens.get(forms.apps[screen_app].screens.size() - 1).event_screen_exit_this(screen_app, action);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Exits every screen from the last one down to this one; the first that returns false stops
	 * the walk and leaves the screens before it open.
	 */
	public boolean event_screen_exit(int action) {
		for (int screen_app = 0; screen_app < 7; screen_app++) {
			if (forms.apps[screen_app] != null && forms.apps[screen_app].screens != null) {
				int screen_pos = forms.apps[screen_app].screens.indexOf(this);
				if (screen_pos >= 0) {
					if (screen_app == 2) {
						return event_screen_exit_this(screen_app, action);
					} else {
						int leaf_screen_pos;
						// leaf_screen_pos is one past the index being exited, so for screens [A,
						// B, C] called on B it exits C (index 2) then B (index 1).
						for (leaf_screen_pos = forms.apps[screen_app].screens.size(); leaf_screen_pos > screen_pos; leaf_screen_pos--) {
							if (!forms.apps[screen_app].screens.get(leaf_screen_pos - 1).event_screen_exit_this(screen_app, action)) {
								return false;
							}
						}
					}
					return true;
				}
			}
		}
		return true;
	}
	
	/**
	 * In slot 2 only this screen is removed. Elsewhere this screen and every screen after it are
	 * removed. Each page goes last-first, queuing event 14 with the screen id and page id before
	 * the page is dropped from the forms queue.
	 */
	public void screen_destroy() {
		for (int app_pos = 0; app_pos < 7; app_pos++) {
			if (forms.apps[app_pos] != null && forms.apps[app_pos].screens != null) {
				int screen_pos = forms.apps[app_pos].screens.indexOf(this);
				if (screen_pos >= 0) {
					if (app_pos == 2) {
						// destroy the pages of this screen only
						while (pages.size() != 0) {
							FormsPage page = pages.get(pages.size() - 1);
							Object[] event_data = new Object[2];
							// The id is read before page_destroy() runs and is sent after it.
							int page_id = page.obj_id;
							page.page_destroy();
							event_data[0] = obj_id;
							event_data[1] = page_id;
							PhoneAndroidService.instance().enqueueEvent(14, event_data);
							if (PhoneAndroidActivity.instance() != null) {
								PhoneAndroidActivity.instance().forms_queue_delete(page);
							}
						}
						if (screen_pos >= 1 && PhoneAndroidActivity.instance() != null) {
							PhoneAndroidActivity.instance().remove_phone_details(this);							
						}
						// The subdir_parents entry at the same position goes with the screen so
						// both lists stay aligned.
						if (forms.apps[app_pos].subdir_parents.size() > screen_pos) {
							forms.apps[app_pos].subdir_parents.remove(screen_pos);
						}
						forms.apps[app_pos].screens.remove(screen_pos);
					} else {
						// destroy leaf screens and their pages
						Object[] event_data;

						// Removing from the end backwards means removing one screen never shifts
						// the index of a screen still to be handled.
						for (int leaf_screen_pos = forms.apps[app_pos].screens.size(); leaf_screen_pos > screen_pos; leaf_screen_pos--) {
							while (forms.apps[app_pos].screens.get(leaf_screen_pos - 1).pages.size() != 0) {
								List<FormsPage> leaf_pages = forms.apps[app_pos].screens.get(leaf_screen_pos - 1).pages;
								FormsPage page = leaf_pages.get(leaf_pages.size() - 1);
								event_data = new Object[2];
								int page_id = page.obj_id;
								page.page_destroy();
								event_data[0] = forms.apps[app_pos].screens.get(leaf_screen_pos - 1).obj_id;
								event_data[1] = page_id;
								PhoneAndroidService.instance().enqueueEvent(14, event_data);
								if (PhoneAndroidActivity.instance() != null) {
									PhoneAndroidActivity.instance().forms_queue_delete(page);
								}
							}
							// A screen at position 1 of slot 1, 3, 4, 5 or 6 owns that slot's
							// details pane, which change_title() shows, so the pane is hidden when
							// that screen goes.
							if (PhoneAndroidActivity.instance() != null) {
								if (forms.apps[app_pos].screens.get(leaf_screen_pos - 1).subdir_parent != null) {
									PhoneAndroidActivity.instance().update_config_subdir_open((FormsButton) forms.apps[app_pos].screens.get(leaf_screen_pos - 1).subdir_parent, false);
									forms.apps[app_pos].screens.get(leaf_screen_pos - 1).subdir_parent.subdir_child = null;
								}
								if (forms.apps[1] != null && forms.apps[1].screens != null && forms.apps[1].screens.size() > 1 && forms.apps[1].screens.get(1) == forms.apps[app_pos].screens.get(leaf_screen_pos - 1)) {
									PhoneAndroidActivity.instance().hide_fkey_details();
								}
								if (forms.apps[3] != null && forms.apps[3].screens != null && forms.apps[3].screens.size() > 1 && forms.apps[3].screens.get(1) == forms.apps[app_pos].screens.get(leaf_screen_pos - 1)) {
									PhoneAndroidActivity.instance().hide_listentry_details();
								}
								if (forms.apps[4] != null && forms.apps[4].screens != null && forms.apps[4].screens.size() > 1 && forms.apps[4].screens.get(1) == forms.apps[app_pos].screens.get(leaf_screen_pos - 1)) {
									PhoneAndroidActivity.instance().hide_fav_details();
								}
								if (forms.apps[5] != null && forms.apps[5].screens != null && forms.apps[5].screens.size() > 1 && forms.apps[5].screens.get(1) == forms.apps[app_pos].screens.get(leaf_screen_pos - 1)) {
									PhoneAndroidActivity.instance().hide_direntry_details();
								}
								if (forms.apps[6] != null && forms.apps[6].screens != null && forms.apps[6].screens.size() > 1 && forms.apps[6].screens.get(1) == forms.apps[app_pos].screens.get(leaf_screen_pos - 1)) {
									PhoneAndroidActivity.instance().hide_config_details();
								}
							}
							forms.apps[app_pos].screens.remove(leaf_screen_pos - 1);
						}
					}
				}
			}
		}
	}
	
	public void change_options(int new_options) {
		options = new_options;
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().update_config_screen(this);
		}
	}
	
	/**
	 * Stores the title as given. The shown title gets localized text 32 in parentheses when the
	 * active page is read-only, and is pushed to the details pane of whichever slot holds this
	 * screen: position 1 of slots 1, 3, 4, 5 and 6, or any position from 1 on in slot 2.
	 */
	public void change_title(String new_title) {
		this.title = new_title;
		if (PhoneAndroidActivity.instance() != null) {
			String screen_render_title = new_title;

			if (pages.size() > active_page && pages.get(active_page).readonly) {
				screen_render_title += " (" + PhoneAndroidService.instance().localized_texts.get(32) + ")"; 
			}
			if (forms.apps[1] != null && forms.apps[1].screens != null && forms.apps[1].screens.size() > 1 && forms.apps[1].screens.get(1) == this) {
				PhoneAndroidActivity.instance().show_fkey_details(screen_render_title);
			}
			if (forms.apps[2] != null && forms.apps[2].screens != null) {
				int screen_pos = forms.apps[2].screens.indexOf(this);
				if (screen_pos >= 1) {
					PhoneAndroidActivity.instance().update_phone_details(this);
				}
			}
			if (forms.apps[3] != null && forms.apps[3].screens != null && forms.apps[3].screens.size() > 1 && forms.apps[3].screens.get(1) == this) {
				PhoneAndroidActivity.instance().show_listentry_details(screen_render_title);
			}
			if (forms.apps[4] != null && forms.apps[4].screens != null && forms.apps[4].screens.size() > 1 && forms.apps[4].screens.get(1) == this) {
				PhoneAndroidActivity.instance().show_fav_details(screen_render_title);
			}
			if (forms.apps[5] != null && forms.apps[5].screens != null && forms.apps[5].screens.size() > 1 && forms.apps[5].screens.get(1) == this) {
				PhoneAndroidActivity.instance().show_direntry_details(screen_render_title);
			}
			if (forms.apps[6] != null && forms.apps[6].screens != null && forms.apps[6].screens.size() > 1 && forms.apps[6].screens.get(1) == this) {
				PhoneAndroidActivity.instance().show_config_details(screen_render_title);
			}
		}
	}
	
	/**
	 * Reapplies the title so the read-only suffix follows the active page, then refreshes the
	 * parent button.
	 */
	public void on_readonly() {
		change_title(title);
		if (subdir_parent != null && PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().update_config_button((FormsButton) subdir_parent);
		}
	}
	
	/**
	 * The title is set before the page's layout() so that the layout sees it.
	 */
	public void create_page(int new_id, int new_options, String new_title) {
		FormsPage page = new FormsPage(new_id, forms, new_options);
		pages.add(page);
		page.title = new_title;
		page.layout();
	}
	
	/**
	 * active_page and the view change only when an activity instance exists.
	 */
	public void activate_page(int page_id) {
		if (PhoneAndroidActivity.instance() != null) {
			FormsPage page = (FormsPage) forms.get_id_obj(page_id);
			active_page = pages.indexOf(page);
			PhoneAndroidActivity.instance().switch_page(this, active_page, true);
		}
	}
	
	public void destroy_page(int page_id) {
		if (PhoneAndroidActivity.instance() != null) {
			FormsPage page = (FormsPage) forms.get_id_obj(page_id);
			int page_pos = pages.indexOf(page);
			// active_page steps back when a page before it is destroyed, or when it is the last
			// position and not 0, so that it keeps pointing at a page that stays.
			if (page_pos < active_page || (active_page == (pages.size() - 1) && active_page != 0)) {
				// For pages [P0, P1, P2] with active_page 2, destroying P2 gives 1; with
				// active_page 1, destroying P0 gives 0. The switch happens before the page is
				// destroyed.
				active_page--;
				PhoneAndroidActivity.instance().switch_page(this, active_page, true);
			}
			Object[] event_data = new Object[2];
			int tmp_id = page.obj_id;
			page.page_destroy();
			event_data[0] = obj_id;
			event_data[1] = tmp_id;
			PhoneAndroidService.instance().enqueueEvent(14, event_data);
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().forms_queue_delete(page);
			}
		}
	}
	
	public void create_presence_control(int new_id, int new_values) {
		// Replaces any earlier presence control; it is laid out only by this screen's layout().
		presence_control = new FormsPresence(new_id, forms, new_values);
	}
}
