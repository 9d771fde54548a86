/*
 * Models one page of form controls and keeps the activity's views and the shared Forms screen
 * lists in step with it. Pages whose options equal 5 go to the activity's config-page views. Other
 * pages are mirrored into fav-page and dir-domain views when they appear in the first screen of
 * app slot 4 or 5. Several methods scan all seven app slots of forms.apps, checking each screen's
 * page list and active_page, to find where the page is shown. The create_ methods add controls to
 * the controls list before laying them out, and destroy_controls removes them starting from the
 * last.
 */
package com.pridebex.phoneandroid;

import java.util.ArrayList;
import java.util.List;

public class FormsPage extends FormsObject
{
	/**
	 * Page kind. The value 5 selects config-page handling; xml_dump writes it only when it is
	 * nonzero.
	 */
	public int options;
	public String title;
	public boolean readonly;
	public List<FormsControl> controls;
	/**
	 * Last text passed to show_message_text. Only config pages pass it on to the activity.
	 */
	public String message_text;
	public String myid;
	/**
	 * Index in controls of the last control passed to activate_control, or -1 when that object is
	 * not in this page's list.
	 */
	public int active_control;

	public FormsPage ( int new_id , Forms forms , int options )
	{
		super ( new_id , forms );
		this.options = options;
		controls = new ArrayList<FormsControl> ();
	}

	public void xml_dump ( XmlIo xml_io , int base , StringBuilder tmp )
	{
		// Adds a page tag under base with only its non-default attributes, then one child per
		// control in list order.
		int b = xml_io.add_tag ( base , "page" );
		if ( options != 0 ) xml_io.add_attrib_int ( b , "options" , options , tmp );
		if ( title != null ) xml_io.add_attrib_string ( b , "title" , title , tmp );
		if ( readonly ) xml_io.add_attrib_bool ( b , "readonly" , true );
		// Marks the page active when a screen in any of the seven slots has it at its active_page
		// position.
		for ( int app_id = 0; app_id < 7; app_id++ ) {
			if ( forms.apps [ app_id ] != null && forms.apps [ app_id ].screens != null ) {
				for ( int screen_pos = 0; screen_pos < forms.apps [ app_id ].screens.size () ; screen_pos++ ) {
					// The size test runs before get. For example, a screen with 3 pages and
					// active_page 3 is skipped, so get is never called past the end.
					if ( forms.apps [ app_id ].screens.get ( screen_pos ) != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages.size () > forms.apps [ app_id ].screens.get ( screen_pos ).active_page && forms.apps [ app_id ].screens.get ( screen_pos ).pages.get ( forms.apps [ app_id ].screens.get ( screen_pos ).active_page ) == this ) {
						xml_io.add_attrib_bool ( b , "active" , true );
					}
				}
			}
		}
		for ( int i = 0; i < controls.size (); i++ ) controls.get ( i ).xml_dump ( xml_io , b , tmp  );
	}

	/**
	 * Publishes the page to the activity when one exists, then lays out every control even when
	 * there is no activity.
	 */
	public void layout ()
	{
		if ( PhoneAndroidActivity.instance () != null ) {
			switch ( options ) {
			case 5: { // config page
				PhoneAndroidActivity.instance ().add_config_page ( this );
				PhoneAndroidActivity.instance ().update_config_page ( this );
				break;
			}
			default: {
				// Only the first screen of slot 4 counts, and the page's position in it is the fav
				// index. add_fav_page runs before update_fav_page, and the update is skipped while
				// title is null.
				if ( forms.apps [ 4 ] != null && forms.apps [ 4 ].screens != null ) {
					if ( forms.apps [ 4 ].screens.size () > 0 && forms.apps [ 4 ].screens.get ( 0 ).pages != null ) {
						int i = forms.apps [ 4 ].screens.get ( 0 ).pages.indexOf ( this );
						if ( i >= 0 ) {
							PhoneAndroidActivity.instance ().add_fav_page ();
							if ( title != null ) PhoneAndroidActivity.instance ().update_fav_page ( i , this );
						}
						
					}
				}
				if ( forms.apps [ 5 ] != null && forms.apps [ 5 ].screens != null ) {
					if ( forms.apps [ 5 ].screens.size () > 0 && forms.apps [ 5 ].screens.get ( 0 ).pages != null ) {
						int i = forms.apps [ 5 ].screens.get ( 0 ).pages.indexOf ( this );
						// Only the first four pages of slot 5's first screen map to dir-domain
						// entries, and only once dir_domain_data exists. The title is passed as
						// both text arguments.
						if ( ( i >= 0 ) && ( i < 4 ) ) {
							if ( PhoneAndroidActivity.instance ().dir_domain_data != null ) {
								PhoneAndroidActivity.instance ().update_dir_domain ( i , title , title );
							}
						}
					}
				}
				break;
			}
			}
		}
		for ( int i = 0; i < controls.size () ; i++ ) controls.get ( i ).layout ();
	}

