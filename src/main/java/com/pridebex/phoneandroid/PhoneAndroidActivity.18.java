package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main screen of the phone client. It holds look values, lookup tables and view wiring, and
 * mirrors the state kept by PhoneAndroidService. The screen is a horizontal scroll of app pages
 * with a tab bar that picks the page.
 */
public class PhoneAndroidActivity 
    extends Activity 
    implements FilterQueryProvider {

    /**
     * Set to the most recently created activity in onCreate, before super.onCreate, and never
     * cleared here.
     */
    static PhoneAndroidActivity instance;

    /*
     * Look Definitions
     */
    
    public int dropdown_dialog_title_color;
    public int dropdown_dialog_title_size;
    public int dropdown_prompt_height;
    
    /**
     * These two are static, so every onCreate recomputes them and the value is shared by all
     * instances of the activity.
     */
    public static int scroll_page_width;
    public static int fkey_fav_button_width;
    
    public int heading_text_size;
    public int heading_text_color;
    
    public int config_height;
    public int config_indent;
    public int config_align_width;
    public int config_text_margin;
    public int config_button_width;
    public int config_text_size;
    public int config_text_large_size;
    public int config_text_color;
    public int config_text_disabled_color;
    public int config_text_active_color;
    public int config_text_inactive_color;
    public int config_text_hint_color;
    public int config_text_dimmed_color;
    public int config_text_mark_color;
    public InputFilter [] config_filters_ip_address;
    public TextAppearanceSpan config_switch_value_font;
    public TextAppearanceSpan fav_subtitle_font;

    /*
     * PhoneAndroid UI
     */

    static public Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
    /**
     * Holds the system UI flags from the previous callback, so a change in the hide-navigation bit
     * can be detected.
     */
    int mLastSystemUiVisibility;
    View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener;
    private Handler mHandler;
    private PowerManager powerManager;
    
    public List<CallData> call_data_list;
    public List<MessageData> message_data_list;

    /**
     * Stays false while a global layout listener is pending on the scroll view, and is true at
     * once when the tree observer is no longer alive.
     */
    private boolean ready_to_scroll;
    /**
     * True only while forms.layout() runs from onCreate.
     */
    private boolean initially_layouting;
    
    private GestureDetector gesture_detector;
    private HorizontalScrollView scroll_view_app;
    
    /**
     * App index in the range 0..6, used as the index into app_to_tab_app.
     */
    private int activeApp;
    /**
     * Maps an app index (0..6) to a tab position (0..5). Apps 1 and 4 share tab 3, so there are
     * seven apps but only six tabs.
     */
    public static int [] app_to_tab_app;
    /**
     * Inverse of app_to_tab_app for tab positions 0..5. Tab 3 leads back to app 1 only, so no tab
     * selects app 4.
     */
    private static int [] tab_app_to_app;
    
    /**
     * The three tab tables are indexed by tab position and must stay in the same order.
     */
    private static int [] tab_app_resource_id_table;
    private static int [] tab_app_icons_normal;
    private static int [] tab_app_icons_active;
    
    /**
     * Index into list_filter_resource_id_table (0..3). It is 0 when onCreate runs, so the first
     * button starts as the active one.
     */
    private int listFilter;
    private static int [] list_filter_resource_id_table;
    
    private static int [] dir_domain_icons;
    public DirDomainData[] dir_domain_data;
    
    private static int [] forms_symbol_icons;
    private static int [] forms_symbol_icons_modified;
    private Map<String, Integer> forms_pictogram_map;
    private List<FormsQueueElement> forms_queue;
    
    List<FKeyData> fkey_data_list;
    
    List<FavPage> fav_page_list;
    
    public List<ListEntryData> listentry_data_list;
    ListEntryArrayAdapter listentry_array_adapter;
    
    public List<DirEntryData> direntry_data_list;
    DirEntryArrayAdapter direntry_array_adapter;

    private Map<String, Bitmap> picture_by_contact_id_cache;
    private Map<String, String> contact_id_by_number_cache;
    private Map<String, String> number_by_contact_id_cache;

    private RingtoneManager ringtone_manager;
    /**
     * Set to -1 in onCreate, which stands for no ringtone playing.
     */
    private int playing_ringtone;
    private List<RingtoneCursorAdapter> ringtone_adapter_table;
    private List<Boolean> ringtone_adapter_used;

    private boolean callPresentation;
    private boolean communicationUp;
    
    /**
     * Set to -1 in onCreate, which stands for no control selected.
     */
    private int selectedControl;

    private PowerManager.WakeLock presentationWakeLock;
    private PowerManager.WakeLock communicationWakeLock;
    private PowerManager.WakeLock brightWakeLock;
    private PowerManager.WakeLock dimmedWakeLock;
    
    private List<View> showSoftInputViews;
    private Button button_shutdown;
    
    private Configuration config;
    private int smallestScreenWidthPx;

    /**
     * Posted with a 3000 ms delay when a call intent arrives before registration is up. When it
     * fires it always reports the call as failed.
     */
    private Runnable outgoingCallIntentRunnable = new Runnable() {
        @Override
        public void run() {
            new_outgoing_call_failed();
        }
    };
    
    /**
     * The service is started before super.onCreate. When the service is already ready, its state
     * (forms, search text, call, audio mode and upload flags) is copied into the new views.
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        
        // Created in onCreate, so it posts to the main thread's looper.
        mHandler = new Handler();
        
        /*
         * Wake Locks
         */
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The presentation and communication locks use the same flags. ACQUIRE_CAUSES_WAKEUP turns
        // the screen on when a lock is acquired. ON_AFTER_RELEASE keeps the screen on for a short
        // time after release.
        presentationWakeLock = powerManager.newWakeLock (
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, 
                getString (R.string.app_name));
        communicationWakeLock = powerManager.newWakeLock (
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, 
                getString (R.string.app_name));
        // The dimmed and bright locks have no ON_AFTER_RELEASE, so the screen may go off as soon
        // as they are released.
        dimmedWakeLock = powerManager.newWakeLock (
                PowerManager.SCREEN_DIM_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP, 
                getString (R.string.app_name));
        brightWakeLock = powerManager.newWakeLock (
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP, 
                getString (R.string.app_name));

        instance = this;
        
        // Only starts the service if it is not ready yet. The rest of onCreate checks isReady()
        // again before touching the service.
        if (!PhoneAndroidService.isReady()) {
            startService(new Intent("android.intent.action.MAIN")
                    .setClass(this, PhoneAndroidService.class));
        }
        
        super.onCreate(icicle);

        config = getResources().getConfiguration();
        // Converts smallestScreenWidthDp to pixels with rounding. Example: 360 dp at density 2.0
        // gives 360 * 2.0 + 0.5 = 720.5, truncated to 720 px.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            smallestScreenWidthPx = (int) (config.smallestScreenWidthDp * 
                    (float)getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
        } else {
            // Older platforms lack smallestScreenWidthDp, so the smaller of display width and
            // height is used instead.
            smallestScreenWidthPx = getWindowManager().getDefaultDisplay().getWidth();
            if (getWindowManager().getDefaultDisplay().getHeight() < smallestScreenWidthPx)
                smallestScreenWidthPx = getWindowManager().getDefaultDisplay().getHeight();
        }
        
        forms_queue = new ArrayList<FormsQueueElement>();
        
        // In landscape, 60 dp is taken off the display width. Example: a width of 1280 px at
        // density 2.0 gives 1280 - 120 = 1160 px.
        scroll_page_width = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getWindowManager().getDefaultDisplay().getWidth() - (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 60, getApplicationContext().getResources().getDisplayMetrics())
                : getWindowManager().getDefaultDisplay().getWidth();
        // In landscape, another 60 dp is taken off before halving. Example: (1160 - 120) / 2 = 520
        // px. In portrait a 720 px page gives 360 px.
        fkey_fav_button_width = (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? scroll_page_width - (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 60, getApplicationContext().getResources().getDisplayMetrics())
                : scroll_page_width) / 2;
        
        config_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getApplicationContext()
                .getResources().getDisplayMetrics());
        config_indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getApplicationContext()
                .getResources().getDisplayMetrics());
        // One fifth of the page width. Example: 720 / 5 = 144 px.
        config_align_width = scroll_page_width / 5;
        config_button_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getApplicationContext()
                .getResources().getDisplayMetrics());
        config_text_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplicationContext()
                .getResources().getDisplayMetrics());
        config_text_size = getResources().getDimensionPixelSize(R.dimen.text_18sp);
        config_text_large_size = getResources().getDimensionPixelSize(R.dimen.text_22sp);
        config_text_color = getResources().getColor(R.color.text_white);
        config_text_disabled_color = getResources().getColor(R.color.text_grey);
        config_text_active_color = getResources().getColor(R.color.text_black);
        config_text_inactive_color = getResources().getColor(R.color.text_white);
        config_text_hint_color = getResources().getColor(R.color.text_hint);
        config_text_dimmed_color = getResources().getColor(R.color.text_grey);
        config_text_mark_color = getResources().getColor(R.color.text_glow);
        
        dropdown_prompt_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getApplicationContext()
                .getResources().getDisplayMetrics());
        heading_text_size = getResources().getDimensionPixelSize(R.dimen.text_14sp);
        heading_text_color = getResources().getColor(R.color.text_grey);
        dropdown_dialog_title_size = getResources().getDimensionPixelSize(R.dimen.text_22sp);
        dropdown_dialog_title_color = getResources().getColor(R.color.text_glow);

        config_switch_value_font = new TextAppearanceSpan(this, R.style.ConfigSwitchValueFont);
        fav_subtitle_font = new TextAppearanceSpan(this, R.style.FavSubtitleFont);
        
        // One filter, applied to IP address input fields.
        config_filters_ip_address = new InputFilter [1];
        config_filters_ip_address[0] = config_filter_ip_address;

        /*
         * Pictogram map
         */
        forms_pictogram_map = new HashMap<String, Integer>();
        // Keys are pictogram names. A name not in this map gives null from get().
        forms_pictogram_map.put("key", R.drawable.pictogram_key);
        forms_pictogram_map.put("divert", R.drawable.pictogram_divert);
        forms_pictogram_map.put("list", R.drawable.pictogram_list);
        forms_pictogram_map.put("letter", R.drawable.pictogram_letter);
        forms_pictogram_map.put("letter-black", R.drawable.pictogram_letter_black);
        forms_pictogram_map.put("sunglasses", R.drawable.pictogram_sunglasses);
        forms_pictogram_map.put("glasses", R.drawable.pictogram_glasses);
        forms_pictogram_map.put("coffee", R.drawable.pictogram_coffee);
        forms_pictogram_map.put("handset", R.drawable.pictogram_handset);
        forms_pictogram_map.put("bone-flat", R.drawable.pictogram_bone_flat);
        forms_pictogram_map.put("bone-right", R.drawable.pictogram_bone_right);
        forms_pictogram_map.put("bone-left", R.drawable.pictogram_bone_left);
        forms_pictogram_map.put("headset", R.drawable.pictogram_headset);
        forms_pictogram_map.put("speaker", R.drawable.pictogram_speaker);
        forms_pictogram_map.put("ring-off", R.drawable.pictogram_ring_off);
        forms_pictogram_map.put("ring-on", R.drawable.pictogram_ring_on);
        forms_pictogram_map.put("ring-on-inv", R.drawable.pictogram_ring_on_inv);
        forms_pictogram_map.put("onhook", R.drawable.pictogram_onhook);
        forms_pictogram_map.put("offhook", R.drawable.pictogram_offhook);
        forms_pictogram_map.put("mask-white", R.drawable.pictogram_mask_white);
        forms_pictogram_map.put("mask-black", R.drawable.pictogram_mask_black);
        forms_pictogram_map.put("smiley", R.drawable.pictogram_smiley);
        forms_pictogram_map.put("face", R.drawable.pictogram_face);
        forms_pictogram_map.put("right-arrow", R.drawable.pictogram_right_arrow);
        forms_pictogram_map.put("callback", R.drawable.pictogram_callback);
        
        setContentView(R.layout.main);
        
        // Landscape has no tab bar, phone keypad or button bars.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.view_tab_app).setVisibility(View.GONE);
            findViewById(R.id.keypad_phone_digits).setVisibility(View.GONE);
            findViewById(R.id.button_bar_phone).setVisibility(View.GONE);
            findViewById(R.id.button_bar_calls).setVisibility(View.GONE);
        }
        
        ringtone_manager = new RingtoneManager(this);
        ringtone_manager.setType(RingtoneManager.TYPE_RINGTONE);
        ringtone_manager.setIncludeDrm(true);
        // Starting a ringtone through the manager stops the one already playing.
        ringtone_manager.setStopPreviousRingtone(true);
        playing_ringtone = -1;
        ringtone_adapter_table = new ArrayList<RingtoneCursorAdapter>();
        ringtone_adapter_used = new ArrayList<Boolean>();
        
        // The order of this table matters: tab_app_to_app must stay its inverse for every tab.
        app_to_tab_app = new int [7];
        app_to_tab_app[0] = 0;
        app_to_tab_app[1] = 3;
        app_to_tab_app[2] = 4;
        app_to_tab_app[3] = 2;
        app_to_tab_app[4] = 3;
        app_to_tab_app[5] = 5;
        app_to_tab_app[6] = 1;
        
        tab_app_to_app = new int [6];
        tab_app_to_app[0] = 0;
        tab_app_to_app[1] = 6;
        tab_app_to_app[2] = 3;
        tab_app_to_app[3] = 1;
        tab_app_to_app[4] = 2;
        tab_app_to_app[5] = 5;
        
        tab_app_resource_id_table = new int [6];
        tab_app_resource_id_table[0] = R.id.tab_app_camera;
        tab_app_resource_id_table[1] = R.id.tab_app_config;
        tab_app_resource_id_table[2] = R.id.tab_app_list;
        tab_app_resource_id_table[3] = R.id.tab_app_home;
        tab_app_resource_id_table[4] = R.id.tab_app_phone;
        tab_app_resource_id_table[5] = R.id.tab_app_dir;
        
        tab_app_icons_normal = new int [6];
        tab_app_icons_normal[0] = R.drawable.ic_app_camera;
        tab_app_icons_normal[1] = R.drawable.ic_app_config;
        tab_app_icons_normal[2] = R.drawable.ic_app_list;
        tab_app_icons_normal[3] = R.drawable.ic_app_home;
        tab_app_icons_normal[4] = R.drawable.ic_app_phone;
        tab_app_icons_normal[5] = R.drawable.ic_app_dir;
        
        tab_app_icons_active = new int [6];
        tab_app_icons_active[0] = R.drawable.ic_app_camera_active;
        tab_app_icons_active[1] = R.drawable.ic_app_config_active;
        tab_app_icons_active[2] = R.drawable.ic_app_list_active;
        tab_app_icons_active[3] = R.drawable.ic_app_home_active;
        tab_app_icons_active[4] = R.drawable.ic_app_phone_active;
        tab_app_icons_active[5] = R.drawable.ic_app_dir_active;
        
        showSoftInputViews = new ArrayList<View>();
        
        // activeApp is still 0 here, so tab 0 is the one drawn with its active icon.
        int tab_app = app_to_tab_app[activeApp];
        for (int i = 0; i < 6; i++) {
            ImageButton b = (ImageButton)findViewById(tab_app_resource_id_table[i]);
            b.setOnTouchListener(tab_app_touch_listener);
            b.setImageResource(i == tab_app ? 
                    tab_app_icons_active[i] :
                    tab_app_icons_normal[i]
            );
            // One null slot per tab, so the list can be indexed by tab position.
            showSoftInputViews.add(null);
        }
        
        gesture_detector = new GestureDetector(getApplicationContext(), gesture_listener, mHandler);
        
        scroll_view_app = (HorizontalScrollView)findViewById(R.id.scroll_view_app);
        scroll_view_app.setHorizontalFadingEdgeEnabled(false);
        scroll_view_app.setOnTouchListener(app_touch_listener);
        scroll_view_app.setSmoothScrollingEnabled(true);
        
        ImageView iv = (ImageView)findViewById(R.id.image_view_camera);
        iv.setImageResource(R.drawable.camera_default_image);

        final Button button_diversion = (Button)findViewById(R.id.button_diversion);
        button_diversion.setOnClickListener(diversion_click_listener);

        fkey_data_list = new ArrayList<FKeyData>();
        final Button button_fkey_back = (Button)findViewById(R.id.button_fkey_back);
        button_fkey_back.setOnClickListener(fkey_back_click_listener);
        final ImageButton button_fkey_discard = (ImageButton)findViewById(R.id.button_fkey_discard);
        button_fkey_discard.setOnClickListener(fkey_discard_click_listener);
        
        EditText e = (EditText)findViewById(R.id.edit_phone_number);
        e.addTextChangedListener(new PhoneDialTextWatcher(e));
        // The tag carries the button's index in the digit table, so one shared listener can tell
        // the keys apart.
        for (int i = 0; i < 12; i++) {
            
            final ImageButton b = (ImageButton)findViewById(phone_digit_resource_id_table[i]);
            b.setTag(i);
            b.setOnClickListener(phone_digit_click_listener);
            b.setOnTouchListener(phone_digit_touch_listener);
        }
        
        final ImageButton button_phone_dtmf = (ImageButton)findViewById(R.id.button_phone_dtmf);
        button_phone_dtmf.setOnClickListener(phone_dtmf_click_listener);
        
        final ImageButton button_phone_hookoff = (ImageButton)findViewById(R.id.button_phone_hookoff);
        button_phone_hookoff.setOnClickListener(phone_hookoff_click_listener);
        
        final ImageButton button_phone_handsfree = (ImageButton)findViewById(R.id.button_phone_handsfree);
        button_phone_handsfree.setOnClickListener(phone_speakerphone_click_listener);

        final ImageButton button_calls_handsfree = (ImageButton)findViewById(R.id.button_calls_handsfree);
        button_calls_handsfree.setOnClickListener(phone_speakerphone_click_listener);

        final ImageButton button_phone_headset = (ImageButton)findViewById(R.id.button_phone_headset);
        button_phone_headset.setOnClickListener(phone_headset_click_listener);
        
        final ImageButton button_phone_message = (ImageButton)findViewById(R.id.button_phone_message);
        button_phone_message.setOnClickListener(phone_message_click_listener);

        final ImageButton button_phone_mute = (ImageButton)findViewById(R.id.button_phone_mute);
        button_phone_mute.setOnClickListener(phone_mute_click_listener);

        final ImageButton button_phone_flash = (ImageButton)findViewById(R.id.button_phone_flash);
        button_phone_flash.setOnClickListener(phone_flash_click_listener);
        
        call_data_list = new ArrayList<CallData>();
        message_data_list = new ArrayList<MessageData>();
        
        // Index 0 is the resource id 0, which stands for no icon. Valid symbol indexes are 0..28.
        forms_symbol_icons = new int [29];
        forms_symbol_icons[0] = 0;
        forms_symbol_icons[1] = R.drawable.ic_info_selected;
        forms_symbol_icons[2] = R.drawable.ic_listentry_inbound;
        forms_symbol_icons[3] = R.drawable.ic_listentry_missed;
        forms_symbol_icons[4] = R.drawable.ic_listentry_outbound;
        forms_symbol_icons[5] = R.drawable.ic_listentry_callback;
        forms_symbol_icons[6] = R.drawable.ic_listentry_message;
        forms_symbol_icons[7] = R.drawable.ic_number_type_home;
        forms_symbol_icons[8] = R.drawable.ic_number_type_office;
        forms_symbol_icons[9] = R.drawable.ic_number_type_mobile;
        forms_symbol_icons[10] = R.drawable.ic_presence_alerting;
        forms_symbol_icons[11] = R.drawable.ic_presence_alerting2;
        forms_symbol_icons[12] = R.drawable.ic_presence_available;
        forms_symbol_icons[13] = R.drawable.ic_presence_away;
        forms_symbol_icons[14] = R.drawable.ic_presence_busy;
        forms_symbol_icons[15] = R.drawable.ic_presence_dnd;
        forms_symbol_icons[16] = R.drawable.ic_presence_meal;
        forms_symbol_icons[17] = R.drawable.ic_presence_on_the_phone;
        forms_symbol_icons[18] = R.drawable.ic_presence_parked;
        forms_symbol_icons[19] = R.drawable.ic_presence_parked2;
        forms_symbol_icons[20] = R.drawable.ic_presence_unknown;
        forms_symbol_icons[21] = R.drawable.ic_presence_vacation;
        forms_symbol_icons[22] = R.drawable.ic_config_user;
        forms_symbol_icons[23] = R.drawable.ic_config_phone;
        forms_symbol_icons[24] = R.drawable.ic_config_admin;
        forms_symbol_icons[25] = R.drawable.ic_config_user_list;
        forms_symbol_icons[26] = R.drawable.ic_config_messaging;
        forms_symbol_icons[27] = R.drawable.ic_config_information;
        forms_symbol_icons[28] = R.drawable.ic_config_web_config;
        
        // Only entries 2..6 have an alternative icon. All other entries stay 0.
        forms_symbol_icons_modified = new int [29];
        forms_symbol_icons_modified[2] = R.drawable.ic_listentry_inbound_unvisited;
        forms_symbol_icons_modified[3] = R.drawable.ic_listentry_missed_unvisited;
        forms_symbol_icons_modified[4] = R.drawable.ic_listentry_outbound_unvisited;
        forms_symbol_icons_modified[5] = R.drawable.ic_listentry_callback_unvisited;
        forms_symbol_icons_modified[6] = R.drawable.ic_listentry_message_unvisited;
        
        list_filter_resource_id_table = new int [4];
        list_filter_resource_id_table[0] = R.id.button_list_filter_all;
        list_filter_resource_id_table[1] = R.id.button_list_filter_inbound;
        list_filter_resource_id_table[2] = R.id.button_list_filter_outbound;
        list_filter_resource_id_table[3] = R.id.button_list_filter_callback;        
        
        for (int i = 0; i < 4; i++) {
            ImageButton b = (ImageButton)findViewById(list_filter_resource_id_table[i]);
            b.setOnClickListener(list_filter_click_listener);
            b.setBackgroundResource(i == listFilter ? R.drawable.bar_tab_active_bg_selector : R.drawable.bar_tab_bg_selector);
        }
        
        final Button button_listentry_back = (Button)findViewById(R.id.button_listentry_back);
        button_listentry_back.setOnClickListener(listentry_back_click_listener);
        final ImageButton button_listentry_discard = (ImageButton)findViewById(R.id.button_listentry_discard);
        button_listentry_discard.setOnClickListener(listentry_discard_click_listener);
        
        listentry_data_list = new ArrayList<ListEntryData>();
        listentry_array_adapter = new ListEntryArrayAdapter(this);
        ListView list_list_entries = (ListView)findViewById(R.id.list_list_entries);
        list_list_entries.setAdapter(listentry_array_adapter);
        
        fav_page_list = new ArrayList<FavPage>();

        final Button button_fav_back = (Button)findViewById(R.id.button_fav_back);
        button_fav_back.setOnClickListener(fav_back_click_listener);
        final ImageButton button_fav_discard = (ImageButton)findViewById(R.id.button_fav_discard);
        button_fav_discard.setOnClickListener(fav_discard_click_listener);

        dir_domain_icons = new int [5];
        dir_domain_icons[0] = R.drawable.ic_dir_domain_all;
        dir_domain_icons[1] = R.drawable.ic_dir_domain_office;
        dir_domain_icons[2] = R.drawable.ic_dir_domain_external;
        dir_domain_icons[3] = R.drawable.ic_dir_domain_local;
        dir_domain_icons[4] = R.drawable.ic_dir_domain_contacts;
                
        // One slot per directory domain, in the same order as dir_domain_icons.
        dir_domain_data = new DirDomainData [5];
        for (int i = 0; i < 5; i++) {
            dir_domain_data[i] = new DirDomainData(); 
        }
        
        final ImageButton spinner_dir_domain = (ImageButton)findViewById(R.id.spinner_dir_domain);
        spinner_dir_domain.setFocusable(true);
        spinner_dir_domain.setOnClickListener(dir_domain_dropdown_click_listener);        
        DirDomainArrayAdapter a = new DirDomainArrayAdapter(this);
        a.parent_view = spinner_dir_domain;
        // a.selection indexes dir_domain_icons, so it must stay in 0..4.
        a.parent_view.setImageResource(dir_domain_icons[a.selection]);
        spinner_dir_domain.setTag(a);
        
        final Button button_direntry_back = (Button)findViewById(R.id.button_direntry_back);
        button_direntry_back.setOnClickListener(direntry_back_click_listener);
        final ImageButton button_direntry_discard = (ImageButton)findViewById(R.id.button_direntry_discard);
        button_direntry_discard.setOnClickListener(direntry_discard_click_listener);
        
        direntry_data_list = new ArrayList<DirEntryData>();
        direntry_array_adapter = new DirEntryArrayAdapter(this);
        ListView list_dir_entries = (ListView)findViewById(R.id.list_dir_entries);
        list_dir_entries.setAdapter(direntry_array_adapter);
        
        EditText edit_dir_search = (EditText)findViewById(R.id.edit_dir_search); 
        e = edit_dir_search;
        DirSearchTextWatcher tw = new DirSearchTextWatcher();
        // The tag keeps the watcher so it can be found from the view later. added records that it
        // is currently registered.
        e.setTag(tw);
        e.addTextChangedListener(tw);
        tw.added = true;
        e.setOnFocusChangeListener(app_focus_change_listener);

        final ImageButton button_dir_backspace = (ImageButton)findViewById(R.id.button_dir_backspace);
        button_dir_backspace.setOnClickListener(dir_backspace_click_listener);
        button_dir_backspace.setOnLongClickListener(dir_backspace_long_click_listener);
        
        for (int i = 0; i < 12; i++) {
            final ImageButton b = (ImageButton)findViewById(dir_digit_resource_id_table[i]);
            b.setTag(i);
            b.setOnClickListener(dir_digit_click_listener);
        }

        // Access-ordered LinkedHashMap: get() and put() both count as use. An insert that takes
        // the size past 32 evicts the least recently used entry, so each cache holds at most 32
        // entries.
        picture_by_contact_id_cache = new LinkedHashMap<String, Bitmap> (32, 0.75f, true) {
            @Override 
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
               return size() > 32;
            }
         };
        contact_id_by_number_cache = new LinkedHashMap<String, String> (32, 0.75f, true) {
            @Override 
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
               return size() > 32;
            }
         };
        number_by_contact_id_cache = new LinkedHashMap<String, String> (32, 0.75f, true) {
            @Override 
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
               return size() > 32;
            }
         };
        createContactPicker();
        
        final Button button_diradd_back = (Button)findViewById(R.id.button_diradd_back);
        button_diradd_back.setOnClickListener(diradd_back_click_listener);
        final ImageButton button_diradd_discard = (ImageButton)findViewById(R.id.button_diradd_discard);
        button_diradd_discard.setOnClickListener(diradd_discard_click_listener);

        final Button button_config_back = (Button)findViewById(R.id.button_config_back);
        button_config_back.setOnClickListener(config_back_click_listener);
        final ImageButton button_config_discard = (ImageButton)findViewById(R.id.button_config_discard);
        button_config_discard.setOnClickListener(config_discard_click_listener);

        final Button button_software_update = (Button)findViewById(R.id.button_software_update);
        button_software_update.setOnClickListener(software_update_listener);
        
        LinearLayout ll_parent = (LinearLayout)findViewById(R.id.tree_config);

        // Shutdown button outside of config tree
        button_shutdown = new Button(this);
        LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, config_height, 0.0f);
        button_shutdown.setLayoutParams(b_lp);
        button_shutdown.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
        button_shutdown.setTransformationMethod(new SingleLineTransformationMethod());
        button_shutdown.setLines(1);
        button_shutdown.setEllipsize(TextUtils.TruncateAt.END);
        button_shutdown.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button_shutdown.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_config_shutdown, 0, 0, 0
        );
        button_shutdown.setFocusable(true);

        // Linear Layout for shutdown button and tree (linking tree)
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f
        );
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBaselineAligned(false);
        ll.setLayoutParams(ll_lp);
        // Inserted at child position 0, so the shutdown button and tree come before anything
        // already in tree_config.
        ll_parent.addView(ll, 0, ll_lp);
            
        button_shutdown.setTextColor(config_text_color);
        button_shutdown.setOnClickListener(shutdown_click_listener);
        ll.addView(button_shutdown, b_lp);

        LinearLayout ll_tree = new LinearLayout(this);
        LinearLayout.LayoutParams ll_tree_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f
        );
        // Children of ll_tree are indented by config_indent (20 dp).
        ll_tree_lp.setMargins(config_indent, 0, 0, 0);
        ll_tree.setOrientation(LinearLayout.VERTICAL);
        ll_tree.setBaselineAligned(false);
        ll_tree.setLayoutParams(ll_tree_lp);
        ll.addView(ll_tree, ll_tree_lp);
        
        selectedControl = -1;
        
        // Keeps the soft keyboard hidden when the window first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The views are rebuilt from the service's state only when the service exists and already
        // has forms.
        if (PhoneAndroidService.isReady()) {
            if (PhoneAndroidService.instance().forms != null) {
    
                // Domain slot 4 gets localized text 11 for both text arguments.
                update_dir_domain(4, 
                        PhoneAndroidService.instance().localized_texts.get(11),
                        PhoneAndroidService.instance().localized_texts.get(11));
                
                edit_dir_search = (EditText)findViewById(R.id.edit_dir_search);
                e = edit_dir_search;
                // The search watcher is already registered, so restoring the text fires its
                // callbacks.
                e.setText(PhoneAndroidService.instance().dirSearchText.subSequence(
                        0, PhoneAndroidService.instance().dirSearchText.length()),
                        TextView.BufferType.EDITABLE
                );
                // Puts the cursor after the restored text. An empty field needs no selection.
                if (e.getText().length() != 0)
                    e.setSelection(e.getText().length());
                
                // The flag is raised only around this call, so code reached from layout() can tell
                // the first build apart.
                initially_layouting = true;
                PhoneAndroidService.instance().forms.layout();
                initially_layouting = false;
                
                button_diversion.setText(PhoneAndroidService.instance().localized_texts.get(38));
                button_shutdown.setText(PhoneAndroidService.instance().localized_texts.get(35));
                Button b = (Button)findViewById(R.id.button_software_update);
                b.setText(PhoneAndroidService.instance().localized_texts.get(18));
                if (PhoneAndroidService.instance().uploadComplete)
                    b.setVisibility(View.VISIBLE);
                
                // Runs once per service start and only when forms app 4 exists. It moves to app 1
                // only if the activity is still on app 0.
                if (!PhoneAndroidService.instance().serviceStartInitialized) {
                    if (get_forms_app(4) != null) {
                        PhoneAndroidService.instance().serviceStartInitialized = true;
                        if (activeApp == 0) {
                            switch_app(1, false, false);
                        }
                    }
                }
            }            
        }
        
        // Scrolling waits for the first global layout, since the scroll view has no size before
        // that.
        final ViewTreeObserver viewTreeObserver = scroll_view_app.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            ready_to_scroll = false;
            viewTreeObserver.addOnGlobalLayoutListener(scroll_view_app_layout_listener);
        } else ready_to_scroll = true;

        update_phone_screen();
        update_dir_screen();
        
        // During call presentation the window is shown in front of the keyguard. Otherwise it
        // stays behind it.
        if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().callPresentation)
            setInfrontofKeyguard();
        else
            setBehindKeyguard();
        
        // System UI visibility callbacks exist only on Ice Cream Sandwich and later.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Acts only when the navigation bar goes from hidden to shown, and only if
                    // this activity is in the proximity set.
                    if ((mLastSystemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                            && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        if (sProximityDependentActivities.contains(PhoneAndroidActivity.instance()))
                            proximityTouch();
                    }
                    mLastSystemUiVisibility = visibility;
                }
            };
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    systemUiVisibilityChangeListener);
        }
        
        if (PhoneAndroidService.isReady()) {
            // The proximity sensor runs only while off hook with no headset. In every other case
            // it is stopped.
            if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
                startProximitySensorForActivity(this);
            } else {
                stopProximitySensorForActivity(this, false);
            }
        }

        // Replays service state into this activity. The activity's own callPresentation and
        // communicationUp flags keep those start handlers from running twice.
        if (PhoneAndroidService.isReady()) {
            if (PhoneAndroidService.instance().callPresentation && !callPresentation) {
                onCallPresentationStart();
            }
            // Handset mode starts here only while on hook with neither headset nor speakerphone
            // switched.
            if (PhoneAndroidService.instance().handsetMode &&
                    !PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && !PhoneAndroidService.instance().speakerphoneSwitched) {
                onHandsetStart();
            }
            if (PhoneAndroidService.instance().speakerphoneMode && !PhoneAndroidService.instance().speakerphoneSwitched) {
                onSpeakerphoneStart();
            }
            if (PhoneAndroidService.instance().headsetMode && !PhoneAndroidService.instance().headsetSwitched) {
                onHeadsetStart();
            }
            if (PhoneAndroidService.instance().communicationUp && !communicationUp) {
                onCommunicationStart();
            }
            if (PhoneAndroidService.instance().resetUploadPending) {
                onResetNotify();
            }
            on_orientation_adaptation();
            on_display_on_if_charging();
            on_cpu_shutdown();
        }
        
        // A call intent is handled once per service (outgoingCallIntentChecked). When idle and
        // registered, it dials now. When idle but not registered, it reports failure after 3000
        // ms. When off hook or presenting a call, it fails at once.
        if (getIntent().getData() != null && PhoneAndroidService.isReady() && !PhoneAndroidService.instance().outgoingCallIntentChecked) {
            if (!PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().callPresentation) {
                if (PhoneAndroidService.instance().registrationStateUp)
                    new_outgoing_call(getIntent());
                else
                    mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
           } else
                new_outgoing_call_failed();
        }
        
    }

    
    /**
     * Passes the phone number field to the service as key presses.
     */
    private class PhoneDialTextWatcher 
        implements TextWatcher {
        
        public View view;

        public PhoneDialTextWatcher (EditText view) {
            this.view = view;
        }

        @Override
        public void onTextChanged (CharSequence s, int start, int b, int c) {
        }

        @Override
        public void beforeTextChanged (CharSequence s, int st, int c, int a) {

        }

        /**
         * Every change resends the whole field, not only the new characters. Typing "1" then "2"
         * sends '1', then '1' and '2'.
         */
        @Override
        public void afterTextChanged (Editable s) {

            // While the service is not ready, edits are not forwarded, and they are not sent later
            // either.
            if (PhoneAndroidService.isReady()) {
                String text = ((EditText)view).getText().toString();
                for (int i = 0; i < text.length(); i++) {
                    PhoneAndroidService.instance().forms_event_keypress(text.charAt(i));
                }
            }
        }        
    }   

}
