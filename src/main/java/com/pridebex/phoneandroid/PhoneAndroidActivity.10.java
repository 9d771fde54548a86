package com.pridebex.phoneandroid;

import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {

        public int config_height;
        public int config_text_size;
        public int config_text_large_size;
        public InputFilter[] config_filters_ip_address;
        public int config_text_color;
        public int config_text_hint_color;
        public int config_text_mark_color;
        public int config_text_margin;
        public int config_indent;
        public int config_align_width;
        public int heading_text_size;
        public int heading_text_color;
        public boolean lockedPresentation;
        public TextAppearanceSpan config_switch_value_font;
        public List<MessageData> message_data_list;
        private EditText phone_edit_text_number;
        private int playing_ringtone;
        private List<RingtoneCursorAdapter> ringtone_adapter_table;
        private List<Boolean> ringtone_adapter_used;
        private RingtoneManager ringtone_manager;

        private class ViewTextWatcher implements TextWatcher {
            public EditText view;
            public FormsInput forms_input;
            public boolean added;

            public ViewTextWatcher(EditText view) {
                this.view = view;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (PhoneAndroidService.isReady()) {
                    // The watcher is looked up through the view's tag, which add_config_input sets
                    // to this same watcher, so the event always goes to the FormsInput stored
                    // there. The event is dropped while the service is not ready.
                    forms_queue_dispatch(new FormsQueueElement(((ViewTextWatcher) (view.getTag())).forms_input, view) {
                        @Override
                        public void run() {
                            FormsInput forms_input = (FormsInput) forms_object;
                            forms_input.event_input_changed(((EditText) view).getText().toString());
                        }
                    });

                }
            }
        }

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

        public void add_config_input(FormsInput forms_input) {
            config_view_info c = find_config_view(forms_input);
            if (c != null) {
                init_config_screen(c);

                // Row layout used by every other config_input method: child 0 is the title
                // TextView, or the ringtone Button for options 13, and child 1 is the value view.
                // Options 13 has no child 1.
                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
                // Options 11 and 12 stack the title above a multi-line message field. Other
                // options keep the title to the left of the field.
                ll.setOrientation(forms_input.options == 11 || forms_input.options == 12 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                ll.setBaselineAligned(false);
                ll.setLayoutParams(ll_lp);
                ((LinearLayout) (c.parent)).addView(ll, c.position, ll_lp);

                if (forms_input.options == 13) {
                    Button b = new Button(this);
                    LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, config_height, 1);
                    b_lp.setMargins(config_text_margin, 0,0,0);
                    b.setLayoutParams(b_lp);
                    b.setBackgroundResource(R.drawable.config_spinner_bg_selector);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
                    b.setTextColor(config_text_color);
                    b.setLines(2);
                    b.setEllipsize(TextUtils.TruncateAt.END);
                    b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    b.setFocusable(true);
                    b.setOnClickListener(ringtone_dropdown_click_listener);

                    // Ringtone adapters are pooled: take the first one marked unused, or create
                    // one if all are taken. ringtone_adapter_table and ringtone_adapter_used are
                    // parallel lists and must always grow together.
                    int i;
                    for (i = 0; i < ringtone_adapter_table.size(); i++)
                        if (!ringtone_adapter_used.get(i))
                            break;
                    RingtoneCursorAdapter a;
                    if (i < ringtone_adapter_table.size()) {
                        a = ringtone_adapter_table.get(i);
                        ringtone_adapter_used.set(i, true);
                    }
                    else {
                        a = new RingtoneCursorAdapter(this, ringtone_manager.getCursor());
                        ringtone_adapter_table.add(a);
                        ringtone_adapter_used.add(Boolean.valueOf(true));
                    }
                    a.parent_view = b;

                    // Preselect the system default ringtone. If it is not in the list (i < 0), the
                    // button stays without text until a value arrives.
                    i = ringtone_manager.getRingtonePosition(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
                    if (i >= 0) {
                        a.selection = i;
                        a.getCursor().moveToPosition(i);
                        String title = forms_input.title != null ? forms_input.title : "";
                        String val = a.getCursor().getString(RingtoneManager.TITLE_COLUMN_INDEX);
                        SpannableString config_switch_text = new SpannableString(title + "\n" + val);
                        // The value span starts just after the newline. For example, title "Ring"
                        // (4 chars) and val "Bell" give "Ring\nBell", with the span covering 5..9.
                        config_switch_text.setSpan(config_switch_value_font, title.length() + 1, title.length() + 1 + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        b.setText(config_switch_text);
                    }

                    a.forms_input = forms_input;
                    b.setTag(a);
                    ll.addView(b, b_lp);
                }
                else {
                    TextView t = new TextView(this);
                    LinearLayout.LayoutParams t_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, config_height, 0);
                    t_lp.setMargins(config_text_margin, 0,0,0);
                    t.setLayoutParams(t_lp);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
                    t.setTextColor(config_text_color);
                    t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    if (forms_input.options == 11 || forms_input.options == 12)
                        t.setVisibility(View.GONE);
                    ll.addView(t, t_lp);

                    TextView e;
                    // Options 1 and 12 get a plain read-only TextView with no watcher or tag. The
                    // other update methods therefore avoid casting child 1 to EditText for these
                    // options.
                    if (forms_input.options == 1 || forms_input.options == 12) {
                        e = new TextView(this);
                        e.setBackgroundResource(R.drawable.config_input_bg_readonly);
                    }
                    else {
                        e = new PageEditText(this);
                        e.setBackgroundResource(R.drawable.config_input_bg);
                        e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
                        e.setOnEditorActionListener(config_input_editor_action_listener);
                        e.setOnFocusChangeListener(app_focus_change_listener);
                        ViewTextWatcher tw = new ViewTextWatcher((EditText) e);
                        tw.forms_input = forms_input;
                        e.setTag(tw);
                    }

                    LinearLayout.LayoutParams e_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                    e_lp.setMargins(config_text_margin, 0,0,0);

                    int flag_no_suggestions = 0;
                    // The no-suggestions flag is only added on ECLAIR and later. Password options
                    // 8 and 9 and message options 11 and 12 never get it.
                    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
                        flag_no_suggestions = 524288; // InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    int input_type;
                    switch (forms_input.options) {
                        // Unknown options fall through to the same input type as option 1.
                        default:
                        case 1:
                            input_type = InputType.TYPE_CLASS_TEXT | flag_no_suggestions | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            break;

                        case 2:
                            input_type = InputType.TYPE_CLASS_TEXT | flag_no_suggestions | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            e.setFilters(config_filters_ip_address);
                            break;

                        case 3:
                            input_type = InputType.TYPE_CLASS_TEXT | flag_no_suggestions | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            break;

                        case 4:
                            input_type = InputType.TYPE_CLASS_NUMBER;
                            break;

                        case 5:
                            input_type = InputType.TYPE_CLASS_PHONE;
                            break;

                        case 6:
                            input_type = InputType.TYPE_CLASS_TEXT | flag_no_suggestions | InputType.TYPE_TEXT_VARIATION_NORMAL;
                            break;

                        case 7:
                            input_type = InputType.TYPE_CLASS_TEXT | flag_no_suggestions | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_FILTER;
                            break;

                        case 8:
                            input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                            break;

                        case 9:
                            input_type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                            break;

                        case 10:
                            input_type = InputType.TYPE_CLASS_TEXT | flag_no_suggestions | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            break;

                        case 11:
                        case 12:
                            input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            break;
                    }
                    e.setInputType(input_type);
                    // Options 5 and 6 in app 2 are the phone number field. They get larger text
                    // and a backspace button, and they are registered as phone_edit_text_number.
                    e.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.app_id == 2 && (forms_input.options == 5 || forms_input.options == 6) ? config_text_large_size : config_text_size);
                    e.setTextColor(config_text_color);
                    e.setHintTextColor(config_text_hint_color);

                    e.setLayoutParams(e_lp);
                    e.setMinimumHeight(config_height);

                    // Only types without MULTI_LINE (options 4 to 9) become single-line scrolling
                    // fields. Options 8 and 9 also mask the text as a password.
                    if ((input_type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                        e.setHorizontallyScrolling(false);
                        e.setGravity(forms_input.options == 11 || forms_input.options == 12 ? Gravity.TOP | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                    else {
                        e.setTransformationMethod(forms_input.options == 8 || forms_input.options == 9 ? new PasswordTransformationMethod() : new SingleLineTransformationMethod());
                        e.setLines(1);
                        e.setHorizontallyScrolling(true);
                        e.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }

                    ll.addView(e, e_lp);

                    if (c.app_id == 2 && (forms_input.options == 5 || forms_input.options == 6)) {
                        ImageButton b = new ImageButton(this);
                        b.setImageResource(R.drawable.button_backspace_selector);
                        b.setBackgroundResource(R.drawable.bar_button_bg_selector);
                        b.setOnClickListener(config_input_backspace_click_listener);
                        b.setOnLongClickListener(config_input_backspace_long_click_listener);
                        b.setTag(forms_input);
                        LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(config_height, config_height, 0);
                        b.setLayoutParams(b_lp);
                        ll.addView(b, b_lp);

                        phone_edit_text_number = (EditText)e;
                        update_phone_screen();
                    }

                    if (c.app_id == 2 && forms_input.options == 12 && (get_forms_screen(c.app_id, c.screen_pos).options == 3 || get_forms_screen(c.app_id, c.screen_pos).options == 4 || get_forms_screen(c.app_id, c.screen_pos).options == 5)) {
                        /* Find the corresponding message data object and update the visibility of Hookoff and Reject Button of the Message. */
                        FormsApp phone_app = get_forms_app(2);
                        int message_pos = 0;
                        // Count the message screens (options 3, 4 or 5) before this one, starting
                        // at screen 1. For example, screens 1..3 with options 3, 0, 4 and
                        // screen_pos 4 give message_pos 2. The result must be a valid index into
                        // message_data_list.
                        for (int j = 1; j < c.screen_pos; j++)
                            if (phone_app.screens.get(j).options == 3 || phone_app.screens.get(j).options == 4 || phone_app.screens.get(j).options == 5)
                                message_pos ++;

                        MessageData data = message_data_list.get(message_pos);
                        data.message_buttons.setVisibility(lockedPresentation ? View.GONE : View.VISIBLE);
                        data.locked_hookoff_reject.setVisibility(lockedPresentation ? View.VISIBLE : View.GONE);
                    }
                }

                // The page's read-only state is applied after the row is built, so new inputs on a
                // read-only page start disabled.
                update_config_input_readonly(forms_input, get_forms_page(c.app_id, c.screen_pos, c.page_pos).readonly);
                update_ime_actions(c, false);
            }
        }

        public void remove_config_input(FormsInput forms_input) {
            config_view_info c = find_config_view(forms_input);
            if (c != null) {
                // IME actions are updated while the row is still at c.position, before the row is
                // removed.
                update_ime_actions(c, true);

                LinearLayout ll = (LinearLayout) (c.parent.getChildAt(c.position));
                if (forms_input.options == 13) {
                    // Stop any preview started from this ringtone list before its adapter is
                    // released.
                    ringtone_manager.stopPreviousRingtone();
                    playing_ringtone = -1;
                    RingtoneCursorAdapter a = (RingtoneCursorAdapter) (ll.getChildAt(0).getTag());
                    // Return the adapter to the pool. The ringtone button is child 0 of the row
                    // and carries its adapter as its tag.
                    ringtone_adapter_used.set(ringtone_adapter_table.indexOf(a), false);
                }
                else {
                    // Only editable inputs can hold the soft keyboard. Options 1 and 12 are plain
                    // TextViews.
                    if (forms_input.options != 1 && forms_input.options != 12)
                        app_hide_soft_input_from_view(c.app_id, ll.getChildAt(1));

                    if (c.app_id == 2 && (forms_input.options == 5 || forms_input.options == 6)) {
                        // Clear the phone number reference so update_phone_screen no longer uses a
                        // removed view.
                        phone_edit_text_number = null;
                        update_phone_screen();
                    }
                }

                ll.removeAllViews();
                ((ViewGroup) (ll.getParent())).removeView(ll);

                finit_config_screen(c);
            }
        }

        public void update_config_input_title(FormsInput forms_input, String title) {
            config_view_info c = find_config_view(forms_input);
            if (c != null) {
                LinearLayout ll = (LinearLayout) (c.parent.getChildAt(c.position));
                if (forms_input.options == 13) {
                    RingtoneCursorAdapter a = (RingtoneCursorAdapter) (ll.getChildAt(0).getTag());
                    String switch_title = forms_input.title != null ? forms_input.title : "";
                    String val = a.getCursor().getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    SpannableString config_switch_text = new SpannableString(switch_title + "\n" + val);
                    config_switch_text.setSpan(config_switch_value_font, switch_title.length() + 1, switch_title.length() + 1 + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    a.parent_view.setText(config_switch_text);

                    a.prompt = title;
                }
                else {
                    TextView t = (TextView) (ll.getChildAt(0));
                    if (c.app_id == 2 && (forms_input.options == 5 || forms_input.options == 6))
                        t.setMinimumWidth(0);
                    else
                        t.setMinimumWidth(title != null && !title.equals("") ? config_align_width : 0);
                    t.setText(title);
                    // For the vertical message layouts, an empty or null title is hidden so that
                    // it does not leave a blank line.
                    if (forms_input.options == 11 || forms_input.options == 12)
                        t.setVisibility(title == null || title.equals("") ? View.GONE : View.VISIBLE);
                }
            }
        }

        public void update_config_input_value(FormsInput forms_input, String value) {
            config_view_info c = find_config_view(forms_input);
            if (c != null) {
                LinearLayout ll = (LinearLayout) (c.parent.getChildAt(c.position));
                if (forms_input.options == 13) {
                    if (value != null) {
                        RingtoneCursorAdapter a = (RingtoneCursorAdapter) (ll.getChildAt(0).getTag());
                        // An unknown or unparsable URI falls back to the default ringtone. If
                        // neither is found, the selection and text stay unchanged.
                        int i = ringtone_manager.getRingtonePosition(Uri.parse(value));
                        if (i < 0)
                            i = ringtone_manager.getRingtonePosition(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
                        if (i >= 0) {
                            a.selection = i;
                            a.getCursor().moveToPosition(i);
                            String title = forms_input.title != null ? forms_input.title : "";
                            String val = a.getCursor().getString(RingtoneManager.TITLE_COLUMN_INDEX);
                            SpannableString config_switch_text = new SpannableString(title + "\n" + val);
                            config_switch_text.setSpan(config_switch_value_font, title.length() + 1, title.length() + 1 + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            a.parent_view.setText(config_switch_text);
                        }
                    }
                }
                else if (forms_input.options == 1 || forms_input.options == 12) {
                    if (value != null) {
                        TextView e = (TextView) (ll.getChildAt(1));
                        e.setText(value);
                    }
                }
                else {
                    EditText e = (EditText) (ll.getChildAt(1));
                    ViewTextWatcher tw = (ViewTextWatcher) (e.getTag());
                    if (value != null) {
                        // Detach the watcher before setting text from the model, so that a value
                        // pushed in here is not sent back through event_input_changed as if the
                        // user had typed it.
                        if (tw.added) {
                            e.removeTextChangedListener(tw);
                            tw.added = false;
                        }

                        e.setText(value, TextView.BufferType.EDITABLE);
                        // Put the cursor at the end of the new text.
                        if (e.getText().length() != 0)
                            e.setSelection(e.getText().length());
                    }

                    // The watcher is first attached here, even when value is null, so edits are
                    // only reported after the first value update. The added flag keeps it from
                    // being registered twice.
                    if (!tw.added) {
                        e.addTextChangedListener(tw);
                        tw.added = true;
                    }
                }
            }
        }

        public void update_config_input_readonly(FormsInput forms_input, boolean readonly) {
            config_view_info c = find_config_view(forms_input);
            if (c != null) {
                LinearLayout ll = (LinearLayout) (c.parent.getChildAt(c.position));
                // For ringtones the button itself is enabled or disabled. Otherwise the value view
                // at child 1 is.
                if (forms_input.options == 13)
                    ll.getChildAt(0).setEnabled(!readonly);
                else
                    ll.getChildAt(1).setEnabled(!readonly);
            }
        }

        /**
         * Options 1 and 3 use the subdir background, options 12 uses the heading background, and
         * all other values use the action background.
         */
        public static int config_button_bg_resource_id(FormsButton forms_button) {
            int res_id;

            switch (forms_button.options) {
            default:
                res_id = R.drawable.config_action_bg_selector;
                break;

            case 1:
            case 3:
                res_id = R.drawable.config_subdir_bg_selector;
                break;

            case 12:
                res_id = R.drawable.config_heading_bg;
                break;
            }

            return res_id;
        }

        private boolean do_config_subdir_click(final FormsButton forms_button) {
            Forms forms = PhoneAndroidService.instance().forms;
            // Each level is checked before use because app 5's tree may be incomplete. Only
            // controls 4 and 5 of page 4 of screen 0 are handled locally, through do_dir_back, and
            // they return false.
            if (forms.apps[5] != null
                    && forms.apps[5].screens != null
                    && forms.apps[5].screens.size() > 0
                    && forms.apps[5].screens.get(0) != null
                    && forms.apps[5].screens.get(0).pages != null
                    && forms.apps[5].screens.get(0).pages.size() > 4
                    && forms.apps[5].screens.get(0).pages.get(4) != null
                    && forms.apps[5].screens.get(0).pages.get(4).controls != null) {
                int i = forms.apps[5].screens.get(0).pages.get(4).controls.indexOf(forms_button);
                if (i == 4) {
                    do_dir_back(2, false);
                    return false;
                }
                else if (i == 5) {
                    do_dir_back(1, false);
                    return false;
                }
            }

            // Returns true only when the subdir press was accepted, after waiting for the forms
            // queue.
            if (forms_button.event_subdir_press(false)) {
                forms_queue_wait();
                return true;
            }
            else
                return false;
        }

        public void add_config_button(FormsButton forms_button) {
            config_view_info c = find_config_view(forms_button);
            if (c != null) {
                init_config_screen(c);

                // Options 2 and 12 are plain text rows, with 12 drawn as a heading aligned to the
                // bottom. They add no IME actions.
                if (forms_button.options == 2 || forms_button.options == 12) {
                    TextView t = new TextView(this);
                    LinearLayout.LayoutParams t_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
                    t_lp.setMargins(config_text_margin, 0,0,0);
                    t.setLayoutParams(t_lp);
                    t.setTag(forms_button);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, forms_button.options == 12 ? heading_text_size : config_text_size);
                    t.setMinimumHeight(config_height);
                    t.setGravity(forms_button.options == 12 ? Gravity.BOTTOM | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    t.setTextColor(forms_button.options == 12 ? heading_text_color : config_text_color);
                    if (forms_button.options == 12)
                        t.setBackgroundResource(config_button_bg_resource_id(forms_button));
                    ((LinearLayout) (c.parent)).addView(t, c.position, t_lp);
                }
                else {
                    Button b = new Button(this);
                    LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, config_height, 0);
                    b.setLayoutParams(b_lp);
                    b.setTag(forms_button);
                    b.setBackgroundResource(config_button_bg_resource_id(forms_button));
                    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
                    b.setTransformationMethod(new SingleLineTransformationMethod());
                    b.setLines(1);
                    b.setEllipsize(TextUtils.TruncateAt.END);
                    // Options 8 without a symbol shows centered text.
                    b.setGravity(forms_button.options == 8 && forms_button.symbol == 0 ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    b.setFocusable(true);

                    switch (forms_button.options) {
                    case 0:
                        b.setTextColor(config_text_color);

                        b.setOnClickListener(config_subdir_click_listener);

                        ((LinearLayout) (c.parent)).addView(b, c.position, b_lp);
                        break;

                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                        {
                            // Expandable entries are a vertical container: child 0 is the button
                            // or inflated row, and child 1 is the indented ll_tree for
                            // sub-entries. remove_config_button depends on this order.
                            LinearLayout ll = new LinearLayout(this);
                            LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.setBaselineAligned(false);
                            ll.setLayoutParams(ll_lp);
                            ((LinearLayout) (c.parent)).addView(ll, c.position, ll_lp);

                            // Options 4 and 5 replace b with the button from the inflated row, so
                            // the Button built above is discarded for them. Their hookoff button
                            // stays hidden here.
                            if (forms_button.options == 4) {
                                LayoutInflater inflater = getLayoutInflater();
                                View row = inflater.inflate(R.layout.rowlistentry, ll, false);
                                b = (Button) (row.findViewById(R.id.row_listentry_button));
                                b.setTag(forms_button);
                                b.setOnClickListener(config_subdir_click_listener);

                                ImageView image = (ImageView) (row.findViewById(R.id.row_listentry_photo));
                                image.setImageResource(R.drawable.ic_photo_unknown_person);
                                ImageButton hookoff = (ImageButton) (row.findViewById(R.id.row_listentry_hookoff));
                                hookoff.setVisibility(View.GONE);

                                ll.addView(row);
                            }
                            else if (forms_button.options == 5) {
                                LayoutInflater inflater = getLayoutInflater();
                                View row = inflater.inflate(R.layout.rowdirentry, ll, false);
                                b = (Button) (row.findViewById(R.id.row_direntry_button));
                                b.setTag(forms_button);
                                b.setOnClickListener(config_subdir_click_listener);

                                ImageButton hookoff = (ImageButton) (row.findViewById(R.id.row_direntry_hookoff));
                                hookoff.setVisibility(View.GONE);

                                ll.addView(row);
                            }
                            else {
                                b.setTextColor(forms_button.options == 8 ? config_text_color : config_text_mark_color);

                                b.setOnClickListener(config_subdir_click_listener);

                                ll.addView(b, b_lp);
                            }

                            LinearLayout ll_tree = new LinearLayout(this);
                            LinearLayout.LayoutParams ll_tree_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
                            ll_tree_lp.setMargins(config_indent, 0,0,0);
                            ll_tree.setOrientation(LinearLayout.VERTICAL);
                            ll_tree.setBaselineAligned(false);
                            ll_tree.setLayoutParams(ll_tree_lp);
                            ll.addView(ll_tree, ll_tree_lp);
                        }
                        break;

                    default:
                        b.setTextColor(config_text_color);

                        b.setOnClickListener(config_button_click_listener);

                        ((LinearLayout) (c.parent)).addView(b, c.position, b_lp);
                        break;
                    }

                    update_ime_actions(c, false);
                }
            }
        }

        public void remove_config_button(FormsButton forms_button) {
            config_view_info c = find_config_view(forms_button);
            if (c != null) {
                update_ime_actions(c, true);

                View v = c.parent.getChildAt(c.position);
                switch (forms_button.options) {
                default:
                    break;

                case 1:
                case 3:
                case 4:
                case 5:
                case 8:
                    ((LinearLayout) (((LinearLayout) v).getChildAt(1))).removeAllViews();
                    ((LinearLayout) v).removeAllViews();
                    break;
                }

                ((ViewGroup) (v.getParent())).removeView(v);

                finit_config_screen(c);
            }
        }
}
