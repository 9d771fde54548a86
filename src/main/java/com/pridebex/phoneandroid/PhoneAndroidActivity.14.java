package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

// implements FilterQueryProvider

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider
{
	public static int fkey_fav_button_width;


	/**
	 * Queue item that carries a forms object and view into the code it runs later. The base run()
	 * does nothing, so each dispatch overrides run() in an anonymous subclass.
	 */
	private class FormsQueueElement implements Runnable
	{
		FormsObject forms_object;
		View view;
		FormsQueueElement (FormsObject forms_object, View view)
		{
			this.forms_object = forms_object;
			this.view = view;
		}
		public void run ()
		{
		}
	}

	private static int[] forms_symbol_icons;
	private static int[] dir_domain_icons;
	public int heading_text_color;
	public int heading_text_size;
	public int config_text_color;
	public int config_text_dimmed_color;
	public int config_text_size;
	public int config_text_margin;
	public int config_height;
	public DirDomainData[] dir_domain_data;
	public List<DirEntryData> direntry_data_list;
	DirEntryArrayAdapter direntry_array_adapter;
	public List<ListEntryData> listentry_data_list;
	ListEntryArrayAdapter listentry_array_adapter;
	List<FavPage> fav_page_list;
	public TextAppearanceSpan fav_subtitle_font;
    private static int[] list_filter_resource_id_table;
    View dir_contacts_header;
    private SimpleCursorAdapter dir_contacts_adapter;
    static PhoneAndroidActivity instance;
    private boolean initially_layouting;
    private int listFilter;
    private int dirDomainPage;
    private boolean dirRebuildList;

    /**
     * Activates list filter tab new_list_filter (0..3) and rebuilds the entry list from that
     * filter's page. no_event rebuilds the list without sending the page-activate event.
     */
    public void switch_list_filter (int new_list_filter, boolean no_event)
	{
		int i;
		if (new_list_filter != listFilter) {
			for (i = 0; i < 4; i++) {
				// XOR is true only for the tab gaining and the tab losing the active state, so the
				// other tabs keep their background.
				if ((i == new_list_filter) ^ (i == listFilter)) {
					((ImageButton) findViewById(list_filter_resource_id_table[i])).setBackgroundResource(i == new_list_filter ? R.drawable.bar_tab_active_bg_selector : R.drawable.bar_tab_bg_selector);
				}
			}
			listFilter = new_list_filter;
			// One empty placeholder per page control; update_listentry fills them in later. If the
			// page or its controls are missing, the list stays empty and is still redrawn below.
			listentry_data_list.clear();
			FormsPage list_page = get_forms_page (3, 0, new_list_filter);
			if ((list_page != null) && (list_page.controls != null)) {
		        for (i = 0; i < list_page.controls.size(); i++) {
					listentry_data_list.add (new ListEntryData ());
		        }
	            if (! no_event) {
	            	forms_queue_dispatch (new FormsQueueElement (list_page, null) {
	            		public void run () {
	            			FormsPage list_page;
	            			list_page = (FormsPage) forms_object;
	            			list_page.event_page_activate ();
	            			forms_queue_wait ();
	            		}
	         	 	});
	            }
			}
			listentry_array_adapter.notifyDataSetChanged ();
		}
	}

	/**
	 * Redraws only when the symbol, timestamp or visited flag differ. A null button timestamp
	 * alone never counts as a change, but it is still copied when another field differs.
	 */
	public void update_listentry (int position, FormsButton forms_button)
	{
		ListEntryData listentry_data = listentry_data_list.get (position);
		if ((forms_button.symbol != listentry_data.call_direction)
				|| ((forms_button.timestamp != null) && ! forms_button.timestamp.equals (listentry_data.timestamp))
				|| (forms_button.visited != listentry_data.visited)) {
			listentry_data.call_direction = forms_button.symbol;
			listentry_data.timestamp = forms_button.timestamp;
			listentry_data.visited = forms_button.visited;
			listentry_array_adapter.notifyDataSetChanged ();
		}
	}

	public void add_listentry ()
	{
		ListEntryData listentry_data = new ListEntryData ();
		listentry_data_list.add (listentry_data);
		listentry_array_adapter.notifyDataSetChanged ();
	}

	public void remove_listentry (int position)
	{
		listentry_data_list.remove (position);
		listentry_array_adapter.notifyDataSetChanged ();
	}

	public void show_listentry_details (String title)
	{
		((TextView) findViewById (R.id.button_listentry_back)).setText (title);
		findViewById (R.id.tab_list_filter).setVisibility (View.INVISIBLE);
		findViewById (R.id.list_list_entries).setVisibility (View.INVISIBLE);
		findViewById (R.id.headline_listentry).setVisibility (View.VISIBLE);
		findViewById (R.id.view_listentry_details).setVisibility (View.VISIBLE);
	}

	public void hide_listentry_details ()
	{
		findViewById (R.id.headline_listentry).setVisibility (View.INVISIBLE);
		findViewById (R.id.view_listentry_details).setVisibility (View.INVISIBLE);
		findViewById (R.id.tab_list_filter).setVisibility (View.VISIBLE);
		findViewById (R.id.list_list_entries).setVisibility (View.VISIBLE);
	}

	public boolean do_list_back (int action, boolean leaf)
	{
		FormsScreen forms_screen;
		
		forms_screen = get_forms_screen (3, 1);
		if (forms_screen != null) {
			if (leaf) forms_screen.event_screen_exit_leaf (action); else forms_screen.event_screen_exit (action);
			return (true);
		}
		else {
			return (false);
		}
	}

	public void add_fav_page ()
	{
		int page_pos;
		FavPage fav_page;
		LinearLayout ll;
		LinearLayout.LayoutParams t_lp, ll_page_lp, ll_col_lp;

		if (PhoneAndroidService.isReady () && (PhoneAndroidService.instance ().forms != null) && (PhoneAndroidService.instance ().forms.active_app == 1)) {
			// Switches to app 1 before the page is built, but only when app 1 is already the
			// active forms app.
			switch_app (1, true, false);   
		}
		// Index the new page will have, taken before it is added to fav_page_list.
		page_pos = fav_page_list.size ();
		fav_page = new FavPage();
		fav_page.data = new ArrayList<FavData> ();
		
		ll = (LinearLayout) findViewById (R.id.list_fav_entries);
		fav_page_list.add (fav_page);
		
		fav_page.heading = new Button (this);
		t_lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		t_lp.setMargins (config_text_margin, 0, 0, 0);
		fav_page.heading.setMinimumHeight (config_height);
		fav_page.heading.setLayoutParams (t_lp);
		fav_page.heading.setTextSize (TypedValue.COMPLEX_UNIT_PX, heading_text_size);
		fav_page.heading.setTextColor (heading_text_color);
		fav_page.heading.setTransformationMethod (new SingleLineTransformationMethod ());	
		fav_page.heading.setLines (1);
		fav_page.heading.setEllipsize (TextUtils.TruncateAt.END);
		fav_page.heading.setGravity (Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Only the first page gets a default heading text; later pages get theirs from
		// update_fav_page.
		if (page_pos == 0) {
			fav_page.heading.setText (PhoneAndroidService.instance ().localized_texts.get (20));
		}
		fav_page.heading.setVisibility ((page_pos == 0) ? View.VISIBLE : View.GONE);
		fav_page.heading.setBackgroundResource (R.drawable.config_heading_bg_selector);
		// This replaces the gravity set above, so the heading text sits at the bottom left.
		fav_page.heading.setGravity (Gravity.LEFT | Gravity.BOTTOM);
		fav_page.heading.setOnClickListener (fav_list_menu_click_listener);
		ll.addView (fav_page.heading, t_lp);
		
		// Row of two equal-weight vertical columns. add_fav and remove_fav rely on child 0 and
		// child 1 of this row being these columns.
		fav_page.list = new LinearLayout (this);
		ll_page_lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		fav_page.list.setOrientation (LinearLayout.HORIZONTAL);
		fav_page.list.setBaselineAligned (false);
		fav_page.list.setLayoutParams (ll_page_lp);
		ll.addView (fav_page.list, ll_page_lp);
		
		LinearLayout ll_col0 = new LinearLayout (this);
		ll_col_lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		ll_col0.setOrientation (LinearLayout.VERTICAL);
		ll_col0.setBaselineAligned (false);
		ll_col0.setLayoutParams (ll_col_lp);
		fav_page.list.addView (ll_col0, ll_col_lp);
		
		LinearLayout ll_col1 = new LinearLayout (this);
		ll_col_lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		ll_col1.setOrientation (LinearLayout.VERTICAL);
		ll_col1.setBaselineAligned (false);
		ll_col1.setLayoutParams (ll_col_lp);
		fav_page.list.addView (ll_col1, ll_col_lp);
	}

	/**
	 * Removing the page shifts every later page index down by one.
	 */
	public void remove_fav_page (int page_pos)
	{
		FavPage fav_page;
		LinearLayout ll;
		fav_page = fav_page_list.get (page_pos);
		ll = (LinearLayout) findViewById (R.id.list_fav_entries);
		fav_page_list.remove (fav_page);
		fav_page.list.removeAllViews ();
		ll.removeView (fav_page.list);
		ll.removeView (fav_page.heading);
	}

	public void update_fav_page (int page_pos, FormsPage forms_page)
	{
		FavPage fav_page;
		fav_page = fav_page_list.get (page_pos);
		// A null, empty or "." title falls back to the default heading text.
		fav_page.heading.setText ((forms_page.title != null) && ! forms_page.title.equals ("") && ! forms_page.title.equals (".") ? forms_page.title : PhoneAndroidService.instance ().localized_texts.get (20));
		// Page 0 always shows its heading. A later page shows it only for a non-empty title that
		// differs from the previous page's title, so consecutive pages with one title share a
		// heading. For page_pos > 0, page page_pos - 1 must exist.
		fav_page.heading.setVisibility (((page_pos == 0) || ((forms_page.title != null) && ! forms_page.title.equals ("") && ! forms_page.title.equals (get_forms_page (4, 0, page_pos - 1).title))) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Appends a favorite button to page page_pos, which must already exist through add_fav_page.
	 */
	public void add_fav (int page_pos)
	{
		FavData data;
		int fav_id;
		LinearLayout.LayoutParams b_lp;
		LinearLayout ll;

		fav_id = fav_page_list.get (page_pos).data.size ();
		data = new FavData ();
		// Even ids go in the left column, odd in the right; fav_id 5 lands in column 1.
		ll = (LinearLayout) fav_page_list.get (page_pos).list.getChildAt (fav_id & 1);
		fav_page_list.get (page_pos).data.add (data);
		data.background_resource = R.drawable.fav_inactive_right_bg_selector;
		data.icon = forms_symbol_icons[0];
		data.button = new Button (this);
		// Height is 72dp converted to pixels, e.g. 144px at density 2.0.
		b_lp = new LinearLayout.LayoutParams (fkey_fav_button_width, (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 72, getApplicationContext ().getResources ().getDisplayMetrics ()), 0.0f);
		data.button.setLayoutParams (b_lp);
		data.button.setTag (data);
		data.button.setBackgroundResource (data.background_resource);
		data.button.setTextSize (TypedValue.COMPLEX_UNIT_PX, config_text_size);
		data.button.setTextColor (config_text_color);
		data.button.setLines (2);
		data.button.setEllipsize (TextUtils.TruncateAt.END);
		data.button.setGravity (Gravity.LEFT | Gravity.CENTER_VERTICAL);
		data.button.setCompoundDrawablesWithIntrinsicBounds (data.icon, 0, 0, 0);
		data.button.setCompoundDrawablePadding (config_text_margin);
		data.button.setOnTouchListener (fav_touch_listener);
		ll.addView (data.button, b_lp);
	}

	public void remove_fav (int page_pos, int fav_id)
	{
		FavData data;
		LinearLayout ll;

		data = (FavData) fav_page_list.get (page_pos).data.get (fav_id);
		// Uses the same parity rule as add_fav to find the column holding the button.
		ll = (LinearLayout) fav_page_list.get (page_pos).list.getChildAt (fav_id & 1);
		fav_page_list.get (page_pos).data.remove (data);
		ll.removeView (data.button);
	}

	public void update_fav (int page_pos, int fav_id, FormsButton forms_fav)
	{
		FavData data;
		int background_resource, icon;
		
		data = fav_page_list.get (page_pos).data.get (fav_id);
		// A favorite with a title gets the active background; without one it goes back to the
		// inactive look.
		if (forms_fav.title != null) {
			background_resource = R.drawable.fav_bg_selector;
		}
		else {
			background_resource =  R.drawable.fav_inactive_right_bg_selector;
		}
		if (background_resource != data.background_resource) {
			data.background_resource = background_resource;
			data.button.setBackgroundResource (background_resource);
		}

		// Opacity below 66 draws the text in the dimmed color.
		data.button.setTextColor ((forms_fav.opacity < 66) ? config_text_dimmed_color : config_text_color);
		if ((forms_fav.subtitle != null) && (forms_fav.subtitle.length () != 0)) {
			SpannableString fav_text = new SpannableString (forms_fav.title + "\n" + forms_fav.subtitle);
			// The subtitle font covers only the text after the newline. Title "Anna" with subtitle
			// "Desk" gives "Anna\nDesk" and a span from 5 to 9.
			fav_text.setSpan (fav_subtitle_font, forms_fav.title.length () + 1, forms_fav.title.length () + 1 + forms_fav.subtitle.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			data.button.setText (fav_text);
		}
		else {
			data.button.setText (forms_fav.title);
		}
		// symbol must be a valid index into forms_symbol_icons.
		icon = forms_symbol_icons[forms_fav.symbol];
		if (icon != data.icon) {
			data.icon = icon;
			data.button.setCompoundDrawablesWithIntrinsicBounds (icon, 0, 0, 0);
		}
	}

	public void show_fav_details (String title)
	{
		((TextView) findViewById (R.id.button_fav_back)).setText (title);
		findViewById (R.id.list_home).setVisibility (View.INVISIBLE);
		findViewById (R.id.headline_fav).setVisibility (View.VISIBLE);
		findViewById (R.id.view_fav_details).setVisibility (View.VISIBLE);
	}

	public void hide_fav_details ()
	{
		findViewById (R.id.headline_fav).setVisibility (View.INVISIBLE);
		findViewById (R.id.view_fav_details).setVisibility (View.INVISIBLE);
		findViewById (R.id.list_home).setVisibility (View.VISIBLE);
	}

	public boolean do_fav_back (int action, boolean leaf)
	{
		FormsScreen forms_screen;
		
		forms_screen = get_forms_screen (4, 1);
		if (forms_screen != null) {
			if (leaf) forms_screen.event_screen_exit_leaf (action); else forms_screen.event_screen_exit (action);
			return (true);
		}
		else {
			return (false);
		}
	}

	public void update_dir_search_string (FormsInput forms_input, String value)
	{
		EditText e;
		DirSearchTextWatcher tw;
		
		e = (EditText) findViewById (R.id.edit_dir_search);
		tw = (DirSearchTextWatcher) e.getTag ();
		// The search field's watcher is pointed at the new input control before setText, so any
		// change events it raises reach that control.
		tw.forms_input = forms_input;
		// A null value keeps the current text; otherwise the cursor is moved to the end.
		if (value != null) {
			e.setText (value, TextView.BufferType.EDITABLE);
			if (e.getText ().length () != 0) e.setSelection (e.getText ().length ());
		}
	}

	private void on_dir_digit_clicked (char digit)
	{
		EditText e;
		int pos;

		e = (EditText) findViewById (R.id.edit_dir_search);
		if (e != null) {
			pos = e.getSelectionStart ();
			// A selection start of -1 means no cursor, so the digit is appended.
			if (pos == -1) pos = e.length ();
			if (pos >= 0) e.getEditableText ().insert (pos, String.valueOf (digit));
		}
	}

	public void update_dir_domain (int position, String label, String hint)
	{
		DirDomainArrayAdapter adapter;
		DirDomainData data;
		
		data = dir_domain_data[position];
		// The label is set only once the domain row view exists, but the hint is stored either
		// way.
		if (data.view != null) data.label.setText (label);
		data.hint = hint;
		adapter = (DirDomainArrayAdapter) findViewById (R.id.spinner_dir_domain).getTag ();
		if (position == adapter.selection) {
			((EditText) findViewById (R.id.edit_dir_search)).setHint (hint);
		}
	}

	public void switch_dir_domain_page (int page_pos, boolean no_event)
	{
		DirDomainArrayAdapter adapter;
		FormsInput forms_input;
		FormsPage forms_page;
		TextView e;
		config_view_info view_info;
		LinearLayout ll;
		int ctrl_index;

		// initDirDomain is cleared only for switches made after the initial layout.
		if (! initially_layouting) {
			PhoneAndroidService.instance ().initDirDomain = false;
		}
		
		adapter = (DirDomainArrayAdapter) findViewById (R.id.spinner_dir_domain).getTag ();
		// Page 4 is the directory add page, not a search domain.
		if (page_pos == 4) {
			// directory add page
			findViewById (R.id.input_dir_search).setVisibility (View.INVISIBLE);
			findViewById (R.id.list_dir_entries).setVisibility (View.INVISIBLE);
			findViewById (R.id.list_dir_contacts).setVisibility (View.INVISIBLE);
			findViewById (R.id.headline_diradd).setVisibility (View.VISIBLE);
			findViewById (R.id.view_diradd_details).setVisibility (View.VISIBLE);
			// Leaving a search page clears its results and sends "" to that page's input control,
			// control 0.
			if (dirDomainPage != 4) {
				direntry_data_list.clear ();
				direntry_array_adapter.notifyDataSetChanged ();
				if (PhoneAndroidService.isReady ()) {
					// notify dir input control of changed page and cleared dir list
					forms_input = (FormsInput) get_forms_control (5, 0, dirDomainPage, 0);
					if (forms_input != null) {
						forms_input.event_input_changed ("");
					}
				}
			}
			dirDomainPage = page_pos;
            forms_page = get_forms_page (5, 0, dirDomainPage);
            if ((forms_page != null) && (forms_page.controls != null)) {
            	// find first editable input control
            	for (ctrl_index = 0; (ctrl_index < forms_page.controls.size ())
            		&&	(! FormsInput.class.isAssignableFrom (forms_page.controls.get (ctrl_index).getClass ()) ||
            			(((FormsInput) forms_page.controls.get (ctrl_index)).options == 13) ||
            			(((FormsInput) forms_page.controls.get (ctrl_index)).options == 1) ||
            			(((FormsInput) forms_page.controls.get (ctrl_index)).options == 12)); ctrl_index++) ;
            	if (ctrl_index < forms_page.controls.size ()) {
	        		view_info = find_config_view (forms_page.controls.get (ctrl_index));
	        		if (view_info != null) {
	        			// Row of the control in its parent. With position 10, ctrl_pos 2 and
	        			// ctrl_index 3 it is row 11. Child 1 of that row is the text field.
	        			ll = (LinearLayout) view_info.parent.getChildAt (view_info.position + ctrl_index - view_info.ctrl_pos);
	        			e = (TextView) ll.getChildAt (1);
	        			app_show_soft_input (5, e);
	        		}
            	}
            }
		    if (! no_event) {
		    	if ((forms_page != null) && (forms_page.controls != null)) {
		    		forms_queue_dispatch (new FormsQueueElement (forms_page, null) {
		    			public void run () {
			    			FormsPage forms_page;
			    			forms_page = (FormsPage) forms_object;
			    			forms_page.event_page_activate ();
	            			forms_queue_wait ();
	        	 		}
		    		});
		    	}
		    }
		}
		else {
			// In contacts mode the details views stay open if visible; search and list are shown
			// only when neither is.
			if (PhoneAndroidService.instance ().dirDomain == 4) {
				// contacts search mode
				if ((findViewById (R.id.headline_dircontact).getVisibility () != View.VISIBLE) && (findViewById (R.id.view_direntry_details).getVisibility () != View.VISIBLE)) {
					findViewById (R.id.headline_diradd).setVisibility (View.INVISIBLE);	
					findViewById (R.id.view_diradd_details).setVisibility (View.INVISIBLE);
					findViewById (R.id.list_dir_entries).setVisibility (View.INVISIBLE);
					findViewById (R.id.input_dir_search).setVisibility (View.VISIBLE);
					findViewById (R.id.list_dir_contacts).setVisibility (View.VISIBLE);
					if (PhoneAndroidService.isReady () && PhoneAndroidService.instance ().dirDialMode && ! PhoneAndroidService.instance ().dirDialModeSoftKeyboard) {
						update_dir_screen ();
					}
					else {
						app_show_soft_input (5, findViewById (R.id.edit_dir_search));
					}
				}
				// Leaving the add page through contacts forces the next domain page switch to
				// rebuild its list, even if page_pos is unchanged.
				if (dirDomainPage == 4) {
					dirRebuildList = true;
					dirDomainPage = page_pos;
				}				
				if (PhoneAndroidService.isReady ()) {
					((TextView) dir_contacts_header.findViewById (R.id.row_dircontact_name)).setText (PhoneAndroidService.instance ().dirSearchText.toString ());
					((ImageButton) dir_contacts_header.findViewById (R.id.row_dircontact_hookoff)).setVisibility (PhoneAndroidService.instance ().dirSearchText.length () == 0 ? View.GONE : View.VISIBLE);
					dir_contacts_adapter.runQueryOnBackgroundThread (PhoneAndroidService.instance ().dirSearchText);
					dir_contacts_adapter.getFilter ().filter (PhoneAndroidService.instance ().dirSearchText.toString ());
				}
				// Contacts use selection 4 for icon and hint.
				adapter.selection = 4;
			}
			else {
				if ((findViewById (R.id.headline_dircontact).getVisibility () != View.VISIBLE) && (findViewById (R.id.view_direntry_details).getVisibility () != View.VISIBLE)) {
					findViewById (R.id.headline_diradd).setVisibility (View.INVISIBLE);	
					findViewById (R.id.view_diradd_details).setVisibility (View.INVISIBLE);
					findViewById (R.id.list_dir_contacts).setVisibility (View.INVISIBLE);
					findViewById (R.id.input_dir_search).setVisibility (View.VISIBLE);
					findViewById (R.id.list_dir_entries).setVisibility (View.VISIBLE);
					if (PhoneAndroidService.isReady () && PhoneAndroidService.instance ().dirDialMode && ! PhoneAndroidService.instance ().dirDialModeSoftKeyboard) {
						update_dir_screen ();
					}
					else {
						app_show_soft_input (5, findViewById (R.id.edit_dir_search));
					}
				}
				// Rebuilds only on a page change or a pending rebuild, so returning to the same
				// page keeps its entries.
				if ((page_pos != dirDomainPage) || dirRebuildList) {
					dirRebuildList = false;
					dirDomainPage = page_pos;
					direntry_data_list.clear ();
					forms_page = get_forms_page (5, 0, dirDomainPage);
					if ((forms_page != null) && (forms_page.controls != null)) {
				        // Starts at 1 because control 0 is the search input; 6 controls give 5
				        // entries.
				        for (ctrl_index = 1; ctrl_index < forms_page.controls.size (); ctrl_index++) {
				        	direntry_data_list.add (new DirEntryData ());
				        }
			            if (! no_event) {
			            	forms_queue_dispatch (new FormsQueueElement (forms_page, null) {
			            		public void run () {
			            			FormsPage forms_page;
			            			forms_page = (FormsPage) forms_object;
			            			forms_page.event_page_activate ();
			            			forms_queue_wait ();
			            		}
			         	 	});
			            }
					}				
					direntry_array_adapter.notifyDataSetChanged ();
				}
				if (PhoneAndroidService.isReady ()) {
					// pass the current search text to the dir input control
					forms_input = (FormsInput) get_forms_control (5, 0, dirDomainPage, 0);
					if (forms_input != null) {	
						forms_input.event_input_changed (PhoneAndroidService.instance ().dirSearchText.toString ());
					}
				}
				adapter.selection = page_pos;
			}
		}
		// In the add-page case selection is left unchanged, so the icon and hint stay those of the
		// last domain.
		adapter.parent_view.setImageResource (dir_domain_icons[adapter.selection]);
		((EditText) findViewById (R.id.edit_dir_search)).setHint (dir_domain_data[adapter.selection].hint);
	}	

	/**
	 * Only the number is used. Nothing is dialed when the service is not ready.
	 */
	private void returnSelectedValues (String number, String name, Uri photo)
	{
	    if (PhoneAndroidService.isReady ()) {
			PhoneAndroidService.instance ().dialContact (number);
	    }
	}

	/**
	 * Decodes the image at uri in two passes: first only its size, then a downsampled bitmap.
	 * Returns null when the size cannot be read or on an I/O error.
	 */
	public static Bitmap getThumbnail(ContentResolver contentResolver, Uri uri) {
         Bitmap bitmap = null;
         try {
              InputStream input = contentResolver.openInputStream(uri);
              
              BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
              onlyBoundsOptions.inJustDecodeBounds = true;
              onlyBoundsOptions.inDither = true;
              onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
              BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
              input.close();
              // The decoder leaves outWidth and outHeight at -1 when it cannot read the image.
              if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) return null;

              int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
              // Integer division: a 200px longest side gives 200 / 64 = 3, giving 3.0. Sides of
              // 64px or less give 1.0.
              double ratio = (originalSize > 64) ? (originalSize / 64) : 1.0;

              BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
              bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
              bitmapOptions.inDither = true;
              bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
              // The first stream was consumed and closed by the bounds pass, so a fresh one is
              // opened.
              input = contentResolver.openInputStream(uri);
              bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
              input.close();
         }
         catch (MalformedURLException e) {
         }
         catch (IOException e) {
         }
         return bitmap;	
    }

	/**
	 * Location of a config control's view. position is the row in parent that holds control
	 * ctrl_pos.
	 */
	public class config_view_info
	{
		public int app_id, screen_pos, page_pos, ctrl_pos, position;
		public ViewGroup parent;
		public config_view_info (int app_id, int screen_pos, int page_pos, int ctrl_pos, ViewGroup parent, int position)
		{
			this.app_id = app_id;
			this.screen_pos = screen_pos;
			this.page_pos = page_pos;
			this.ctrl_pos = ctrl_pos;
			this.parent = parent;
			this.position = position;
		}
	}

}
