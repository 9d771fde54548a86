/*
 * Abstract base for every form control: subclasses supply xml_dump and layout, and may override
 * is_modified, which by default reports no change, and set_readonly, which by default does
 * nothing. Both shared helpers walk the same tree in forms, going through apps 0 to 6, each app's
 * screens, each screen's pages and each page's controls, and they skip any null level.
 */
package com.pridebex.phoneandroid;

public abstract class FormsControl extends FormsObject {
	public FormsScreen subdir_child;
	
	public FormsControl(int new_id, Forms new_forms) {
		super(new_id, new_forms);
	}
	
	/**
	 * Adds active="true" to base for each page whose active_control index falls inside its
	 * controls list and names this very control, compared by identity; if no page matches, no
	 * attribute is written.
	 */
	public void add_attrib_control(XmlIo xml_io, int base, StringBuilder tmp) {
		int i, j, k;
		for (i = 0; i<7; i++) {
			if (forms.apps[i] != null && forms.apps[i].screens != null) {
				for (j = 0; j<forms.apps[i].screens.size(); j++) {
					if (forms.apps[i].screens.get(j) != null && forms.apps[i].screens.get(j).pages != null) {
						for (k = 0; k<forms.apps[i].screens.get(j).pages.size(); k++) {
							if (forms.apps[i].screens.get(j).pages.get(k) != null && forms.apps[i].screens.get(j).pages.get(k).controls != null) {
								if (forms.apps[i].screens.get(j).pages.get(k).controls.size() > forms.apps[i].screens.get(j).pages.get(k).active_control) {
									if (forms.apps[i].screens.get(j).pages.get(k).controls.get(forms.apps[i].screens.get(j).pages.get(k).active_control) == this) {
										xml_io.add_attrib_bool(base, "active", true);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public abstract void xml_dump(XmlIo xml_io, int base, StringBuilder tmp);

	public abstract void layout();
	
	/**
	 * Removes this control from the controls list of every page in the tree; List.remove drops
	 * only the first matching entry of each list. A subclass that needs this control's index on a
	 * page must look it up before calling this.
	 */
	public void control_destroy() {
		int i, j, k;
		for (i = 0; i<7; i++) {
			if (forms.apps[i] != null && forms.apps[i].screens != null) {
				for (j = 0; j<forms.apps[i].screens.size(); j++) {
					if (forms.apps[i].screens.get(j) != null && forms.apps[i].screens.get(j).pages != null) {
						for (k = 0; k<forms.apps[i].screens.get(j).pages.size(); k++) {
							if (forms.apps[i].screens.get(j).pages.get(k) != null && forms.apps[i].screens.get(j).pages.get(k).controls != null) {
								forms.apps[i].screens.get(j).pages.get(k).controls.remove(this);
							}
						}
					}
				}
			}
		}
	}
	
	public boolean is_modified() {
		return false;
	}
	
	public void set_readonly(boolean new_readonly) {
	}
}
