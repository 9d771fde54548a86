package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	
	public class config_view_info {
		// store screen and various position infos to each view in the configuration
		public int app_id;
		public int screen_pos;
		public int page_pos;
		public int ctrl_pos;
		public ViewGroup parent;
		/**
		 * The view is c.parent.getChildAt(position).
		 */
		public int position;
		public config_view_info(int app_id, int screen_pos, int page_pos, int ctrl_pos, ViewGroup parent, int position) {
			this.app_id = app_id;
			this.screen_pos = screen_pos;
			this.page_pos = page_pos;
			this.ctrl_pos = ctrl_pos;
			this.parent = parent;
			this.position = position;
		}
	}
	
	// work item for the forms queue, carrying the forms object and an optional view
	private class FormsQueueElement implements Runnable {
		FormsObject forms_object;
		View view;
		FormsQueueElement(FormsObject forms_object, View view) {
			this.forms_object = forms_object;
			this.view = view;
		}
		/**
		 * Does nothing; callers override it in anonymous subclasses that read forms_object.
		 */
		@Override
		public void run() {
		}
	}
	
	private static int[] tab_app_resource_id_table;
	private static int[] tab_app_icons_normal;
	private static int[] tab_app_icons_active;
	
	/**
	 * Several app ids may map to one tab, so tab comparisons use the mapped values.
	 */
	public static int[] app_to_tab_app;
	
	public int config_text_size, config_text_color, config_text_mark_color, config_text_disabled_color, config_text_margin, config_height;
	
	private static int[] forms_symbol_icons;
	
	private static int[] forms_symbol_icons_modified;
	
	static PhoneAndroidActivity instance;
	private int activeApp;
	private boolean app_event_after_scroll = false;
	private boolean app_is_scrolling;
	private boolean intercept_disallowed;
	private List<View> showSoftInputViews;
	private View showSoftInputView;
	private View requestRectangleOnScreenView;
	boolean isSoftKeyboardVisible;
	private Handler mHandler;
	private Configuration config;
	public String toast_text;
	private int phonePage;
	private int dirDomainPage;
	
	// callbacks for various forms object events
		
	public void update_config_button(FormsButton forms_button) {
		config_view_info c = find_config_view(forms_button);
		if (c != null) {
			String title_modified = forms_button.title; 
			// The suffix is added only when the child's active_page is in range and that page is
			// readonly.
			if (forms_button.subdir_child != null && forms_button.subdir_child.pages.size() > forms_button.subdir_child.active_page && forms_button.subdir_child.pages.get(forms_button.subdir_child.active_page).readonly)
				title_modified += " (" + PhoneAndroidService.instance().localized_texts.get(32) + ")";
			// options selects the view layout: default is a Button at the position, 1/3/8 a
			// LinearLayout with the Button as child 0, 2/12 a TextView, 4 a list entry row and 5 a
			// directory entry row.
			switch (forms_button.options) {
			default:
			{
				Button b = (Button) c.parent.getChildAt(c.position);
				b.setText(title_modified);
				// symbol 0 means no icon and no padding.
				b.setCompoundDrawablesWithIntrinsicBounds(forms_button.symbol != 0? forms_symbol_icons[forms_button.symbol] : 0, 0, 0, 0);
				b.setCompoundDrawablePadding(forms_button.symbol != 0? config_text_margin : 0);
			}
			break;
			case 1:
			case 3:
			case 8:
			{
				Button b = (Button) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
				b.setText(title_modified);
				b.setCompoundDrawablesWithIntrinsicBounds(forms_button.symbol != 0? forms_symbol_icons[forms_button.symbol] : 0, 0, 0, 0);
				b.setCompoundDrawablePadding(forms_button.symbol != 0? config_text_margin : 0);
				// Option 8 without a symbol is centered; all others are left aligned.
				b.setGravity(forms_button.options == 8 && forms_button.symbol == 0? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
			break;
			case 2:
			case 12:
			{
				TextView t = (TextView) c.parent.getChildAt(c.position);
				t.setText(title_modified);
				t.setCompoundDrawablesWithIntrinsicBounds(forms_button.symbol != 0? forms_symbol_icons[forms_button.symbol] : 0, 0, 0, 0);
				t.setCompoundDrawablePadding(forms_button.symbol != 0? config_text_margin : 0);
			}
			break;
			case 4:
			{
				View row = ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
				((ImageView) row.findViewById(R.id.row_listentry_direction)).setImageResource(forms_button.visited? forms_symbol_icons[forms_button.symbol] : forms_symbol_icons_modified[forms_button.symbol]);
				((TextView) row.findViewById(R.id.row_listentry_name)).setText(title_modified);
				((TextView) row.findViewById(R.id.row_listentry_timestamp)).setText(forms_button.timestamp);
				((TextView) row.findViewById(R.id.row_listentry_number)).setText(forms_button.subtitle);
				setImagePictureByNumber((ImageView) row.findViewById(R.id.row_listentry_photo), forms_button.contact_number, R.drawable.ic_photo_unknown_person, picture_by_contact_id_cache, contact_id_by_number_cache);
			}
			break;
			case 5:
			{
				View row = ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
				((TextView) row.findViewById(R.id.row_direntry_name)).setText(title_modified);
				((TextView) row.findViewById(R.id.row_direntry_number)).setText(forms_button.subtitle);
			}
			break;
			}
		}
	}
	
	public void update_config_subdir_enabled(FormsButton forms_button, boolean enabled) {
		config_view_info c = find_config_view(forms_button);
		if (c != null) {
			// Unlike update_config_button, only option 0 is handled explicitly; any other option
			// not listed changes nothing.
			switch (forms_button.options) {
			default:
				break;
			case 0:
			{
				Button b = (Button) c.parent.getChildAt(c.position);
				b.setEnabled(enabled);
			}
			break;
			case 1:
			case 3:
			case 8:
			{
				Button b = (Button) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
				b.setEnabled(enabled);
			}
			break;
			case 4:
			{
				Button b = (Button) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0).findViewById(R.id.row_listentry_button);
				b.setEnabled(enabled);
			}
			break;
			case 5:
			{
				Button b = (Button) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0).findViewById(R.id.row_direntry_button);
				b.setEnabled(enabled);
			}
			break;
			}
		}
	}

	public void update_config_subdir_open(FormsButton forms_button, boolean open) {
		config_view_info c = find_config_view(forms_button);
		if (c != null) {
			switch (forms_button.options) {
			default:
				break;
			case 0:
			{
				Button b = (Button) c.parent.getChildAt(c.position);
				b.setEnabled(true);
				// The plain title is restored, dropping any readonly suffix added by
				// update_config_button.
				b.setText(forms_button.title);
			}
			break;
			case 1:
			case 3:
			case 8:
			{
				Button b = (Button) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
				// Closed entries use the mark color, except option 8, which keeps the normal
				// color.
				b.setTextColor(open || forms_button.options == 8? config_text_color : config_text_mark_color);
				b.setBackgroundResource(open? R.drawable.config_subdir_open_bg_selector : config_button_bg_resource_id(forms_button));
				b.setEnabled(true);
				b.setText(forms_button.title);
			}
			break;
			case 4:
			{
				View row = ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
				((ImageView) row.findViewById(R.id.row_listentry_direction)).setImageResource(open? R.drawable.ic_listentry_message_open : (forms_button.visited? forms_symbol_icons[forms_button.symbol] : forms_symbol_icons_modified[forms_button.symbol]));
				Button b = (Button) row.findViewById(R.id.row_listentry_button);
				b.setEnabled(true);
				b.setText(forms_button.title);
			}
			break;
			case 5:
			{
				Button b = (Button) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0).findViewById(R.id.row_direntry_button);
				b.setEnabled(true);
				b.setText(forms_button.title);
			}
			break;
			}
		}
	}
	
	// page with a message text and a no/yes button row
	public void add_config_page(FormsPage forms_page) {
		config_view_info c = find_config_page_view(forms_page);
		if (c != null) {
			// Called before the page view is added; remove_config_page calls finit_config_screen
			// after removing it.
			init_config_screen(c);
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBaselineAligned(false);
			ll.setLayoutParams(ll_lp);
			((LinearLayout) c.parent).addView(ll, c.position, ll_lp);
			// message text
			TextView t = new TextView(this);
			LinearLayout.LayoutParams t_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			// Vertical margins pad the text to one config_height, e.g. height 48 and text 24 give
			// 12 px above and below.
			t_lp.setMargins(config_text_margin, (config_height - config_text_size) / 2, 0, (config_height - config_text_size) / 2);
			t.setLayoutParams(t_lp);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
			t.setTextColor(config_text_color);
			t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ll.addView(t, t_lp);
			// button row
			LinearLayout tr = new LinearLayout(this);
			LinearLayout.LayoutParams tr_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
			tr.setOrientation(LinearLayout.HORIZONTAL);
			tr.setBaselineAligned(false);
			tr.setLayoutParams(tr_lp);
			ll.addView(tr, tr_lp);
			Button b_no = new Button(this);
			// Both buttons have weight 1.0, so they split the row evenly.
			LinearLayout.LayoutParams b_no_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, config_height, 1.0f);
			b_no.setLayoutParams(b_no_lp);
			// The page is stored in the tag so the click listeners can find it.
			b_no.setTag(forms_page);
			b_no.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
			b_no.setTextColor(config_text_color);
			b_no.setText(PhoneAndroidService.instance().localized_texts.get(1));
			b_no.setGravity(Gravity.CENTER);
			b_no.setOnClickListener(config_page_no_click_listener);
			b_no.setFocusable(true);
			tr.addView(b_no, b_no_lp);
			Button b_yes = new Button(this);
			LinearLayout.LayoutParams b_yes_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, config_height, 1.0f);
			b_yes.setLayoutParams(b_yes_lp);
			b_yes.setTag(forms_page);
			b_yes.setBackgroundResource(R.drawable.config_action_bg_selector);
			b_yes.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
			b_yes.setTextColor(config_text_color);
			b_yes.setText(PhoneAndroidService.instance().localized_texts.get(0));
			b_yes.setGravity(Gravity.CENTER);
			b_yes.setOnClickListener(config_page_yes_click_listener);
			b_yes.setFocusable(true);
			tr.addView(b_yes, b_yes_lp);
			requestRectangleOnScreenView = b_yes;
		}
	}
	
	public void remove_config_page(FormsPage forms_page) {
		config_view_info c = find_config_page_view(forms_page);
		if (c != null) {
			// Cleared first so no view of the removed page is brought on screen.
			requestRectangleOnScreenView = null;
			LinearLayout ll = (LinearLayout) c.parent.getChildAt(c.position);
			((ViewGroup) ll.getChildAt(1)).removeAllViews();
			ll.removeAllViews();
			((ViewGroup) ll.getParent()).removeView(ll);
			finit_config_screen(c);
		}
	}
	
	public void update_config_page(FormsPage forms_page) {
		config_view_info c = find_config_page_view(forms_page);
		if (c != null) {
			Button b_yes = (Button) ((LinearLayout) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(1)).getChildAt(1);
			// A readonly page disables the yes button and shows it in the disabled color.
			b_yes.setTextColor(forms_page.readonly? config_text_disabled_color : config_text_color);
			b_yes.setEnabled(!forms_page.readonly);
		}
	}
	
	public void update_config_page_message_text(FormsPage forms_page, String message_text) {
		config_view_info c = find_config_page_view(forms_page);
		if (c != null) {
			TextView t = (TextView) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(0);
			t.setText(message_text);
		}
	}
	
	public void cancel_popup() {
		if (popup_dialog != null) {
			// Removed before cancelling so a pending back-key-held run cannot act on a dismissed
			// dialog.
			mHandler.removeCallbacks(popup_key_back_held_runnable);
			popup_dialog.cancel();
			popup_dialog = null;
		}
	}
	
	AlertDialog popup_dialog;
	AlertDialog.Builder popup_dialog_builder;
	
	public void show_popup(String text) {
		if (popup_dialog_builder == null)
			popup_dialog_builder = new AlertDialog.Builder(this);
		// Only one popup exists at a time; the lazily built builder is reused for each.
		cancel_popup();
		// Not cancelable, so the back key reaches popup_key_listener instead of dismissing the
		// dialog.
		popup_dialog_builder.setCancelable(false);
		popup_dialog_builder.setMessage(text);
		popup_dialog_builder.setOnKeyListener(popup_key_listener);
		popup_dialog = popup_dialog_builder.create();
		popup_dialog.show();
	}

	public void show_toast(String text) {
		toast_text = text;
		// One Toast is reused, so new text replaces the text of a toast already showing.
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		}
		else {
			toast.setText(text);
		}
		toast.show();
		// Removing first restarts the 2000 ms timer, so toast_text stays set until 2 s after the
		// most recent call.
		mHandler.removeCallbacks(show_toast_runnable);
		mHandler.postDelayed(show_toast_runnable, 2000);
	}
	
	private Runnable show_toast_runnable = new Runnable() {
		@Override
		public void run() {
			toast_text = null;
		}
	};
	
	private Toast toast;
	
	// always allow or disallow scroll controll interception for drag operations
	public void app_disallow_intercept_touch_events(boolean disallowIntercept) {
		((ViewGroup) findViewById(R.id.scroll_view_app)).requestDisallowInterceptTouchEvent(disallowIntercept);
		// Remembered so other code can tell that interception is currently disallowed.
		intercept_disallowed = disallowIntercept;
	}
	
	// application can mark a view as text input
	public void app_show_soft_input(int app_id, View v) {
		// The view is stored per tab even for an inactive tab or during a scroll; app_scrolled
		// applies it once the tab is shown.
		showSoftInputViews.set(app_to_tab_app[app_id], v);
		if (app_to_tab_app[activeApp] == app_to_tab_app[app_id]) {
			// active app
			if (!app_is_scrolling)
				if (v.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				 	imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
				else {
					showSoftInputView = v;
					v.requestFocus();
				}
		}
	}
	
	public void app_hide_soft_input_from_view(int app_id, View v) {
		// The registration is cleared even when the tab is not active, so app_scrolled will hide
		// the keyboard on return.
		showSoftInputViews.set(app_to_tab_app[app_id], null);
		if (v != null) {
			if (app_to_tab_app[activeApp] == app_to_tab_app[app_id]) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			 	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// hack for hiding the keyboard properly
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		}
		else {
			// v is null: hide the keyboard from the currently focused view
			if (!app_is_scrolling) {
				View currentFocus = getWindow().getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				 	imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
					currentFocus.setVisibility(View.INVISIBLE);
					currentFocus.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Precondition: the id must be present in tab_app_resource_id_table, since the loop has no
	 * bound and returns only on a match.
	 */
	private int tab_app_index(int tab_app_resource_id) {
		for (int i = 0; ; i++)
			if (tab_app_resource_id_table[i] == tab_app_resource_id)
				return i;
	}
	
	private void event_app_activate() {
		app_event_after_scroll = false;
		// App 1 is served by forms app 4, matching the mapping in update_tab_app.
		FormsApp forms_app = get_forms_app(activeApp == 1? 4 : activeApp);
		if (forms_app != null) {
			forms_queue_dispatch(new FormsQueueElement(forms_app, null) { public void run() { 
				((FormsApp) forms_object).event_app_activate();
				forms_queue_wait();
				// The pending directory domain init runs once and is cleared before switching; a
				// dirDomainInit of 4 selects the remembered dirDomainPage instead.
				if (activeApp == 5 && PhoneAndroidService.isReady() && PhoneAndroidService.instance().initDirDomain) {
					PhoneAndroidService.instance().initDirDomain = false;
					PhoneAndroidService.instance().dirDomain = PhoneAndroidService.instance().dirDomainInit;
					switch_dir_domain_page(PhoneAndroidService.instance().dirDomainInit == 4? dirDomainPage : PhoneAndroidService.instance().dirDomainInit, false);
				}
			}});
		}
	}
	
	private void app_scrolled() {
		int tab_app = app_to_tab_app[activeApp];
		// != binds tighter than ^, so the layout below is adjusted only when the keyboard state
		// matches the tab: a soft-input view is registered and the keyboard is visible, or
		// neither.
		if (!(showSoftInputViews.get(tab_app) != null ^ isSoftKeyboardVisible)) {
			// on the phone page, handle visibility of button area and digit keypads
			if (activeApp == 2) {
				findViewById(R.id.keypad_phone_digits).setVisibility(keypad_phone_digits_should_show()? View.VISIBLE : View.GONE);
				// In landscape the button bars are left as they are.
				if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
					findViewById(R.id.button_bar_phone).setVisibility(isSoftKeyboardVisible? View.GONE : View.VISIBLE);
					// The calls bar is shown only off page 0 and while the keyboard is hidden.
					findViewById(R.id.button_bar_calls).setVisibility(phonePage != 0 && !isSoftKeyboardVisible? View.VISIBLE : View.GONE);
				}
			}
			if (activeApp == 5) {
				findViewById(R.id.keypad_dir_digits).setVisibility(keypad_dir_digits_should_show()? View.VISIBLE : View.GONE);
			}
		}
		// refresh the display items of the active tab
		switch (tab_app) {
		case 0:
			get_forms_app(0);
			update_app_background(0);
			break;
		case 1:
			((PageScrollView) findViewById(R.id.view_config)).doAwakenScrollBars();
			((PageScrollView) findViewById(R.id.view_config_details)).doAwakenScrollBars();
			break;
		case 2:
			((PageListView) findViewById(R.id.list_list_entries)).doAwakenScrollBars();
			((PageScrollView) findViewById(R.id.view_listentry_details)).doAwakenScrollBars();
			break;
		case 3:
			((PageScrollView) findViewById(R.id.list_home)).doAwakenScrollBars();
			((PageScrollView) findViewById(R.id.view_fkey_details)).doAwakenScrollBars();
			((PageScrollView) findViewById(R.id.view_fav_details)).doAwakenScrollBars();
			break;
		case 4:
			((PageScrollView) findViewById(R.id.view_phone_calls)).doAwakenScrollBars();
			if (PhoneAndroidService.isReady()) {
				PhoneAndroidService.instance().dirDialMode = false;
				update_dir_screen();
			}
			// The search field is registered for soft input only while neither the contact
			// headline nor the entry details are visible.
			if (!(findViewById(R.id.headline_dircontact).getVisibility() == View.VISIBLE || findViewById(R.id.view_direntry_details).getVisibility() == View.VISIBLE))
				showSoftInputViews.set(5, findViewById(R.id.edit_dir_search));
			break;
		case 5:
			((PageListView) findViewById(R.id.list_dir_entries)).doAwakenScrollBars();
			((PageListView) findViewById(R.id.list_dir_contacts)).doAwakenScrollBars();
			((PageListView) findViewById(R.id.list_dircontact_numbers)).doAwakenScrollBars();
			((PageScrollView) findViewById(R.id.view_direntry_details)).doAwakenScrollBars();
			((PageScrollView) findViewById(R.id.view_diradd_details)).doAwakenScrollBars();
			break;
		}
		// soft input
		if (showSoftInputViews.get(tab_app) != null) {
			if (showSoftInputViews.get(tab_app).hasFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			 	imm.showSoftInput(showSoftInputViews.get(tab_app), InputMethodManager.SHOW_IMPLICIT);
			}
			else {
				showSoftInputView = showSoftInputViews.get(tab_app);
				showSoftInputViews.get(tab_app).requestFocus();
			}
		}
		else {
			View v = getWindow().getCurrentFocus();
			if (v != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			 	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// hack for hiding the keyboard properly
				v.setVisibility(View.INVISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		}
		// handle various delayed initializations
		if (app_event_after_scroll)
			event_app_activate();
		else if (activeApp == 5 && PhoneAndroidService.isReady() && PhoneAndroidService.instance().initDirDomain) {
			PhoneAndroidService.instance().initDirDomain = false;
			PhoneAndroidService.instance().dirDomain = PhoneAndroidService.instance().dirDomainInit;
			switch_dir_domain_page(PhoneAndroidService.instance().dirDomainInit == 4? dirDomainPage : PhoneAndroidService.instance().dirDomainInit, false);
		}
	}
	
	public void update_tab_app(int new_active_app) {
		int old_tab_app = app_to_tab_app[activeApp];
		int new_tab_app = app_to_tab_app[new_active_app];
		if (new_tab_app != old_tab_app) {
			for (int tab = 0; tab < 6; tab++) {
				// == binds tighter than ^, so this is true only for the two tabs whose state
				// changes (the one being left and the one being entered); all other tab icons are
				// left untouched.
				if (tab == new_tab_app ^ tab == old_tab_app) {
					ImageButton b = (ImageButton) findViewById(tab_app_resource_id_table[tab]);
					b.setImageResource(tab == new_tab_app? tab_app_icons_active[tab] : tab_app_icons_normal[tab]);
				}
			}
		}
		// Apps 1 and 4 share one forms app, so switching between them sends no deactivation; it is
		// sent only while app_event_after_scroll is still set.
		if (app_event_after_scroll && (new_active_app == 1? 4 : new_active_app) != (activeApp == 1? 4 : activeApp)) {
			FormsApp forms_app = get_forms_app(activeApp == 1? 4 : activeApp);
			if (forms_app != null)
				forms_app.event_app_deactivated();
		}
		
		// Assigned last because the checks above compare against the previous activeApp.
		activeApp = new_active_app;
	}
	
	private Map<String, Bitmap> picture_by_contact_id_cache;
	private Map<String, String> contact_id_by_number_cache;
	
}