	/**
	 * Controls are destroyed first. The fav index is looked up before the page leaves the screen
	 * lists, so it still matches the activity's entry.
	 */
	public void page_destroy ()
	{
		destroy_controls ();
		if ( PhoneAndroidActivity.instance () != null ) {
			switch ( options ) {
			case 5: { // config page
				PhoneAndroidActivity.instance ().remove_config_page ( this );
				break;
			}
			default: {
				if ( forms.apps [ 4 ] != null && forms.apps [ 4 ].screens != null ) {
					if ( forms.apps [ 4 ].screens.size () > 0 && forms.apps [ 4 ].screens.get ( 0 ).pages != null ) {
						int i = forms.apps [ 4 ].screens.get ( 0 ).pages.indexOf ( this );
						if ( i >= 0 ) PhoneAndroidActivity.instance ().remove_fav_page ( i );
					}

				}
				break;
			}
			}
		}
		for ( int app_id = 0; app_id < 7; app_id++ ) {
			if ( forms.apps [ app_id ] != null && forms.apps [ app_id ].screens != null ) {
				for ( int screen_pos = 0; screen_pos < forms.apps [ app_id ].screens.size () ; screen_pos++ ) {
					if ( forms.apps [ app_id ].screens.get ( screen_pos ) != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages != null ) {
						// List.remove(Object) drops only the first occurrence in each list.
						forms.apps [ app_id ].screens.get ( screen_pos ).pages.remove ( this );
					}
				}
			}
		}
	}

	/**
	 * Returns true when any non-null control reports a change, and false for an empty or null
	 * list.
	 */
	public boolean is_modified ()
	{
		if ( controls != null ) {
			for ( int i = 0; i < controls.size (); i++ ) {
				if ( controls.get ( i ) != null && controls.get ( i ).is_modified () ) return true;
			}
		}
		return false;
	}

	/**
	 * Makes this page the active one on every screen that lists it, then queues event 3 with the
	 * page id and waits on the activity's forms queue. Unlike most methods here, it does not check
	 * the activity for null.
	 */
	public void event_page_activate ()
	{
		for ( int app_id = 0; app_id < 7; app_id++ ) {
			if ( forms.apps [ app_id ] != null && forms.apps [ app_id ].screens != null ) {
				for ( int screen_pos = 0; screen_pos < forms.apps [ app_id ].screens.size () ; screen_pos++ ) {
					if ( forms.apps [ app_id ].screens.get ( screen_pos ) != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages != null ) {
						int i = forms.apps [ app_id ].screens.get ( screen_pos ).pages.indexOf ( this );
						if ( i >= 0 ) {
							forms.apps [ app_id ].screens.get ( screen_pos ).active_page = i;
						}
					}
				}
			}
		}
		Object [] args = { obj_id };
		PhoneAndroidService.instance ().enqueueEvent ( 3 , args );
		PhoneAndroidActivity.instance ().forms_queue_wait ();
	}

	/**
	 * Defers to the first screen, in slot then screen order, whose list contains this page.
	 * Returns true when no screen holds it.
	 */
	public boolean event_page_exit ( int action )
	{
		for ( int app_id = 0; app_id < 7; app_id++ ) {
			if ( forms.apps [ app_id ] != null && forms.apps [ app_id ].screens != null ) {
				for ( int screen_pos = 0; screen_pos < forms.apps [ app_id ].screens.size () ; screen_pos++ ) {
					if ( forms.apps [ app_id ].screens.get ( screen_pos ) != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages.contains ( this ) ) {
						return forms.apps [ app_id ].screens.get ( screen_pos ).event_screen_exit ( action );
					}
				}
			}
		}
		return true;
	}

	/**
	 * The flag is always stored, but the views are refreshed and the controls updated only while
	 * an activity exists.
	 */
	public void set_readonly ( boolean on )
	{
		readonly = on;
		if ( PhoneAndroidActivity.instance () != null ) {
			switch ( options ) {
			case 5: { // config page
				PhoneAndroidActivity.instance ().update_config_page ( this );
				break;
			}
			}
			for ( int app_id = 0; app_id < 7; app_id++ ) {
				if ( forms.apps [ app_id ] != null && forms.apps [ app_id ].screens != null ) {
					for ( int screen_pos = 0; screen_pos < forms.apps [ app_id ].screens.size () ; screen_pos++ ) {
						// Screens currently showing this page refresh through on_readonly.
						if ( forms.apps [ app_id ].screens.get ( screen_pos ) != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages != null && forms.apps [ app_id ].screens.get ( screen_pos ).pages.size () > forms.apps [ app_id ].screens.get ( screen_pos ).active_page && forms.apps [ app_id ].screens.get ( screen_pos ).pages.get ( forms.apps [ app_id ].screens.get ( screen_pos ).active_page ) == this ) {
							forms.apps [ app_id ].screens.get ( screen_pos ).on_readonly ();
						}
					}
				}
			}
			for ( int i = 0; i < controls.size (); i++ ) controls.get ( i ).set_readonly ( on );
		}
	}

