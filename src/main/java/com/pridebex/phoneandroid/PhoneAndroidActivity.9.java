package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.List;
import java.util.Map;

/**
 * Rows built for form controls are changed in place from the callbacks below; each one does
 * nothing when find_config_view returns null.
 */
public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {

	/**
	 * One slot per tab app, indexed through app_to_tab_app: the edit that gets the soft input when
	 * that tab is shown, or null.
	 */
	private List<View> showSoftInputViews;
	
	// section for cfg switch icons
	
    public class ConfigSwitchIconArrayAdapter extends ArrayAdapter<String> {
        public int selection;
        public String prompt;
        public Button parent_view;
        public AlertDialog dialog;
        public FormsSwitch forms_switch;  

        /**
         * Every row uses the rowconfigswitchicon layout, whose root is cast to ImageView in
         * getView.
         */
        public ConfigSwitchIconArrayAdapter(Context context, List<String> objects) {
            super(context, R.layout.rowconfigswitchicon, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			
            // A row is inflated on every call, so the background set below always matches the
            // current selection.
            View row = getLayoutInflater().inflate(R.layout.rowconfigswitchicon, parent, false);
			Integer i;
            if (getItem(position) != null) {
              // Entries with no pictogram in forms_pictogram_map keep the layout's default image.
              i = forms_pictogram_map.get(getItem(position));
			  if (i!=null) {
                ((ImageView)row).setImageResource(i);
              }
			}
            if (position == selection) {
                row.setBackgroundResource(R.drawable.dropdown_checked_bg_selector);
            } else {
                row.setBackgroundResource(R.drawable.dropdown_bg_selector);
            }            
			return row;
        }
    }
	
	
	// config view infos
	
	public int config_align_width;
	
    public TextAppearanceSpan config_switch_value_font;
    public int config_text_active_color;
    public int config_text_inactive_color;	
	

	
    /**
     * Where a control's row sits: app_id, screen_pos, page_pos and ctrl_pos locate it in the forms
     * model, and position is its child index in parent. Control k of the page is child k +
     * position - ctrl_pos.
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
    }
	
	
    public static int[] app_to_tab_app;
	private static int[] forms_symbol_icons;
	private Map<String, Integer> forms_pictogram_map;

	private int activeApp;	

	
    /**
     * Recomputes IME actions for the edits on the page of c. With del set, the control at ctrl_pos
     * is treated as already gone, so this must run before its row is removed.
     */
    private void update_ime_actions(config_view_info c, boolean del) {
        Forms forms = PhoneAndroidService.instance().forms;
        FormsPage forms_page = forms.apps[c.app_id].screens.get(c.screen_pos).pages.get(c.page_pos);
        if (del) {
            // Inputs with options 13, 1 or 12 are never counted as edits here or below.
            if (FormsInput.class.isAssignableFrom(forms_page.controls.get(c.ctrl_pos).getClass())) {
                if (((FormsInput) forms_page.controls.get(c.ctrl_pos)).options != 13 
                     && ((FormsInput) forms_page.controls.get(c.ctrl_pos)).options != 1
                     && ((FormsInput) forms_page.controls.get(c.ctrl_pos)).options != 12) {
                    TextView e = (TextView) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(1);
                    if (e==showSoftInputViews.get(app_to_tab_app[c.app_id])) {  
                        showSoftInputViews.set(app_to_tab_app[c.app_id], null);
                    }
                }
            }
        }
        // One past the last control shown, in control indexes. Example: 6 children, position 3,
        // ctrl_pos 1 gives 4, so controls 0 to 3 map to children 2 to 5.
        int last_i = c.parent.getChildCount() + c.ctrl_pos - c.position;
        if (forms.apps[c.app_id].screens.get(c.screen_pos).options == 1 
            || forms.apps[c.app_id].screens.get(c.screen_pos).options == 2 
            || forms.apps[c.app_id].screens.get(c.screen_pos).options == 4 
            || forms.apps[c.app_id].screens.get(c.screen_pos).options == 5) {
            // On screens with options 1, 2, 4 or 5 the last child is left out of the scan.
            last_i -= 1;
        }
        // Walks back to the last edit; last_i ends one past it, or 0 if the page has none.
        while (!(last_i == 0)) {
            if ((del && ((last_i - 1) == c.ctrl_pos)) || !(FormsInput.class.isAssignableFrom(forms_page.controls.get(last_i - 1).getClass()))
                 || ((FormsInput) forms_page.controls.get(last_i - 1)).options == 13 
                 || ((FormsInput) forms_page.controls.get(last_i - 1)).options == 1
                 || ((FormsInput) forms_page.controls.get(last_i - 1)).options == 12) {
            } else {
                break;
            }
            last_i -= 1;
        }
        int i = 0;
        // Walks forward to the first edit; i stays 0 when no edit exists.
        while (i < last_i) {
            if ((del && i == c.ctrl_pos) || !(FormsInput.class.isAssignableFrom(forms_page.controls.get(i).getClass()))
                 || (((FormsInput) forms_page.controls.get(i)).options == 13)
                 || (((FormsInput) forms_page.controls.get(i)).options == 1)
                 || (((FormsInput) forms_page.controls.get(i)).options == 12)) {
            } else {
                break;
            }
            i += 1;
        }
        if (!(last_i == 0)) { // found edit
            TextView e = (TextView) ((LinearLayout) c.parent.getChildAt(last_i - 1 + c.position - c.ctrl_pos)).getChildAt(1);
            // done if last edit
            if (last_i == forms_page.controls.size() && ((forms.apps[c.app_id].screens.get(c.screen_pos).options == 1) 
                || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 2) 
				|| (forms.apps[c.app_id].screens.get(c.screen_pos).options == 4) 
                || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 5))) {
                // The last edit gets a different IME value only when it is also the page's last
                // control on these screen types.
                e.setImeOptions(301989890);
            } else {
                e.setImeOptions(301989894);
            }
            last_i -= 1;
            // Every edit from the first up to the one before the last gets the same IME value.
            while (!(last_i == i)) {
                if ((!del || !((last_i - 1) == c.ctrl_pos)) && FormsInput.class.isAssignableFrom(forms_page.controls.get(last_i - 1).getClass()) 
                    && ((FormsInput) forms_page.controls.get(last_i - 1)).options != 13 
                    && ((FormsInput) forms_page.controls.get(last_i - 1)).options != 1 
                    && ((FormsInput) forms_page.controls.get(last_i - 1)).options != 12) {
                    e = (TextView) ((LinearLayout) c.parent.getChildAt(last_i - 1 + c.position - c.ctrl_pos)).getChildAt(1);
                    ((TextView)e).setImeOptions(301989893);
                }
                last_i -= 1;
            }
			
            // On these screen types, outside app 2, the first edit becomes the tab's soft input
            // target when it is the control described by c.
            if (!(c.app_id == 2) && (((forms.apps[c.app_id].screens.get(c.screen_pos).options == 1) 
                    || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 2) 
					|| (forms.apps[c.app_id].screens.get(c.screen_pos).options == 4) 
                    || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 5)) && (i == c.ctrl_pos))) {
                e = (TextView) ((LinearLayout) c.parent.getChildAt(c.position + i - c.ctrl_pos)).getChildAt(1);
                e = (TextView) e;
                showSoftInputViews.set(app_to_tab_app[c.app_id], e);
            }
        }
    }
	
    // after removing a control

    public void remove_config_switch(FormsSwitch forms_switch) {
        config_view_info c = find_config_view(forms_switch);
        if (c != null) {
            // Runs while the row is still attached, because the IME scan reads child counts and
            // child indexes that include it.
            update_ime_actions(c, true);
            View v = c.parent.getChildAt(c.position);
            switch (forms_switch.options) {
            case 0:
                ((TableRow)((LinearLayout)v).getChildAt(1)).removeAllViews();
                break;
            }
            ((LinearLayout)v).removeAllViews();
            ((ViewGroup)v.getParent()).removeView(v);
            finit_config_screen(c);
        }
    }
					
    // after changing the title

    public void update_config_switch_title(FormsSwitch forms_switch, String title) {
        config_view_info c = find_config_view(forms_switch);
        if (c != null) {
            LinearLayout ll = (LinearLayout)c.parent.getChildAt(c.position);
            switch (forms_switch.options) {
            case 0:
            case 1:
                {
                    TextView t = (TextView)ll.getChildAt(0);
                    // The aligned minimum width applies only to a non-empty title, so rows without
                    // one reserve no column.
                    t.setMinimumWidth((title != null && !title.equals(""))?config_align_width:0);
                    t.setText(title);
                }
                break;
            case 4:
                {
                    Button b = (Button)ll.getChildAt(0);
                    b.setText(title);
                    // The dropdown adapter is kept as the tag of the row's first child.
                    ConfigSwitchIconArrayAdapter a = (ConfigSwitchIconArrayAdapter)ll.getChildAt(0).getTag();
                    a.prompt = title;
                }
                break;
            default:
                {
                    ConfigSwitchArrayAdapter a = (ConfigSwitchArrayAdapter)ll.getChildAt(0).getTag();
                    Button b = (Button)ll.getChildAt(0);
                    String t = (title != null)?title:"";
                    String s = "";
                    if (a.selection >= 0 && a.selection < forms_switch.values.size()) {
                        s = forms_switch.values.get(a.selection);
                    }
                    // Button text is the title, a newline, then the selected value. The span
                    // covers only the value: title "Mode" and value "Auto" give 5 to 9. An
                    // out-of-range selection gives an empty value and an empty span.
                    SpannableString config_switch_text = new SpannableString(t + "\n" + s);
                    config_switch_text.setSpan(config_switch_value_font, t.length() + 1, t.length() + 1 + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.setText(config_switch_text);
                    a.prompt = title;
                }
                break;
            }
        }
    }

    // after changing the (selected) value

    public void update_config_switch_value(FormsSwitch forms_switch, int index) {
        config_view_info c = find_config_view(forms_switch);
        if (c != null) {
            LinearLayout ll = (LinearLayout)c.parent.getChildAt(c.position);
            switch (forms_switch.options) {
            case 0:
                {
                    TableRow tr = (TableRow)ll.getChildAt(1);
                    // Only the button at forms_switch.index shows text, and the button for the
                    // last value uses the active colours.
                    for (int i = 0; i < tr.getChildCount(); i++) {
                        Button b = (Button)tr.getChildAt(i);
                        if (i == forms_switch.index) {
                            if (i == forms_switch.num_values - 1) {
                                b.setBackgroundResource(R.drawable.config_switch_active_bg_selector);
                            } else {
                                b.setBackgroundResource(R.drawable.config_switch_inactive_bg_selector);
                            }
                        } else {
                            b.setBackgroundResource(R.drawable.config_switch_bg_selector);
                        }
                        if (i == forms_switch.num_values - 1) {
                            b.setTextColor(config_text_active_color);
                        } else {
                            b.setTextColor(config_text_inactive_color);
                        }
                        String b_text = "";
                        if (i == forms_switch.index) {
                            if (forms_switch.values.get(i) != null) {
                                b_text = forms_switch.values.get(i);
                            } else {
                                // A null value text falls back to "O" for index 0 and "I" for any
                                // other index.
                                if (i != 0) {
                                    b_text = "I";
                                } else {
                                    b_text = "O";
                                }
                            }
                        }
                        b.setText(b_text);
                    }
                }
                break;
            case 1:
                {
                    Button b = (Button)ll.getChildAt(0);
                    // The checked drawable is shown when index is 0.
                    b.setCompoundDrawablesWithIntrinsicBounds(0, 0, ((forms_switch.index == 0)?R.drawable.ic_checkbox_checked:R.drawable.ic_checkbox_normal), 0);
                }
                break;
            case 4:
                {
                    ConfigSwitchIconArrayAdapter a = (ConfigSwitchIconArrayAdapter)ll.getChildAt(0).getTag();
                    // The icon dropdown takes the passed index, while cases 0 and 1 read
                    // forms_switch.index.
                    a.selection = index;
                    Integer i = forms_pictogram_map.get(a.getItem(a.selection));
                    a.parent_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, (i != null)?i:0, 0);
                }
                break;
            default:
                {
                    ConfigSwitchArrayAdapter a = (ConfigSwitchArrayAdapter)ll.getChildAt(0).getTag();
                    a.selection = index;
                    String t = (forms_switch.title != null)?forms_switch.title:"";
                    String v = "";
                    if (a.selection >= 0 && a.selection < forms_switch.values.size()) {
                        v = forms_switch.values.get(a.selection);
                    }
                    SpannableString config_switch_text = new SpannableString(t + "\n" + v);
                    config_switch_text.setSpan(config_switch_value_font, t.length() + 1, t.length() + 1 + v.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    a.parent_view.setText(config_switch_text);
                    // When symbols is set, it must have an entry for the current selection, and
                    // that entry must be a valid index into forms_symbol_icons.
                    a.parent_view.setCompoundDrawablesWithIntrinsicBounds((forms_switch.symbols != null)?forms_symbol_icons[forms_switch.symbols[a.selection]]:0, 0, 0, 0);
                }
                break;
            }
        }
    }

    // after changing the value texts

    public void update_config_switch_texts(FormsSwitch forms_switch) {
        config_view_info c = find_config_view(forms_switch);
        if (c != null) {
            LinearLayout ll = (LinearLayout)c.parent.getChildAt(c.position);
            switch (forms_switch.options) {
            case 0:
                {
                    TableRow tr = (TableRow)ll.getChildAt(1);
                    for (int i = 0; i < tr.getChildCount(); i++) {
                        Button b = (Button)tr.getChildAt(i);
                        if (i == forms_switch.index) {
                            // Only the selected button's text is refreshed, and a null value is
                            // set as it is.
                            b.setText(forms_switch.values.get(i));
                        }
                    }
                }
                break;
            // Checkbox and icon switches show no value text, so they have nothing to refresh.
            case 1:
            case 4:
                break;
            default:
                {
                    ConfigSwitchArrayAdapter a = (ConfigSwitchArrayAdapter)ll.getChildAt(0).getTag();
                    String t = (forms_switch.title != null)?forms_switch.title:"";
                    String v = "";
                    if (a.selection >= 0 && a.selection < forms_switch.values.size()) {
                        v = forms_switch.values.get(a.selection);
                    }
                    SpannableString config_switch_text = new SpannableString(t + "\n" + v);
                    config_switch_text.setSpan(config_switch_value_font, t.length() + 1, t.length() + 1 + v.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    a.parent_view.setText(config_switch_text);
                }
                break;
            }
        }
    }

    // after changing symbols

    public void update_config_switch_symbols(FormsSwitch forms_switch) {
        config_view_info c = find_config_view(forms_switch);
        if (c != null) {
            LinearLayout ll = (LinearLayout)c.parent.getChildAt(c.position);
            switch (forms_switch.options) {
            case 0:
            case 1:
            case 4:
                break;
            default:
                {
                    ConfigSwitchArrayAdapter a = (ConfigSwitchArrayAdapter)ll.getChildAt(0).getTag();
                    a.parent_view.setCompoundDrawablesWithIntrinsicBounds((forms_switch.symbols != null)?forms_symbol_icons[forms_switch.symbols[a.selection]]:0, 0, 0, 0);
                    // Redraws the open dropdown rows so they pick up the new symbols.
                    a.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    // after changing readonly status

    public void update_config_switch_readonly(FormsSwitch forms_switch, boolean on) {
        config_view_info c = find_config_view(forms_switch);
        if (c != null) {
            LinearLayout ll = (LinearLayout)c.parent.getChildAt(c.position);
            switch (forms_switch.options) {
            case 0:
                {
                    TableRow tr = (TableRow)ll.getChildAt(1);
                    for (int i = 0; i < tr.getChildCount(); i++) {
                        Button b = (Button)tr.getChildAt(i);
                        b.setEnabled(!on);
                    }
                }
                break;
            case 1:
                {
                    ImageButton b = (ImageButton)ll.getChildAt(0);
                    b.setEnabled(!on);
                }
                break;
            case 4:
                {
                    Button b = (Button)ll.getChildAt(0);
                    b.setEnabled(!on);
                }
                break;
            default:
                {
                    Button b = (Button)ll.getChildAt(0);
                    b.setEnabled(!on);
                }
                break;
            }
        }
    }

    // scroll a control into view and show the soft input for it
    public void activate_control(FormsControl forms_control) {
        config_view_info c = find_config_view(forms_control);
        if (c != null) {
            View v = c.parent.getChildAt(c.position);
            // The rectangle is in the row's own coordinates, so the whole row is scrolled into
            // view.
            Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
            v.requestRectangleOnScreen(r, false);
            Forms forms = PhoneAndroidService.instance().forms;
            // Soft input is requested only for input controls on screens with options 1, 2, 4 or
            // 5, and the edit is child 1 of the row.
            if (((forms.apps[c.app_id].screens.get(c.screen_pos).options == 1) 
                || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 2) 
				 || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 4)
                || (forms.apps[c.app_id].screens.get(c.screen_pos).options == 5)) 
                && FormsInput.class.isAssignableFrom(forms_control.getClass())) {
                TextView e = (TextView) ((LinearLayout) c.parent.getChildAt(c.position)).getChildAt(1);
                app_show_soft_input(c.app_id, e);
            }
        }
    }

    public void show_app(int app_id) {
        // Brings back the stored soft input target only when the shown app shares its tab with the
        // active app.
        if (app_to_tab_app[app_id] == app_to_tab_app[activeApp]) {
            if (showSoftInputViews.get(app_to_tab_app[activeApp]) != null) {
                app_show_soft_input(app_id, showSoftInputViews.get(app_to_tab_app[activeApp]));
            }
        }
        // One-time start step. Once app 4 exists, the flag is set before switch_app is called, so
        // the step never runs twice. It moves away from app 0 to app 1.
        if (!PhoneAndroidService.instance().serviceStartInitialized && get_forms_app(4) != null) {
            PhoneAndroidService.instance().serviceStartInitialized = true;
            if (activeApp == 0) {
                switch_app(1, false, false);
            }
        }
    }

	}
