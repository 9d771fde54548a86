package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils.TruncateAt;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {

	private int dirDomainPage;

    /**
     * Locates where one forms control is shown: app and screen indexes, page and control index,
     * the layout holding its row, and the child index at which to insert that row.
     */
    public class config_view_info {
    	
    	public int app_id;
    	public int screen_pos;
    	public int page_pos;
    	public int ctrl_pos;
    	public ViewGroup parent;
    	public int position;
    	
    	public config_view_info(int app_id, int screen_pos, int page_pos, int ctrl_pos, ViewGroup parent, int position) {
    		this.app_id = app_id;
    		this.screen_pos = screen_pos;
    		this.page_pos = page_pos;
    		this.ctrl_pos = ctrl_pos;
    		this.parent = parent;
    		this.position = position;
    	}
    };
    
    /**
     * Searches apps 1 to 6 in order and returns the first screen whose page 0 (or page 4 of app
     * 5's screen 0) contains the control. Returns null when the service is not ready or no screen
     * holds the control.
     */
    public config_view_info find_config_view(FormsControl forms_control) {
    	if (PhoneAndroidService.isReady()) {
    		Forms forms = PhoneAndroidService.instance().forms;
    		if (forms.apps[1] != null && forms.apps[1].screens != null) {
    			// Screen 0 is skipped here; only nested screens are searched for apps 1 to 5.
    			for (int screen_pos = 1; screen_pos < forms.apps[1].screens.size(); screen_pos++) {
    				if (forms.apps[1].screens.get(screen_pos).pages != null && forms.apps[1].screens.get(screen_pos).pages.size() > 0 &&
    						forms.apps[1].screens.get(screen_pos).pages.get(0).controls != null) {
    					int i = forms.apps[1].screens.get(screen_pos).pages.get(0).controls.indexOf(forms_control);
    					if (i >= 0) {
    						LinearLayout ll = (LinearLayout)findViewById(R.id.tree_fkey_details);
    						// Walks down one level per nested screen. The index of the next
    						// screen's subdir_parent among this screen's controls picks the child
    						// row, and child 1 of that row holds the next level's views. For
    						// example, screen_pos 3 descends twice, through screens 2 and 3.
    						for (int screen = 1; screen < screen_pos; screen++) {
    							int j = forms.apps[1].screens.get(screen).pages.get(0).controls.indexOf(forms.apps[1].screens.get(screen+1).subdir_parent);
    							ll = (LinearLayout)((LinearLayout)ll.getChildAt(j)).getChildAt(1);
    						}
    						return new config_view_info(1, screen_pos, 0, i, ll, i);
    					}
    				}
    			}
    		}
    		if (forms.apps[2] != null && forms.apps[2].screens != null) {
    			for (int screen_pos = 1; screen_pos < forms.apps[2].screens.size(); screen_pos++) {
    				if (forms.apps[2].screens.get(screen_pos).pages != null && forms.apps[2].screens.get(screen_pos).pages.size() > 0 &&
    						forms.apps[2].screens.get(screen_pos).pages.get(0).controls != null) {
    					int i = forms.apps[2].screens.get(screen_pos).pages.get(0).controls.indexOf(forms_control);
    					if (i >= 0) {
    						// Screens with options 3, 4 or 5 belong to a message; all others hang
    						// under a call entry.
    						if (forms.apps[2].screens.get(screen_pos).options == 3 ||
    								forms.apps[2].screens.get(screen_pos).options == 4 ||
    								forms.apps[2].screens.get(screen_pos).options == 5) {
    							// Counts the message screens before this one to get its index in
    							// message_data_list. For example, screens 1 (options 3), 2
    							// (options 0) and 3 (options 4) give message_pos 1 for screen 3.
    							int message_pos = 0;
    							for (int j = 1; j < screen_pos; j++) {
    								if (forms.apps[2].screens.get(j).options == 3 ||
    										forms.apps[2].screens.get(j).options == 4 ||
    										forms.apps[2].screens.get(j).options == 5) {
    									message_pos++;
    								}
    							}
    							MessageData data = message_data_list.get(message_pos);
    							return new config_view_info(2, screen_pos, 0, i, data.message_tree, i);
    						} else {
    							// The call index is where this screen's subdir_parent sits among
    							// page 1 controls of screen 0, which must match the order of
    							// call_data_list.
    							int call_pos = forms.apps[2].screens.get(0).pages.get(1).controls.indexOf(forms.apps[2].screens.get(screen_pos).subdir_parent);
    							CallData data = call_data_list.get(call_pos);
    							return new config_view_info(2, screen_pos, 0, i, data.details_tree, i);
    						}
    					}
    				}
    			}
    		}
    		if (forms.apps[3] != null && forms.apps[3].screens != null) {
    			for (int screen_pos = 1; screen_pos < forms.apps[3].screens.size(); screen_pos++) {
    				if (forms.apps[3].screens.get(screen_pos).pages != null && forms.apps[3].screens.get(screen_pos).pages.size() > 0 &&
    						forms.apps[3].screens.get(screen_pos).pages.get(0).controls != null) {
    					int i = forms.apps[3].screens.get(screen_pos).pages.get(0).controls.indexOf(forms_control);
    					if (i >= 0) {
    						LinearLayout ll = (LinearLayout)findViewById(R.id.tree_listentry_details);
    						for (int screen = 1; screen < screen_pos; screen++) {
    							int j = forms.apps[3].screens.get(screen).pages.get(0).controls.indexOf(forms.apps[3].screens.get(screen+1).subdir_parent);
    							ll = (LinearLayout)((LinearLayout)ll.getChildAt(j)).getChildAt(1);
    						}
    						return new config_view_info(3, screen_pos, 0, i, ll, i);
    					}
    				}
    			}
    		}
    		if (forms.apps[4] != null && forms.apps[4].screens != null) {
    			for (int screen_pos = 1; screen_pos < forms.apps[4].screens.size(); screen_pos++) {
    				if (forms.apps[4].screens.get(screen_pos).pages != null && forms.apps[4].screens.get(screen_pos).pages.size() > 0 &&
    						forms.apps[4].screens.get(screen_pos).pages.get(0).controls != null) {
    					int i = forms.apps[4].screens.get(screen_pos).pages.get(0).controls.indexOf(forms_control);
    					if (i >= 0) {
    						LinearLayout ll = (LinearLayout)findViewById(R.id.tree_fav_details);
    						for (int screen = 1; screen < screen_pos; screen++) {
    							int j = forms.apps[4].screens.get(screen).pages.get(0).controls.indexOf(forms.apps[4].screens.get(screen+1).subdir_parent);
    							ll = (LinearLayout)((LinearLayout)ll.getChildAt(j)).getChildAt(1);
    						}
    						return new config_view_info(4, screen_pos, 0, i, ll, i);
    					}
    				}
    			}
    		}
    		// Page 4 of app 5's screen 0 is shown directly in the directory add tree, so it is
    		// reported with page_pos 4 and no descent.
    		if (forms.apps[5] != null && forms.apps[5].screens != null &&
    				forms.apps[5].screens.size() > 0 && forms.apps[5].screens.get(0).pages != null &&
    				forms.apps[5].screens.get(0).pages.size() > 4 &&
					forms.apps[5].screens.get(0).pages.get(4).controls != null) {
				int i = forms.apps[5].screens.get(0).pages.get(4).controls.indexOf(forms_control);
				if (i >= 0) {
					LinearLayout ll = (LinearLayout)findViewById(R.id.tree_diradd_details);
					return new config_view_info(5, 0,
							4, i, ll, i);
				}
			}
    		if (forms.apps[5] != null && forms.apps[5].screens != null) {
				for (int screen_pos = 1; screen_pos < forms.apps[5].screens.size(); screen_pos++) {
					if (forms.apps[5].screens.get(screen_pos).pages != null && forms.apps[5].screens.get(screen_pos).pages.size() > 0 &&
							forms.apps[5].screens.get(screen_pos).pages.get(0).controls != null) {
						int i = forms.apps[5].screens.get(screen_pos).pages.get(0).controls.indexOf(forms_control);
						if (i >= 0) {
							LinearLayout ll;
							// When dirDomainPage is 4, nested directory screens start under the
							// add tree, entered through screen 1's subdir_parent within page 4 of
							// screen 0.
							if (dirDomainPage == 4) {
								ll = (LinearLayout)findViewById(R.id.tree_diradd_details);
								int j = forms.apps[5].screens.get(0).pages.get(4).controls.indexOf(forms.apps[5].screens.get(1).subdir_parent);
								ll = (LinearLayout)((LinearLayout)ll.getChildAt(j)).getChildAt(1);
							} else {
								ll = (LinearLayout)findViewById(R.id.tree_direntry_details);
							}
							for (int screen = 1; screen < screen_pos; screen++) {
								int j = forms.apps[5].screens.get(screen).pages.get(0).controls.indexOf(forms.apps[5].screens.get(screen+1).subdir_parent);
								ll = (LinearLayout)((LinearLayout)ll.getChildAt(j)).getChildAt(1);
							}
	    					return new config_view_info(5, screen_pos, (screen_pos == 0 && dirDomainPage == 4) ? 4 : 0, i, ll, i);
						}
					}
				}
			}
    		if (forms.apps[6] != null && forms.apps[6].screens != null) {
    			// For app 6, screen 0 is also searched.
    			for (int screen_pos = 0; screen_pos < forms.apps[6].screens.size(); screen_pos++) {
    				if (forms.apps[6].screens.get(screen_pos).pages != null && forms.apps[6].screens.get(screen_pos).pages.size() > 0 &&
    						forms.apps[6].screens.get(screen_pos).pages.get(0).controls != null) {
    					int i = forms.apps[6].screens.get(screen_pos).pages.get(0).controls.indexOf(forms_control);
    					if (i >= 0) {
    						if (screen_pos == 0) {
    							LinearLayout ll = (LinearLayout)findViewById(R.id.tree_config);
    							// In the top-level config tree one view precedes the controls, so
    							// the insert position is shifted by one.
    							return new config_view_info(6, screen_pos, 0, i, ll, i+1);
    						} else {
    							LinearLayout ll = (LinearLayout)findViewById(R.id.tree_config_details);
        						for (int screen = 1; screen < screen_pos; screen++) {
        							int j = forms.apps[6].screens.get(screen).pages.get(0).controls.indexOf(forms.apps[6].screens.get(screen+1).subdir_parent);
        							ll = (LinearLayout)((LinearLayout)ll.getChildAt(j)).getChildAt(1);
        						}
        						return new config_view_info(6, screen_pos, 0, i, ll, i);
    						}
    					}
    				}
    			}
    		}
    	}
    	return null;
    }

    /**
     * Adds the Cancel/OK row only to an empty parent, so it is created once, before the first
     * control. Controls are then inserted at their own index ahead of it, which leaves the row at
     * index controls.size().
     */
    private void init_config_screen(config_view_info c) {
    	if (c.parent.getChildCount() == 0) {
    		Forms forms = PhoneAndroidService.instance().forms;
    		FormsScreen forms_screen = forms.apps[c.app_id].screens.get(c.screen_pos);
    		if (forms_screen.options == 1 ||
    				forms_screen.options == 2 ||
            		forms_screen.options == 4 ||
            		forms_screen.options == 5) {
	    		LinearLayout tr = new LinearLayout(this);
	    		LinearLayout.LayoutParams tr_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
	    		tr.setOrientation(LinearLayout.HORIZONTAL);
	    		tr.setBaselineAligned(false);
	    		tr.setLayoutParams(tr_lp);
	    		c.parent.addView(tr, tr_lp);
	    		Button b_cancel = new Button(this);
	    		// Both buttons have weight 1 and split the row width equally.
	    		LinearLayout.LayoutParams b_cancel_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, config_height, 1);
	    		b_cancel.setLayoutParams(b_cancel_lp);
	    		b_cancel.setTag(forms_screen);
	    		b_cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
	    		b_cancel.setTextColor(config_text_color);
	    		b_cancel.setText(PhoneAndroidService.instance().localized_texts.get(4));
	    		b_cancel.setGravity(Gravity.CENTER);
	    		b_cancel.setOnClickListener(config_screen_cancel_click_listener);
	    		b_cancel.setFocusable(true);
	    		tr.addView(b_cancel, b_cancel_lp);
	    		Button b_ok = new Button(this);
	    		LinearLayout.LayoutParams b_ok_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, config_height, 1);
	    		b_ok.setLayoutParams(b_ok_lp);
	    		b_ok.setTag(forms_screen);
	    		b_ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
	    		// OK is active only for options 2 and 5. Options 1 and 4 show it disabled and
	    		// greyed until update_config_screen changes it.
	    		b_ok.setTextColor(forms_screen.options == 2 || forms_screen.options == 5 ? config_text_color : config_text_disabled_color);
	    		b_ok.setText(PhoneAndroidService.instance().localized_texts.get(2));
	    		b_ok.setGravity(Gravity.CENTER);
	    		b_ok.setOnClickListener(config_screen_ok_click_listener);
	    		b_ok.setFocusable(true);
	    		b_ok.setEnabled(forms_screen.options == 2 || forms_screen.options == 5);
	    		tr.addView(b_ok, b_ok_lp);
    		}
    	}
    }

    /**
     * Runs when only one child remains, which by then is the Cancel/OK row at index 0 after every
     * control row was removed.
     */
    private void finit_config_screen(config_view_info c) {
    	if (c.parent.getChildCount() == 1) {
    		Forms forms = PhoneAndroidService.instance().forms;
    		FormsScreen forms_screen = forms.apps[c.app_id].screens.get(c.screen_pos);
    		if (forms_screen.options == 1 ||
    				forms_screen.options == 2 ||
            		forms_screen.options == 4 ||
            		forms_screen.options == 5) {
		    	LinearLayout tr;
		    	tr = (LinearLayout)c.parent.getChildAt(0);
		    	tr.removeAllViews();
		    	c.parent.removeView(tr);
    		}
    	}
    }
    
    /**
     * Needs page 0 to hold at least one control that is currently shown; otherwise get(0) throws,
     * or find_config_view returns null.
     */
    public void update_config_screen(FormsScreen forms_screen) {
    	config_view_info c = find_config_view(forms_screen.pages.get(0).controls.get(0));
    	// The button row sits right after all control rows, so its index equals the number of
    	// controls.
    	LinearLayout tr = (LinearLayout)c.parent.getChildAt(forms_screen.pages.get(0).controls.size());
    	Button b_ok = (Button)tr.getChildAt(1);
    	b_ok.setTextColor(forms_screen.options == 2 || forms_screen.options == 5 ? config_text_color : config_text_disabled_color);
    	b_ok.setEnabled(forms_screen.options == 2 || forms_screen.options == 5);
    }

    /**
     * Scrolls the OK button into view and shows a toast asking the user to confirm.
     */
    public void ask_config_screen_confirm(FormsScreen forms_screen) {
    	config_view_info c = find_config_view(forms_screen.pages.get(0).controls.get(0));
    	LinearLayout tr = (LinearLayout)c.parent.getChildAt(forms_screen.pages.get(0).controls.size());
    	Button b_ok = (Button)tr.getChildAt(1);
    	Rect r = new Rect(0, 0, b_ok.getWidth(), b_ok.getHeight());
    	b_ok.requestRectangleOnScreen(r, false);
    	show_toast(PhoneAndroidService.instance().localized_texts.get(21));
    }
    
    public static void patch_dropdown_dialog(AlertDialog dialog) {
    	// change divider color of dropdown dialogs
    	Resources res = dialog.getContext().getResources();
    	int color = res.getColor(R.color.text_glow);
    	// getIdentifier returns 0 when the platform has no such id, so the dialog is left
    	// unchanged in that case.
    	int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
    	if (titleDividerId != 0) {
    		View titleDivider = dialog.getWindow().getDecorView().findViewById(titleDividerId);
    		if (titleDivider != null) {
    			titleDivider.setBackgroundColor(color);
    		}
    	}
    }

	private static int[] forms_symbol_icons;

    private Map<String, Integer> forms_pictogram_map;
    
    public TextAppearanceSpan config_switch_value_font;
    
    public int config_text_color, config_text_active_color, config_text_inactive_color, config_text_disabled_color;
    public int config_height;
    public int config_button_width;
    public int config_text_size;
    public int config_text_margin;
    
   	/**
   	 * Dropdown adapter for switches whose values are pictogram names. Each row shows the mapped
   	 * icon instead of text.
   	 */
   	public class ConfigSwitchIconArrayAdapter extends ArrayAdapter<String> {
   		public int selection;
   		public Button parent_view;
   		public String prompt;
   		public FormsSwitch forms_switch;
   		public AlertDialog dialog;
   		
   		public ConfigSwitchIconArrayAdapter(Context context, List<String> objects) {
   			super(context, R.layout.rowconfigswitchicon, objects);
   		}
   		
   		/**
   		 * A new row is inflated on every call and convertView is not reused. A null item or a name
   		 * missing from forms_pictogram_map leaves the image empty.
   		 */
   		public View getView(int position, View convertView, ViewGroup parent) {
   			LayoutInflater inflater = getLayoutInflater();
   			View row = inflater.inflate(R.layout.rowconfigswitchicon, parent, false);
   			if (getItem(position) != null) {
   				Integer i = forms_pictogram_map.get(getItem(position));
   				if (i != null) {
   					ImageView imageView = (ImageView) row;
   					imageView.setImageResource(i);
   				}
   			}
   			row.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
   			return(row);
   		}
   	}
	
    /**
     * Builds the row for one switch control and inserts it into its screen. Does nothing if the
     * control is not found on any screen.
     */
    public void add_config_switch(FormsSwitch forms_switch, List<String> values) {
    	config_view_info c = find_config_view(forms_switch);
    	if (c != null) {
    		init_config_screen(c);
			LinearLayout ll = new LinearLayout(PhoneAndroidActivity.this);
			LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
			ll.setOrientation(LinearLayout.HORIZONTAL);
    		ll.setBaselineAligned(false);
			ll.setLayoutParams(ll_lp);
			ViewGroup lp = c.parent;
			// Inserting at the control's own index keeps rows in control order and ahead of the
			// Cancel/OK row.
			lp.addView(ll, c.position, ll_lp);
			switch (forms_switch.options) {
	    		case 1: {
	    			Button b = new Button(PhoneAndroidActivity.this);
                	LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, config_height, 0);
                	b_lp.setMargins(config_text_margin, 0, 0, 0);
                	b.setLayoutParams(b_lp);
                	b.setTag(forms_switch);
                	b.setBackgroundResource(R.drawable.config_checkbox_bg_selector);
                	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
                	b.setTextColor(config_text_color);
                	b.setTransformationMethod(new SingleLineTransformationMethod());
                    b.setLines(1);
                    b.setEllipsize(TruncateAt.END);
                	b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            		b.setFocusable(true);
                    b.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkbox_normal, 0);
                    b.setOnClickListener(config_checkbox_click_listener);
                    ll.addView(b, b_lp);
	    			break;
	    		}
	    		case 0: {
    				TextView t = new TextView(PhoneAndroidActivity.this);
    				LinearLayout.LayoutParams t_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, config_height, 1);
    				t_lp.setMargins(config_text_margin, 0, 0, 0);
    				t.setLayoutParams(t_lp);
    				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
    				t.setTextColor(config_text_color);
    				t.setTransformationMethod(new SingleLineTransformationMethod());
	    			t.setLines(1);
	    			t.setEllipsize(TruncateAt.END);
    				t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    				ll.addView(t, t_lp);
	    			TableRow tr = new TableRow(PhoneAndroidActivity.this);
	    			LinearLayout.LayoutParams tr_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, config_height, 0);
	    			tr_lp.setMargins(config_text_margin, 0, 0, 0);
	    			tr.setLayoutParams(tr_lp);
	    			tr.setGravity(Gravity.RIGHT);
    				ll.addView(tr, tr_lp);
	    			// Options 0 draws one button per value, and only the selected one shows text.
	    			for (int i = 0; i < forms_switch.num_values; i++) {
	                    Button b = new Button(PhoneAndroidActivity.this);
                    	LinearLayout.LayoutParams b_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0);
                    	b.setLayoutParams(b_lp);
                        b.setTag(forms_switch);
                        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
                        // The last value counts as the "active" state. A selected last value gets
                        // the active background; any other selected value gets the inactive one.
                        b.setBackgroundResource(i == forms_switch.index ? (i == forms_switch.num_values-1 ? R.drawable.config_switch_active_bg_selector : R.drawable.config_switch_inactive_bg_selector) : R.drawable.config_switch_bg_selector);
                        b.setTextColor(i == forms_switch.num_values-1 ? config_text_active_color : config_text_inactive_color);
                        // A selected value without a label falls back to "I" for index 1 or higher
                        // and "O" for index 0. For example, with num_values 2 and index 0 and no
                        // label, button 0 shows "O" and button 1 stays blank.
                        b.setText(i == forms_switch.index ? values.get(i) != null ? values.get(i) : i != 0 ? "I" : "O" : "");
                        b.setGravity(Gravity.CENTER);
                        b.setMinimumWidth(config_button_width);
                        b.setOnClickListener(config_switch_click_listener);
                    	b.setFocusable(true);
                        tr.addView(b, b_lp);
					}
	    			break;
	    		}
	    		default: {
        			Button b = new Button(PhoneAndroidActivity.this);
        			LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, config_height, 1);
        			b_lp.setMargins(config_text_margin, 0, 0, 0);
                	b.setLayoutParams(b_lp);
					b.setBackgroundResource(R.drawable.config_spinner_bg_selector);
					b.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
    				b.setTextColor(config_text_color);
    				b.setLines(2);
	    			b.setEllipsize(TruncateAt.END);
    				b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    				b.setFocusable(true);
        			// Options 4 shows the selected pictogram as an icon. Other options show the
        			// selected value as text.
        			switch (forms_switch.options) {
        			case 4: {
        				b.setOnClickListener(config_switch_icon_dropdown_click_listener);
        				ConfigSwitchIconArrayAdapter a = new ConfigSwitchIconArrayAdapter(PhoneAndroidActivity.this, values);
	    				a.parent_view = b;
	    				a.selection = forms_switch.index;
	    				if (a.selection >= 0 && a.selection < values.size()) {
    						Integer i = forms_pictogram_map.get(a.getItem(a.selection));
    						b.setCompoundDrawablesWithIntrinsicBounds(0, 0, i != null ? i : 0, 0);
	    				}
	    				a.forms_switch = forms_switch;
	    				b.setTag(a);
	    				break;
        			}
        			default: {
	    	        	b.setOnClickListener(config_switch_dropdown_click_listener);
    	                ConfigSwitchArrayAdapter a = new ConfigSwitchArrayAdapter(PhoneAndroidActivity.this, values);
	    				a.parent_view = b;
	    				a.selection = forms_switch.index;
	    				if (a.selection >= 0 && a.selection < values.size()) {
	    					// The leading newline puts the value on the second of the button's two
	    					// lines. The span covers the value only, so for "On" the text is
	    					// "\nOn" and the span runs from 1 to 3.
	    					final SpannableString config_switch_text = new SpannableString("\n" + values.get(a.selection));
	    					config_switch_text.setSpan(config_switch_value_font, 1, values.get(a.selection).length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    					b.setText(config_switch_text);
	    		    		// symbols maps each value index to an entry in forms_symbol_icons.
	    		    		b.setCompoundDrawablesWithIntrinsicBounds(forms_switch.symbols != null ? forms_symbol_icons[forms_switch.symbols[a.selection]] : 0, 0, 0, 0);
	    		    	}
	    				a.forms_switch = forms_switch;
	    				b.setTag(a);
        			}
        			}
                    ll.addView(b, b_lp);
                    // With no values there is nothing to pick, so the dropdown cannot be opened.
                    if (values.size() == 0) {
                    	b.setEnabled(false);
                    }
	    		}
        	}
			// Applies the page's read-only state and IME actions only after the row is in place.
			update_config_switch_readonly(forms_switch, get_forms_page(c.app_id, c.screen_pos, c.page_pos).readonly);
			update_ime_actions(c, false);
    	}
    }
    
    public List<CallData> call_data_list;
    public List<MessageData> message_data_list;
}