	/**
	 * Uses the same routing as layout, except that a listed fav page is updated without
	 * add_fav_page and even when the new title is null.
	 */
	public void change_title ( String title )
	{
		this.title = title;
		if ( PhoneAndroidActivity.instance () != null ) {
			switch ( options ) {
			case 5: { // config page
				PhoneAndroidActivity.instance ().update_config_page ( this );
				break;
			}
			default: {
				if ( forms.apps [ 4 ] != null && forms.apps [ 4 ].screens != null ) {
					if ( forms.apps [ 4 ].screens.size () > 0 && forms.apps [ 4 ].screens.get ( 0 ).pages != null ) {
						int i = forms.apps [ 4 ].screens.get ( 0 ).pages.indexOf ( this );
						if ( i >= 0 ) PhoneAndroidActivity.instance ().update_fav_page ( i , this );
					}

				}
				if ( forms.apps [ 5 ] != null && forms.apps [ 5 ].screens != null ) {
					if ( forms.apps [ 5 ].screens.size () > 0 && forms.apps [ 5 ].screens.get ( 0 ).pages != null ) {
						int i = forms.apps [ 5 ].screens.get ( 0 ).pages.indexOf ( this );
						if ( ( i >= 0 ) && ( i < 4 ) ) {
							if ( PhoneAndroidActivity.instance ().dir_domain_data != null ) {
								PhoneAndroidActivity.instance ().update_dir_domain ( i , title , title );
							}
						}
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Only config pages display the message; for other pages it is just stored.
	 */
	public void show_message_text ( String message_text )
	{
		this.message_text = message_text;
		if ( PhoneAndroidActivity.instance () != null ) {
			switch ( options ) {
			case 5: { // config page
				PhoneAndroidActivity.instance ().update_config_page_message_text ( this , message_text );
				break;
			}
			}
		}
	}

	public void create_call ( int new_id , int options )
	{
		FormsCall control = new FormsCall ( new_id , forms , options );
		controls.add ( control );
		control.layout ();
	}

	public void create_fkey ( int new_id , int options , int fkey_id )
	{
		FormsFKey control = new FormsFKey ( new_id , forms , options , fkey_id );
		controls.add ( control );
		control.layout ();
	}

	public void create_button ( int new_id , int options , String title )
	{
		FormsButton control = new FormsButton ( new_id , forms , options );
		controls.add ( control );
		// The title is set before layout, so the first layout already sees it.
		control.title = title;
		control.layout ();
	}

	public void create_input ( int new_id , int options , String title , String value )
	{
		FormsInput control = new FormsInput ( new_id , forms , options );
		controls.add ( control );
		control.title = title;
		control.value = value;
		// init_value keeps the starting value next to value.
		control.init_value = value;
		control.layout ();
	}

	public void create_switch ( int new_id , int options , String title , int num_values )
	{
		FormsSwitch control = new FormsSwitch ( new_id , forms , options , title , num_values );
		controls.add ( control );
		// A switch with zero values is laid out at once; otherwise no layout happens here.
		if ( num_values == 0 ) control.layout ();
	}

	/**
	 * Looks the object up by id in forms and casts it, so the id must name a FormsControl. It
	 * tears the control down, queues event 15 with the page and control ids, then has the activity
	 * delete it from its forms queue.
	 */
	public void destroy_control ( int destroy_id )
	{
		FormsControl control = ( FormsControl ) forms.get_id_obj ( destroy_id );
		control.control_destroy ();
		Object [] args = { obj_id , destroy_id };
		PhoneAndroidService.instance ().enqueueEvent ( 15 , args );
		if ( PhoneAndroidActivity.instance () != null ) PhoneAndroidActivity.instance ().forms_queue_delete ( control );
	}

	public void destroy_controls ()
	{
		while ( controls.size () != 0 ) destroy_control ( controls.get ( controls.size () - 1 ).obj_id );
	}

	public void activate_control ( int activate_id )
	{
		// With no activity, active_control is left unchanged too.
		if ( PhoneAndroidActivity.instance () != null ) {
			FormsControl control = ( FormsControl ) forms.get_id_obj ( activate_id );
			active_control = controls.indexOf ( control );
			PhoneAndroidActivity.instance ().activate_control ( control );
			
		}
	}
}
