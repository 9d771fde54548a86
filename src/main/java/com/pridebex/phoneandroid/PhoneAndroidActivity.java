package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils.TruncateAt;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rows built for form controls are changed in place from the callbacks below; each one does
 * nothing when find_config_view returns null.
 */
public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	// instance for static access
	static PhoneAndroidActivity instance;
	private PowerManager powerManager;
	private PowerManager.WakeLock communicationWakeLock;
	private PowerManager.WakeLock brightWakeLock;

	/** Members */
	private PowerManager.WakeLock chargingWakeLock;
	private PowerManager.WakeLock dimmedWakeLock;
	private PowerManager.WakeLock presentationWakeLock;
	private AudioManager audioManager;
	private Handler mHandler;
	private Toast toast;
	public String toast_text;
	private Button button_shutdown;
	private GestureDetector gesture_detector;

	// media button receiver registration
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	private RemoteControlReceiver remoteControlReceiver = new RemoteControlReceiver();
	private boolean remoteControlReceiverRegistered;

	// contacts intents
	private static final String ContactsContract_Intents_EXTRA_CREATE_DESCRIPTION = "com.android.contacts.action.CREATE_DESCRIPTION";
	private static final String ContactsContract_Intents_EXTRA_FORCE_CREATE = "com.android.contacts.action.FORCE_CREATE";
	private static final String ContactsContract_Intents_Insert_NAME = "name";
	private static final String ContactsContract_Intents_SHOW_OR_CREATE_CONTACT = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";
	
	// active app
	public static final int FORMS_TAB_APP_CAMERA = 0;
	public static final int FORMS_TAB_APP_CONFIG = 1;
	public static final int FORMS_TAB_APP_LIST = 2;
	public static final int FORMS_TAB_APP_HOME = 3;
	public static final int FORMS_TAB_APP_PHONE = 4;
	public static final int FORMS_TAB_APP_DIR = 5;
	public static final int FORMS_TAB_APP_COUNT = 6;

	/**
	 * Indexed by app number, it gives the tab index that the focus listener compares against.
	 */
	public static int[] app_to_tab_app;
    /**
     * Inverse of app_to_tab_app for tab positions 0..5. Tab 3 leads back to app 1 only, so no tab
     * selects app 4.
     */
    private static int [] tab_app_to_app;
	private static int[] tab_app_icons_active;
	private static int[] tab_app_icons_normal;
    
    /**
     * The three tab tables are indexed by tab position and must stay in the same order.
     */
    private static int [] tab_app_resource_id_table;
    
    /**
     * App index in the range 0..6, used as the index into app_to_tab_app.
     */
    private int activeApp;
	private boolean smooth_scrolling;

    /**
     * Stays false while a global layout listener is pending on the scroll view, and is true at
     * once when the tree observer is no longer alive.
     */
    private boolean ready_to_scroll;
	private boolean app_fav_selected;
	private boolean app_is_scrolling;
	private boolean app_event_after_scroll;
	private boolean intercept_disallowed;
    /**
     * True only while forms.layout() runs from onCreate.
     */
    private boolean initially_layouting;
	private HorizontalScrollView scroll_view_app;
	/**
	 * Width of one tab page in pixels, multiplied by a tab position to get the scroll offset.
	 */
	public static int scroll_page_width;
	private int smallestScreenWidthPx;
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	// function keys and favorites
	public static int fkey_fav_button_width;
	List<FKeyData> fkey_data_list;
	List<FavPage> fav_page_list;
	private boolean fkey_touch_pending;
	private boolean fav_touch_pending;
	private int selectedFKeyPage;

	// key handling
	private boolean key_recv_alt_pending;
	private boolean key_recv_shift_pending;
	private boolean key_recv_longpress;

	// forms
	private static int[] forms_symbol_icons;
	private static int[] forms_symbol_icons_modified;
	private Map<String, Integer> forms_pictogram_map;
	private List<FormsQueueElement> forms_queue;
	private boolean forms_queuing;

	// queued forms event, run() is overridden by each dispatcher
	private class FormsQueueElement implements Runnable {
		FormsObject forms_object;
		View view;
		FormsQueueElement(FormsObject forms_object, View view) {
			this.forms_object = forms_object;
			this.view = view;
		}
		@Override
		public void run() {}
	}
	
	public boolean lockedPresentation;
	
	// current call screen
	public static boolean sLastProximitySensorValueNearby;
	private boolean callPresentation;
	private boolean communicationUp;
	private Configuration config;
	public List<CallData> call_data_list;
	private int selectedCall;
	private int phonePage;
	/**
	 * The window goes in front of the keyguard before the screen is redrawn. The end runnable
	 * undoes this in reverse order: redraw first, then back behind the keyguard.
	 */
	private Runnable callPresentationStartRunnable = new Runnable() {
		public void run() {
			setInfrontofKeyguard();
			update_phone_screen();
			stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
		}
	};
	private Runnable callPresentationEndRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			setBehindKeyguard();
		}
	};
	/**
	 * Handset and speakerphone starts both redraw first and then start the proximity sensor.
	 */
	private Runnable handsetStartRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			startProximitySensorForActivity(PhoneAndroidActivity.instance());
		}
	};
	private Runnable handsetEndRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			// The sensor stays on only while off hook and headsetSwitched is not set; in every
			// other state it is stopped.
			if (!PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().headsetSwitched)
				stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
		}
	};
	private Runnable speakerphoneStartRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			startProximitySensorForActivity(PhoneAndroidActivity.instance());
		}
	};
	private Runnable speakerphoneEndRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			if (!PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().headsetSwitched)
				stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
		}
	};
	private Runnable headsetChangeRunnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.isReady()) {
				update_phone_screen();
				update_dir_screen();
				// isReady is checked first because the body reads instance(). The sensor runs only
				// off hook without headsetSwitched, the same rule the handset and speakerphone end
				// runnables use.
				if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched)
					startProximitySensorForActivity(PhoneAndroidActivity.instance());
				else
					stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
			}
		}
	};
	private Runnable headsetHangupRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
		}
	};
	private Runnable headsetPickupRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
		}
	};
	private Runnable headsetVendorEventRunnable = new Runnable() {
		public void run() {}
	};
	/**
	 * Unlike handset and speakerphone start, a headset start stops the proximity sensor.
	 */
	private Runnable headsetStartRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
		}
	};
	private Runnable headsetEndRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
		}
	};
	private Runnable uploadChangeRunnable = new Runnable() {
		public void run() {
			Button button = (Button)findViewById(R.id.button_software_update);
			// The text comes from the service instance, so it is set only when the service is
			// ready. Otherwise the button keeps its old text and is hidden.
			if (PhoneAndroidService.isReady())
				button.setText(PhoneAndroidService.instance().localized_texts.get(18));	
			button.setVisibility((PhoneAndroidService.isReady() && PhoneAndroidService.instance().uploadComplete) ? View.VISIBLE : View.GONE);
		}
	};
	private Runnable onResetNotifyRunnable = new Runnable() {
		public void run() {
			// With a reset upload pending the activity stays open and starts an update task on
			// mypbx.apk in the files directory; otherwise it finishes.
			if (PhoneAndroidService.instance().resetUploadPending) {
				UpdateAsyncTask new_update_task = new UpdateAsyncTask();
				new_update_task.setContext(getApplicationContext());
				PhoneAndroidService.instance();
				new_update_task.execute(getApplicationContext().getFilesDir() + "/mypbx.apk");
			}
			else finish();
		}
	};

	// lock proximity sensor view
	private static Sensor sProximitySensor;
	/**
	 * Static sets shared across activities; each activity is held at most once.
	 */
	public static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
	private static Set<Activity> sProximityStoppedActivities = new HashSet<Activity>();
	/**
	 * Static, so one listener and one last reading serve every activity held in the sets above.
	 */
	private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		public void onSensorChanged(SensorEvent event) {
			// Events with a zero timestamp are dropped and leave the last nearby value unchanged.
			if (event.timestamp != 0) {
				sLastProximitySensorValueNearby = isProximitySensorNearby(event);
				proximityNearbyChanged();
			}
		}
	};
	private Runnable proximityLockRunnable = new Runnable() {
		public void run() {
			// With a proximity sensor only the navigation bar is hidden, and only from API level
			// 14, where that flag exists. Build.VERSION.SDK is a string and has to be parsed.
			// Without a sensor, proximityLock is used instead.
			if (sProximitySensor != null) {
				if (Integer.parseInt(Build.VERSION.SDK) >= 14)
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			else proximityLock(PhoneAndroidActivity.instance());
		}
	};
    //-------------------------------------------------------
    // Dialing numbers and handling incoming call intents
    //-------------------------------------------------------
    private String new_outgoing_call_address;
	/**
	 * The address is read when the runnable runs, not when it is posted, so
	 * new_outgoing_call_address must be set first. A later assignment before it runs replaces the
	 * number dialed.
	 */
	private Runnable new_outgoing_call_runnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().dialContact(new_outgoing_call_address);
		}
	};
	private Runnable registrationStateRunnable = new Runnable() {
		public void run() {
			ImageButton hook = (ImageButton)findViewById(R.id.button_phone_hookoff);
			// The hook button may be absent from the current layout. It turns green only when the
			// service is ready and registration is up.
			if (hook != null)
				hook.setImageResource((PhoneAndroidService.isReady() && PhoneAndroidService.instance().registrationStateUp) ? R.drawable.ic_phone_hookoff_green : R.drawable.ic_phone_hookoff);
		}
	};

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
	
	// configuration screen
	private int selectedControl;
	private int scrolledControl;
	private View.OnClickListener config_screen_ok_click_listener = new View.OnClickListener() {
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsScreen)view.getTag(), view) {
					public void run() {
						((FormsScreen)forms_object).event_screen_exit(2);
					}
				});
		}
	};
	private View.OnClickListener config_screen_cancel_click_listener = new View.OnClickListener() {
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsScreen)view.getTag(), view) {
					public void run() {
						((FormsScreen)forms_object).event_screen_exit(1);
					}
				});
		}
	};
	private View.OnClickListener config_checkbox_click_listener = new View.OnClickListener() {
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsSwitch)view.getTag(), view) {
					public void run() {
						FormsSwitch forms_switch = (FormsSwitch)forms_object;
						// toggle between index 0 and 1
						forms_switch.event_switch_changed(1 - forms_switch.index);
						// Reads index after the change event, so the display shows whatever index
						// the switch holds then.
						update_config_switch_value(forms_switch, forms_switch.index);
					}
				});
		}
	};
	private View.OnClickListener config_switch_click_listener = new View.OnClickListener() {
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsSwitch)view.getTag(), view) {
					public void run() {
						FormsSwitch forms_switch = (FormsSwitch)forms_object;
						// the selected value is the position of the view within its parent
						int index = ((ViewGroup)this.view.getParent()).indexOfChild(this.view);
						// Tapping the option that is already selected sends no event.
						if (index != forms_switch.index) {
							forms_switch.event_switch_changed(index);
							update_config_switch_value(forms_switch, index);
						}
					}
				});
		}
	};
	private DialogInterface.OnClickListener config_switch_button_listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only list item clicks arrive with which >= 0. The negative values are the dialog's
			// button identifiers, so nothing is changed for them.
			if (which >= 0) {
				ConfigSwitchArrayAdapter adapter = (ConfigSwitchArrayAdapter)((AlertDialog)dialog).getListView().getAdapter();
				adapter.selection = which;
				String title;
				if (adapter.forms_switch.title != null) title = adapter.forms_switch.title;
				else title = "";
				String value = adapter.forms_switch.values.get(adapter.selection);
				SpannableString config_switch_text = new SpannableString(title + "\n" + value);
				// The span covers only the value on the second line, starting after the title and
				// the newline. With title "Mode" and value "Auto" it runs from 5 to 9.
				config_switch_text.setSpan(config_switch_value_font, title.length() + 1, title.length() + 1 + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				adapter.parent_view.setText(config_switch_text);
				// Without a symbols array the row shows no left icon. Otherwise the icon for the
				// picked index comes from forms_symbol_icons.
				adapter.parent_view.setCompoundDrawablesWithIntrinsicBounds(adapter.forms_switch.symbols != null ? forms_symbol_icons[adapter.forms_switch.symbols[adapter.selection]] : 0, 0, 0, 0);
				// Label and icon always follow the pick. The switch event fires only when the
				// service is ready and the pick differs from the current index, so choosing the
				// same entry again sends nothing.
				if (PhoneAndroidService.isReady() && adapter.selection != adapter.forms_switch.index)
					adapter.forms_switch.event_switch_changed(adapter.selection);
			}
		}
	};
	private View.OnClickListener config_switch_dropdown_click_listener = new View.OnClickListener() {
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(((ConfigSwitchArrayAdapter)view.getTag()).forms_switch, view) {
				public void run() {
					ConfigSwitchArrayAdapter adapter = (ConfigSwitchArrayAdapter)this.view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(this.view.getContext());
					TextView title = new TextView(this.view.getContext());
					title.setPadding(config_text_margin, 0, 0, 0);
					title.setMinimumHeight(dropdown_prompt_height);
					title.setBackgroundResource(R.drawable.dropdown_prompt_bg);
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
					title.setTextColor(dropdown_dialog_title_color);
					// The prompt is kept to one line and cut with an ellipsis at the end.
					title.setTransformationMethod(new SingleLineTransformationMethod());
					title.setLines(1);
					title.setEllipsize(TextUtils.TruncateAt.END);
					title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					title.setFocusable(true);
					title.setText(adapter.prompt);
					builder.setCustomTitle(title);
					builder.setAdapter(adapter, config_switch_button_listener);
					adapter.dialog = builder.create();
					adapter.dialog.show();
					patch_dropdown_dialog(adapter.dialog);
					// Placed after show so the list opens scrolled to the current selection.
					adapter.dialog.getListView().setSelection(adapter.selection);
				}
			});
		}
	};
	public int config_text_large_size;
	public int config_text_size;
	public int heading_text_size;
	public int dropdown_dialog_title_size;
	public int config_text_disabled_color;
	public int config_text_color;
	public int config_text_mark_color;
	public int config_text_active_color;
	public int config_text_dimmed_color;
	public int config_text_inactive_color;
	
	// public config settings
	public int config_text_hint_color;
	public int heading_text_color;

    /*
     * Look Definitions
     */
    
    public int dropdown_dialog_title_color;
	public int config_indent;
	public int config_text_margin;
	
	
	// config view infos
	
	public int config_align_width;
	public int config_button_width;
	public int config_height;
	public int dropdown_prompt_height;
	public TextAppearanceSpan config_switch_value_font;
	public TextAppearanceSpan fav_subtitle_font;
	public InputFilter config_filters_ip_address[];
	private static final int SMOOTH_SCROLL_DURATION = 200;

	// ringtones
	private RingtoneManager ringtone_manager;
    
    
    // ringtone list adapters
    private List<RingtoneCursorAdapter> ringtone_adapter_table;
	private List<Boolean> ringtone_adapter_used;
	/**
	 * Index of the ringtone being previewed, or -1 when none is playing.
	 */
	private int playing_ringtone;

	// add and delete directory entry
	private boolean dirDestroyAdd;
	private boolean dirRebuildList;
	private int dirDestroyAddAction;
	CharSequence dircontact_name;
	
	
	/**
	 * list of direntry records
	 */
	public List<DirEntryData> direntry_data_list;
	DirEntryArrayAdapter direntry_array_adapter;
	public List<ListEntryData> listentry_data_list;
	ListEntryArrayAdapter listentry_array_adapter;
	
	
	// related classes
	
	// adapter class for picker phone numbers selection
	public class DirNumberArrayAdapter extends ArrayAdapter<String>{
		
		View.OnClickListener on_click_listener;
		
		public DirNumberArrayAdapter(Activity context, List<String> objects, View.OnClickListener click_listener) {
			super(context, R.layout.rowdirnumber, objects);
			on_click_listener = click_listener;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Every row button shares one listener, so the listener has to tell rows apart from
			// the clicked button, whose text is the number.
			View view = PhoneAndroidActivity.this.getLayoutInflater().inflate(R.layout.rowdirnumber, parent, false);
			Button button = (Button)view.findViewById(R.id.button_dir_number);
			button.setText(getItem(position));
			button.setOnClickListener(on_click_listener);
			return view;
		}	
	}
	String dircontact_id;
	DirNumberArrayAdapter dircontact_number_adapter;

	// current call and phone screen
	String headset_cmd;
	private EditText phone_edit_text_number;
	PresenceArrayAdapter home_presence_array_adapter;
	private static final int statusline_icon_resource_id_table[] = {
		R.id.statusline_icon0,
		R.id.statusline_icon1,
		R.id.statusline_icon2,
		R.id.statusline_icon3,
		R.id.statusline_icon4,
	};
	/**
	 * Parallel to phone_digit_char_table: entry i is the button for the character at index i. Both
	 * must keep the same 12-entry order, with star and hash last.
	 */
	private static final int phone_digit_resource_id_table[] = {
		R.id.button_phone_digit_0,
		R.id.button_phone_digit_1,
		R.id.button_phone_digit_2,
		R.id.button_phone_digit_3,
		R.id.button_phone_digit_4,
		R.id.button_phone_digit_5,
		R.id.button_phone_digit_6,
		R.id.button_phone_digit_7,
		R.id.button_phone_digit_8,
		R.id.button_phone_digit_9,
		R.id.button_phone_digit_star,
		R.id.button_phone_digit_hash,
	};
	private static final char phone_digit_char_table[] = {
		'0',
		'1',
		'2',
		'3',
		'4',
		'5',
		'6',
		'7',
		'8',
		'9',
		'*',
		'#',
	};
	/**
	 * Same order as the phone digit tables, so index i means the same key on both screens.
	 */
	private static final int dir_digit_resource_id_table[] = {
		R.id.button_dir_digit_0,
		R.id.button_dir_digit_1,
		R.id.button_dir_digit_2,
		R.id.button_dir_digit_3,
		R.id.button_dir_digit_4,
		R.id.button_dir_digit_5,
		R.id.button_dir_digit_6,
		R.id.button_dir_digit_7,
		R.id.button_dir_digit_8,
		R.id.button_dir_digit_9,
		R.id.button_dir_digit_star,
		R.id.button_dir_digit_hash,
	};

	// cache contact id by number
	private Map<String, String> contact_id_by_number_cache;
	private static final int contact_id_by_number_cache_size = 32;
	private static final Uri Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
	private static final Uri ContactsContract_Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
	private static final Uri ContactsContract_Data_CONTENT_URI = Uri.parse("content://com.android.contacts/data");
	private static final Uri ContactsContract_CommonDataKinds_Phone_CONTENT_URI = Uri.parse("content://com.android.contacts/data/phones");

	// cache number by contact id
	private Map<String, String> number_by_contact_id_cache;
	private static final int number_by_contact_id_cache_size = 32;
	public List<MessageData> message_data_list;

	// cache picture by contact id
	private Map<String, Bitmap> picture_by_contact_id_cache;
	private static final int picture_by_contact_id_cache_size = 32;
	private static final int THUMBNAIL_SIZE = 64;

	// list filter
	private int listFilter;
	private static int[] list_filter_resource_id_table;

	// directory screen
	private SimpleCursorAdapter dir_contacts_adapter;
	AlertDialog popup_dialog;
	AlertDialog.Builder popup_dialog_builder;
	View dir_contacts_header;
	public DirDomainData[] dir_domain_data;
	private static int[] dir_domain_icons;
	private int dirDomainPage;

	// soft input and system ui
	public static int fullScreenPadding = 0;
	public static boolean isFullScreen;
	boolean isSoftKeyboardVisible = false;
    /**
     * Holds the system UI flags from the previous callback, so a change in the hide-navigation bit
     * can be detected.
     */
    int mLastSystemUiVisibility;
	View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener;
	private View showSoftInputView;
	/**
	 * One entry per tab, indexed like the children of layout_app.
	 */
	private List<View> showSoftInputViews;
	private View requestRectangleOnScreenView;

	/**
	 * position is the child index in parent. That child is a LinearLayout holding the EditText at
	 * child 1.
	 */
	public class config_view_info {
		public int app_id;
		public int screen_pos;
		public int page_pos;
		public int ctrl_pos;
		public ViewGroup parent;
		public int position;

		public config_view_info(int app_id, int screen_pos, int page_pos,
				int ctrl_pos, ViewGroup parent, int position) {
			this.app_id = app_id;
			this.screen_pos = screen_pos;
			this.page_pos = page_pos;
			this.ctrl_pos = ctrl_pos;
			this.parent = parent;
			this.position = position;
		}
	}

	public class ConfigSwitchIconArrayAdapter extends ArrayAdapter<String> {

		public String prompt;
		public int selection;

		public AlertDialog dialog;
		public Button parent_view;
		public FormsSwitch forms_switch;

		public ConfigSwitchIconArrayAdapter(Context context, List<String> objects) {
			super(context, R.layout.rowconfigswitchicon, objects);
		}

		/**
		 * Inflates a new row every time and ignores convertView. The checked background marks the
		 * row equal to selection.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.rowconfigswitchicon, parent, false);
			Integer i;
			if (getItem(position) != null) {
				i  = forms_pictogram_map.get(getItem(position));
				if (i != null)
					((ImageView) convertView).setImageResource(i);
			}
			convertView.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
			return convertView;
		}

	}

	private DialogInterface.OnClickListener config_switch_icon_button_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is negative for dialog buttons, so only list rows change the selection.
			if (which >= 0) {
				final ConfigSwitchIconArrayAdapter a = (ConfigSwitchIconArrayAdapter) ((AlertDialog) dialog).getListView().getAdapter();
				a.selection = which;
				Integer i = forms_pictogram_map.get(a.getItem(a.selection));
				a.parent_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, i != null ? i : 0, 0);
				// The event fires only when the row differs from the switch's current index, but
				// the icon is updated either way. A name missing from forms_pictogram_map clears
				// the icon.
				if (PhoneAndroidService.isReady() && a.selection != a.forms_switch.index)
					a.forms_switch.event_switch_changed(which);
			}
		}
	};

	private OnClickListener config_switch_icon_dropdown_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(((ConfigSwitchIconArrayAdapter) v.getTag()).forms_switch, v) {
				public void run() {
					ConfigSwitchIconArrayAdapter a = (ConfigSwitchIconArrayAdapter) view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					TextView t = new TextView(view.getContext());
					t.setPadding(config_text_margin, 0, 0, 0);
					t.setMinimumHeight(dropdown_prompt_height);
					t.setBackgroundResource(R.drawable.dropdown_prompt_bg);
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
					t.setTextColor(dropdown_dialog_title_color);
					t.setTransformationMethod(new SingleLineTransformationMethod());
					t.setLines(1);
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					t.setFocusable(true);
					t.setText(a.prompt);
					builder.setCustomTitle(t);
					builder.setAdapter(a, config_switch_icon_button_listener);
					a.dialog = builder.create();
					a.dialog.show();
					// These run after show(), once the dialog's list view has been built.
					patch_dropdown_dialog(a.dialog);
					a.dialog.getListView().setSelection(a.selection);
				}
			});
		}
	};

	// Rejects edits that cannot lead to an IPv4 or (bracketed) IPv6 address with optional port
	public InputFilter config_filter_ip_address = new InputFilter() {
		// Returns null to keep the edit and "" to drop it. The check runs on the whole text as it
		// would read after the edit, so partial addresses such as "192.16" or "[fe80:" pass.
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Pure deletions are always accepted, so the field can still be emptied.
			if (end <= start)
				return null;
			String destTxt = dest.toString();
			String resultingTxt = destTxt.substring(0, dstart)
					+ source.subSequence(start, end) + destTxt.substring(dend);
			int i = 0;
			int j = 0;
			int k = 1;
			int n = 0;
			int p = 0;
			if (i < resultingTxt.length() && resultingTxt.charAt(i) == '0') {
				n++;
				i++;
			} else {
				// Reading stops one digit after the value passes 255, which leaves j above 255 for
				// the checks below; "256" gives j=256.
				while (i < resultingTxt.length()
						&& Character.isDigit(resultingTxt.charAt(i)) && j <= 255) {
					n++;
					j = j * 10 + Character.getNumericValue(resultingTxt.charAt(i));
					i++;
				}
			}
			// Only a non-empty first octet followed by a dot takes the IPv4 path. Anything else
			// falls through to the hex path with i and n left where this scan stopped.
			if (i < resultingTxt.length() && resultingTxt.charAt(i) == '.'
					&& n != 0 && j <= 255) {
				// k counts octets and ends the loop at four, so in "1.2.3.4.5" the ".5" stays
				// unread and the text is rejected.
				do {
					k++;
					i++;
					j = 0;
					n = 0;
					if (i < resultingTxt.length() && resultingTxt.charAt(i) == '0') {
						n++;
						i++;
					} else {
						while (i < resultingTxt.length()
								&& Character.isDigit(resultingTxt.charAt(i))
								&& j <= 255) {
							n++;
							j = j * 10 + Character.getNumericValue(resultingTxt.charAt(i));
							i++;
						}
					}
				} while (i < resultingTxt.length()
						&& resultingTxt.charAt(i) == '.' && n != 0 && j <= 255
						&& k < 4);
				if (j > 255)
					return "";
				if (i < resultingTxt.length() && resultingTxt.charAt(i) == ':' && n != 0 && k == 4) {
					i++;
					if (i < resultingTxt.length() && resultingTxt.charAt(i) == '0')
						i++;
					else {
						while (i < resultingTxt.length()
								&& Character.isDigit(resultingTxt.charAt(i))
								&& p <= 65535) {
							p = p * 10 + Character.getNumericValue(resultingTxt.charAt(i));
							i++;
						}
					}
				}
			} else {
				// i and n are reset only when the text starts with '[', so digits already read by
				// the IPv4 scan count toward the first hex group's four-digit limit.
				if (resultingTxt.length() != 0 && resultingTxt.charAt(0) == '[')
					i = 1;
				while (i < resultingTxt.length()
						&& Character.digit(resultingTxt.charAt(i), 16) >= 0 && n < 4) {
					n++;
					i++;
				}
				// Allows up to eight groups of at most four hex digits each. Empty groups are
				// allowed, so "::" can be typed.
				while (i < resultingTxt.length() && resultingTxt.charAt(i) == ':' && n <= 4 && k < 8) {
					k++;
					i++;
					n = 0;
					while (i < resultingTxt.length()
							&& Character.digit(resultingTxt.charAt(i), 16) >= 0
							&& n < 4) {
						n++;
						i++;
					}
				}
				// A closing bracket, and a port after it, are accepted only when the text opened
				// with '['.
				if (i < resultingTxt.length() && resultingTxt.charAt(i) == ']'
						&& resultingTxt.charAt(0) == '[') {
					i++;
					if (i < resultingTxt.length()
							&& resultingTxt.charAt(i) == ':') {
						i++;
						if (i < resultingTxt.length()
								&& resultingTxt.charAt(i) == '0')
							i++;
						else {
							while (i < resultingTxt.length()
									&& Character.isDigit(resultingTxt.charAt(i))
									&& p <= 65535) {
								p = p * 10 + Character.getNumericValue(resultingTxt.charAt(i));
								i++;
							}
						}
					}
				}
			}
			// Any unread character means the text cannot become an address. p above 65535, as with
			// 65536, also rejects.
			if (i < resultingTxt.length() || p > 65535)
				return "";
			return null;
		}
	};

	private TextView.OnEditorActionListener config_input_editor_action_listener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// Without ready forms this returns false, so the IME applies its default action.
			if (!PhoneAndroidService.isReady() || PhoneAndroidService.instance().forms == null)
				return false;
			switch (actionId) {
			case EditorInfo.IME_ACTION_GO: {
				final config_view_info c = find_config_view(((ViewTextWatcher) textView.getTag()).forms_input);
				if (c != null) {
					// GO exits the screen holding the input with code 2. The action is consumed
					// only when the input is found.
					forms_queue_dispatch(new FormsQueueElement(PhoneAndroidService.instance().forms.apps[c.app_id].screens.get(c.screen_pos), null) {
						public void run() {
							((FormsScreen) forms_object).event_screen_exit(2);
						}
					});
					return true;
				}
			} break;
			}
			return false;
		}
	};

	private OnClickListener config_input_backspace_click_listener = new OnClickListener() {
		public void onClick(View v) {
			if (!callPresentation)
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement((FormsInput) v.getTag(), v) {
				public void run() {
					FormsInput forms_input = (FormsInput) forms_object;
					config_view_info c = find_config_view(forms_input);
					if (c != null) {
						EditText e = (EditText) ((LinearLayout) c.parent
								.getChildAt(c.position)).getChildAt(1);
						if (e.getText().length() > 0) {
							// getSelectionStart gives -1 when there is no cursor, the same value
							// as ListView.INVALID_POSITION. When pos is 0 the cursor is at the
							// start and nothing is deleted.
							int pos = e.getSelectionStart();
							if (pos == ListView.INVALID_POSITION)
								pos = e.getEditableText().length();
							if (pos > 0) {
								e.getEditableText().delete(pos - 1, pos);
							}
						}
					}
				}
			});
		}
	};

	private OnLongClickListener config_input_backspace_long_click_listener = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (!callPresentation)
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement((FormsInput) v.getTag(), v) {
				public void run() {
					FormsInput forms_input = (FormsInput) forms_object;
					config_view_info c = find_config_view(forms_input);
					if (c != null) {
						EditText e = (EditText) ((LinearLayout) c.parent
								.getChildAt(c.position)).getChildAt(1);
						e.getEditableText().clear();
					}
				}
			});
			// Returning true keeps the long press from also firing the click handler.
			return true;
		}
	};

	private OnClickListener ringtone_click_listener = new OnClickListener() {
		public void onClick(final View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Any preview is stopped and marked as none before the choice is stored.
			ringtone_manager.stopPreviousRingtone();
			playing_ringtone = -1;
			final RingtoneCursorAdapter a = (RingtoneCursorAdapter) ((View) v.getParent()).getTag();
			a.selection = (Integer) v.getTag();
			String title = a.forms_input.title != null ? a.forms_input.title : "";
			String val = (String) ((TextView) v).getText();
			SpannableString config_switch_text = new SpannableString(title + "\n" + val);
			// The span styles only the value after the newline. With title "Ring" and value "Bell"
			// it covers chars 5 to 9.
			config_switch_text.setSpan(config_switch_value_font, title.length() + 1, title.length() + 1 + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			a.parent_view.setText(config_switch_text);
			if (PhoneAndroidService.isReady())
				a.forms_input.event_input_changed(ringtone_manager.getRingtoneUri(a.selection).toString());
			a.dialog.dismiss();
		}
	};

	private OnClickListener ringtone_test_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			Integer i = (Integer) v.getTag();
			ringtone_manager.stopPreviousRingtone();
			// Tapping the row that is already playing only stops it.
			if (i == playing_ringtone)
				playing_ringtone = -1;
			else {
				playing_ringtone = i;
				Ringtone ringtone = ringtone_manager.getRingtone(playing_ringtone);
				ringtone.play();
			}
		}
	};

	/**
	 * Stops a preview that is still playing when the dialog is cancelled.
	 */
	private OnCancelListener ringtone_dropdown_cancel_listener = new OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			ringtone_manager.stopPreviousRingtone();
			playing_ringtone = -1;
		}
	};

	private DialogInterface.OnClickListener ringtone_dropdown_button_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private OnClickListener ringtone_dropdown_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(((RingtoneCursorAdapter) v.getTag()).forms_input, v) {
				public void run() {
					RingtoneCursorAdapter a = (RingtoneCursorAdapter) view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					TextView t = new TextView(view.getContext());
					t.setPadding(config_text_margin, 0, 0, 0);
					t.setMinimumHeight(dropdown_prompt_height);
					t.setBackgroundResource(R.drawable.dropdown_prompt_bg);
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
					t.setTextColor(dropdown_dialog_title_color);
					t.setTransformationMethod(new SingleLineTransformationMethod());
					t.setLines(1);
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					t.setFocusable(true);
					t.setText(a.prompt);
					builder.setCustomTitle(t);
					builder.setOnCancelListener(ringtone_dropdown_cancel_listener);
					builder.setAdapter(a, ringtone_dropdown_button_listener);
					a.dialog = builder.create();
					a.dialog.show();
					patch_dropdown_dialog(a.dialog);
					a.dialog.getListView().setSelection(a.selection);
				}
			});
		}
	};

	private OnClickListener config_button_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsButton) v.getTag(), v) {
					public void run() {
						((FormsButton) forms_object).event_button_press(false);
					}
				});
		}
	};

	private OnClickListener config_subdir_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady() && v.isEnabled())
				forms_queue_dispatch(new FormsQueueElement((FormsButton) v.getTag(), v) {
					public void run() {
						FormsButton forms_button = ((FormsButton) forms_object);
						// Disables the entry once do_config_subdir_click returns true, unless
						// options is 8, so it cannot be opened twice.
						if (do_config_subdir_click(forms_button) && forms_button.options != 8)
							view.setEnabled(false);
					}
				});
		}
	};

	private OnClickListener config_page_yes_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsPage) v.getTag(),
						v) {
					public void run() {
						FormsPage forms_page = ((FormsPage) forms_object);
						PhoneAndroidService.instance().forms_event_key_input(forms_page, 128, 1);
						forms_queue_wait();
					}
				});
		}
	};

	private OnClickListener config_page_no_click_listener = new OnClickListener() {
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement((FormsPage) v.getTag(), v) {
					public void run() {
						((FormsPage) forms_object).event_page_exit(1);
					}
				});
		}
	};

	private Runnable popup_key_back_held_runnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().forms != null && PhoneAndroidService.instance().forms.popups != null && PhoneAndroidService.instance().forms.popups.size() != 0)
				PhoneAndroidService.instance().forms_event_shutdown(true);
		}
	};

	/**
	 * Holding BACK for 500 ms while a popup is open shuts the forms down, and releasing earlier
	 * cancels the pending runnable. Returning false lets normal back handling run too.
	 */
	DialogInterface.OnKeyListener popup_key_listener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					mHandler.postDelayed(popup_key_back_held_runnable, 500);
					break;
				case KeyEvent.ACTION_UP:
					mHandler.removeCallbacks(popup_key_back_held_runnable);
					break;
				}
			}
			return false;
		}
	};

	private class ViewTextWatcher implements TextWatcher {
		public FormsInput forms_input;
		public EditText view;
		public boolean added;

		public ViewTextWatcher(EditText view) {
			this.view = view;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/**
		 * The text is read when the queued element runs, not when it is dispatched.
		 */
		public void afterTextChanged(Editable s) {
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement(((ViewTextWatcher) view.getTag()).forms_input, view) {
					public void run() {
						FormsInput forms_input = (FormsInput) forms_object;
						forms_input.event_input_changed(((EditText) view).getText().toString());
					}
				});
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	}

	private Runnable show_toast_runnable = new Runnable() {
		public void run() {
			toast_text = null;
		}
	};

	private boolean app_touch_down = false;
	private boolean app_fling_while_touch_down = false;

	/**
	 * Remembers, per tab, which EditText should get the soft keyboard. It shows the keyboard when
	 * that view regains focus in the active tab and no scroll is in progress.
	 */
	private OnFocusChangeListener app_focus_change_listener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				LinearLayout layout_app = (LinearLayout) findViewById(R.id.layout_app);
				View p = v;
				// Assumes v lies inside layout_app. The walk stops at its direct child, whose
				// index is the tab.
				while (p.getParent() != layout_app) {
					p = (View) p.getParent();
				}
				int tab_app = ((ViewGroup) p.getParent()).indexOfChild(p);
				if (v == showSoftInputViews.get(tab_app)) {
					// showSoftInputView is cleared before the request, so one pending request
					// shows the keyboard at most once.
					if (v == showSoftInputView && app_to_tab_app[activeApp] == tab_app && !app_is_scrolling) {
						showSoftInputView = null;
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(v,
								InputMethodManager.SHOW_IMPLICIT);
					}
				} else if (showSoftInputViews.get(tab_app) != null) {
					// A tab whose entry is null is never updated here. A set entry follows focus,
					// and it is kept only while focus lands on an EditText.
					if (EditText.class.isAssignableFrom(v.getClass()))
						showSoftInputViews.set(tab_app, v);
					else
						showSoftInputViews.set(tab_app, null);
				}
			}
		}
	};

	/**
	 * Adds key data to a queue entry. In this class only key_code is read.
	 */
	private class FormsQueueElementKey extends FormsQueueElement {
		int key_set;
		int key_code;
		int key_flag;

		FormsQueueElementKey(FormsObject forms_object, View view, int key_set, int key_code, int key_flag) {
			super(forms_object, view);
			this.key_set = key_set;
			this.key_code = key_code;
			this.key_flag = key_flag;
		}
	}

	private Runnable app_scrolled_runnable =
					new Runnable() {
						@Override
						public void run() {
							// The target offset is the tab position of the active app times the
							// page width. While smooth scrolling, this reruns every 200 ms until
							// the offset is reached, and only then calls app_scrolled.
							int x = app_to_tab_app[activeApp] * scroll_page_width;
							if (x != scroll_view_app.getScrollX() && ready_to_scroll) {
								if (smooth_scrolling) {
									scroll_view_app.smoothScrollTo(x, 0);
									app_is_scrolling = true;
									mHandler.postDelayed(app_scrolled_runnable, SMOOTH_SCROLL_DURATION); // check again until the target position is reached
								} else {
									scroll_view_app.scrollTo(x, 0);
									app_is_scrolling = false;
									app_scrolled();
								}
							} else {
								app_is_scrolling = false;
								app_scrolled();
							}
						};
					};

	private View.OnTouchListener tab_app_touch_listener = new View.OnTouchListener() {
		private boolean tab_pressed;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// tab_pressed flips only when the down/move state differs from it. Entering the
			// pressed state gives haptic feedback, and leaving it switches the app. Repeated MOVE
			// events therefore do nothing.
			if (PhoneAndroidService.isReady() && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) ^ tab_pressed) {
				tab_pressed = !tab_pressed;
				if (tab_pressed)
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				else
					switch_app(tab_app_to_app[tab_app_index(view.getId())], false, true);
			}
			return false;
		}
	};

	private GestureDetector.SimpleOnGestureListener gesture_listener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if ((PhoneAndroidService.isReady() && ready_to_scroll) && !intercept_disallowed) {
					// The vertical speed is floored at 300, so a fling switches pages only when
					// the horizontal speed beats both 300 and the vertical speed.
					velocityY = Math.abs(velocityY);
					if (velocityY < 300)
						velocityY = 300;
					if (-velocityX > velocityY) { // scroll left
						// Records whether the fling came while the finger was down, so the UP
						// handler can skip its snap.
						app_fling_while_touch_down = app_touch_down;
						// Left fling goes to the page after the one the left edge sits on, capped
						// at 5. Example with width 100: scrollX 250 gives 2 + 1 = tab 3.
						// tab_app_to_app needs at least six entries.
						switch_app(tab_app_to_app[(scroll_view_app.getScrollX() / scroll_page_width < 5) ? scroll_view_app.getScrollX() / scroll_page_width + 1 : 5], false, true);
						return true;
					}
					if (velocityX > velocityY) { // scroll right
						app_fling_while_touch_down = app_touch_down;
						// Right fling goes to the page before the one the view is partly on, using
						// a rounded-up page index minus one, floored at 0. Example with width 100:
						// scrollX 250 gives 349/100 - 1 = tab 2.
						switch_app(tab_app_to_app[(scroll_view_app.getScrollX() + scroll_page_width - 1) / scroll_page_width > 0 ? (scroll_view_app.getScrollX() + scroll_page_width - 1) / scroll_page_width - 1 : 0], false, true);
						return true;
					}
				}
			} catch (Exception ignore) {
			}
			return false;
		}
	};


	private View.OnTouchListener app_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			app_touch_down = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
			boolean event_grabbed = false;
			// The gesture detector sees the event first. If it handles a fling, this returns
			// before the UP snap below, so the app is not switched twice.
			if (gesture_detector.onTouchEvent(event))
				return true;
			// Snaps to the nearest page with a one-eighth page threshold. Right of the current
			// page, 7/8 of a width is added before dividing; left of it, 1/8 is added. Example
			// with width 800 on tab 1 (x = 800): scrollX 900 gives 1600/800 = tab 2, scrollX 700
			// gives 800/800 = tab 1, and scrollX 690 gives 790/800 = tab 0.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// snap to the nearest page unless a fling already switched the app
				if (!app_fling_while_touch_down && PhoneAndroidService.isReady() && ready_to_scroll)
					switch_app(tab_app_to_app[(scroll_view_app.getScrollX() + (((scroll_view_app.getScrollX() >= app_to_tab_app[activeApp] * scroll_page_width) ? scroll_page_width * 7 / 8 : scroll_page_width / 8))) / scroll_page_width], false, true);
				event_grabbed = true;
			}
			return event_grabbed;
		}
	};

	private Runnable phone_digit_delayed_runnable = new Runnable() {
		@Override
		public void run() {
			if (digit_pressed >= 0) {
				FormsApp forms_app = get_forms_app(2);
				if (forms_app != null)
					forms_queue_dispatch(new FormsQueueElementKey(forms_app, null, 0, digit_pressed, 0) {
						@Override
						public void run() {
							FormsApp forms_app = (FormsApp) forms_object;
							// The touch path acts only when app 2 has exactly one screen. The
							// click listener handles the other cases.
							if (forms_app.screens.size() == 1) {
								PhoneAndroidService.instance().forms_event_key_release();
								on_phone_digit_press(phonePage, phone_digit_char_table[key_code], 1); // LONG KEY press event
							}
						}
					});
				// Marks the long press as sent for this hold.
				digit_pressed = -2;
			}
		}
	};

	private View.OnTouchListener phone_digit_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			if (PhoneAndroidService.isReady()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					// -1 means no digit is held. The long-press timer starts only from that state,
					// so after a long press (-2) further MOVE events do not re-arm it until
					// release resets -1.
					if (digit_pressed == -1) {
						// The view tag is an index into phone_digit_char_table, 0..11, where 10 is
						// '*' and 11 is '#'.
						digit_pressed = (int) view.getTag();
						mHandler.postDelayed(phone_digit_delayed_runnable, 300); // 300 ms -> LONG KEY press event
					}
				} else {
					// Releasing within 300 ms cancels the pending long press.
					mHandler.removeCallbacks(phone_digit_delayed_runnable);
					final FormsApp forms_app = get_forms_app(2);
					// A cancelled gesture sends no key.
					if ((forms_app != null) && (event.getAction() != MotionEvent.ACTION_CANCEL)) {
						forms_queue_dispatch(new FormsQueueElementKey(forms_app, view, 0, digit_pressed, 0) {
							@Override
							public void run() {
								FormsApp forms_app = (FormsApp) forms_object;
								if (forms_app.screens.size() == 1) {
									if (key_code >= 0)
										on_phone_digit_press(phonePage, phone_digit_char_table[key_code], 1); // KEY press event
								}
								PhoneAndroidService.instance().forms_event_key_release();
							}
						});
					}
					digit_pressed = -1;
				}
			}
			return false;
		}
	};

	private View.OnClickListener diversion_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(null, view) {
				@Override
				public void run() {
					if (PhoneAndroidService.isReady()) {
						PhoneAndroidService.instance().forms_event_diversion_menu();
						forms_queue_wait();
					}
				}
			});
		}
	};


	private View.OnTouchListener fkey_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press counts only as DOWN followed by UP with no CANCEL in between. MOVE
					// leaves the flag unchanged.
					fkey_touch_pending = true;
					break;

				case MotionEvent.ACTION_CANCEL:
					fkey_touch_pending = false;
					break;

				case MotionEvent.ACTION_UP:
					if (fkey_touch_pending) {
						view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						// indexOf returns -1 when the tag is not in fkey_data_list.
						int key_index = fkey_data_list.indexOf((FKeyData) view.getTag());
						final FormsFKey forms_fkey = (FormsFKey) get_forms_control(1, 0, 0, key_index);
						if (forms_fkey != null) {
							Rect hitRect = new Rect();
							view.getHitRect(hitRect);
							// The left region is the first 120/168 of the key width. A 168 px key
							// splits at 120 px, a 336 px key at 240 px.
							boolean leftClickRegion = (int) (event.getX()) < hitRect.width() * 120 / 168;
							// the left region sends event_button_press(true), inverted when label_type is 0
							if (((forms_fkey.label_type == 0) ? true : false) ^ leftClickRegion) {
								forms_queue_dispatch(new FormsQueueElement(forms_fkey, view) {
									@Override
									public void run() {
										forms_fkey.event_button_press(true);
										forms_queue_wait();
									}
								});
							}
							else {
								forms_queue_dispatch(new FormsQueueElement(forms_fkey, view) {
									@Override
									public void run() {
										forms_fkey.event_button_press(false);
										forms_queue_wait();
									}
								});
							}
						}
					}
					fkey_touch_pending = false;
			}
			return false;
		}
	};

	private View.OnClickListener fkey_back_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(1, 1), view) {
				@Override
				public void run() {
					do_home_back(0, false);
				}
			});
		}
	};

	private View.OnClickListener fkey_discard_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(1, 1), view) {
				@Override
				public void run() {
					do_home_back(1, true);
				}
			});
		}
	};
	private int digit_pressed = -1;
	private View.OnClickListener phone_digit_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// no clic effects if a call is in progress
			if (!callPresentation)
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
			if (PhoneAndroidService.isReady())
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						FormsApp forms_app = get_forms_app(2);
						// Click events go only on page 0 or when app 2 has more than one screen,
						// complementing the single-screen touch path.
						if ((phonePage == 0) || (forms_app != null && forms_app.screens.size() > 1))
							on_phone_digit_press(phonePage, phone_digit_char_table[(int) this.view.getTag()], 2); // key_flag = 2 means KEY click event
					}
				});
		}
	};

	private View.OnClickListener phone_backspace_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						// Short and long backspace send the same keypress 255, and only on phone
						// page 0.
						if (phonePage == 0)
							PhoneAndroidService.instance().forms_event_keypress(255);
					}
				});
			}
		}
	};

	private View.OnLongClickListener phone_backspace_long_click_listener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						if (phonePage == 0)
							PhoneAndroidService.instance().forms_event_keypress(255);
					}
				});
			}
			return true; // consumes the long click
		}
	};

	private View.OnClickListener phone_search_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(null, view) {
				@Override
				public void run() {
					// switch to search tab
					switch_app(5, false, true);
				}
			});
		}
	};

	private View.OnClickListener phone_dtmf_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						PhoneAndroidService.instance().dtmfActive = !PhoneAndroidService.instance().dtmfActive;
						update_phone_screen();
					}
				});
			}
		}
	};

	private View.OnClickListener phone_mute_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						// Mute toggles only while communication is up. With the microphone
						// disabled, the flag still flips but keypress 143 is not sent.
						if (PhoneAndroidService.instance().communicationUp) {
							PhoneAndroidService.instance().microphoneMuted = !PhoneAndroidService.instance().microphoneMuted;
							if (!PhoneAndroidService.instance().microphoneDisabled)
								PhoneAndroidService.instance().forms_event_keypress(143);
						}
					}
				});
			}
		}
	};

	private View.OnClickListener phone_flash_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						// The flash keypress is sent and awaited before DTMF is forced on and the
						// screen redrawn.
						PhoneAndroidService.instance().forms_event_keypress(144);
						forms_queue_wait();
						PhoneAndroidService.instance().dtmfActive = true;
						update_phone_screen();
					}
				});
			}
		}
	};

	private View.OnClickListener phone_hookoff_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) {
					@Override
					public void run() {
						do_hookoff();
					}
				});
			}
		}
	};


	private DialogInterface.OnClickListener presence_button_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dialog buttons report negative values; list items are 0 or more.
			if (which >= 0) { // ignore Cancel button
				PresenceArrayAdapter adapter = ((PresenceArrayAdapter) ((AlertDialog) dialog).getListView().getAdapter());
				// mask maps list positions to presence indices. Positions outside it are ignored.
				if (which < adapter.forms_presence.mask.size()) {
					int index = adapter.forms_presence.mask.get(which);
					adapter.parent_view.setImageResource(forms_symbol_icons[adapter.forms_presence.symbols.get(index)]);
					// The icon is always updated, but the edit field and event change only for a
					// different entry while the service is ready.
					if (PhoneAndroidService.isReady() && (index != adapter.forms_presence.index)) {
						EditText edit_presence = (EditText) findViewById(R.id.edit_home_presence);
						edit_presence.setHint(adapter.forms_presence.texts.get(index));
						edit_presence.setText("", EditText.BufferType.EDITABLE);
						adapter.forms_presence.event_switch_changed(index);
					}
				}
			}
		}
	};

	private View.OnClickListener presence_dropdown_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			PresenceArrayAdapter presence_adapter = (PresenceArrayAdapter) view.getTag();

			forms_queue_dispatch(new FormsQueueElement(presence_adapter.forms_presence, view) {
				@Override
				public void run() {
					((PresenceArrayAdapter) (view.getTag())).forms_presence.event_button_press(false);
				}
			});
		}
	};

	private TextView.OnEditorActionListener presence_editor_action_listener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			switch (actionId) {
				case EditorInfo.IME_ACTION_GO: {
					final EditText edit_presence = (EditText) findViewById(R.id.edit_home_presence);
					edit_presence.setText(textView.getText(), EditText.BufferType.EDITABLE);
					// Every link down to presence_control is checked before dispatch.
					if (PhoneAndroidService.isReady() && (PhoneAndroidService.instance().forms != null) && (PhoneAndroidService.instance().forms.apps != null) && (PhoneAndroidService.instance().forms.apps[1] != null) && (PhoneAndroidService.instance().forms.apps[1].screens != null) && (PhoneAndroidService.instance().forms.apps[1].screens.size() > 0) && (PhoneAndroidService.instance().forms.apps[1].screens.get(0) != null) && (PhoneAndroidService.instance().forms.apps[1].screens.get(0).presence_control != null))
						forms_queue_dispatch(new FormsQueueElement(PhoneAndroidService.instance().forms.apps[1].screens.get(0).presence_control, textView) {
							@Override
							public void run() {
								FormsPresence forms_presence = (FormsPresence) forms_object;
								forms_presence.event_input_changed(((TextView) view).getText().toString());
							}
						});
					// The soft keyboard is hidden even when nothing was dispatched.
					app_hide_soft_input_from_view(1, edit_presence);
					break;
				}
			}
			// Returning false leaves the action to the default editor handling.
			return false;
		}
	};

    /**
     * Speaker button. The fields are read and written only inside run(), so each press acts on the
     * state left by any earlier queued element.
     */
    private View.OnClickListener phone_speakerphone_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() { 
                        // Speaker is forced on when on hook (the press also takes the line) or
                        // when the headset is the active route; otherwise the press toggles it.
                        // Example: offhook, headset not switched, speaker on gives false, so the
                        // press moves audio away from the speaker.
                        PhoneAndroidService.instance().speakerphoneEnabled = !PhoneAndroidService.instance().hookstateOffhook
                            || PhoneAndroidService.instance().headsetSwitched
                            || !PhoneAndroidService.instance().speakerphoneEnabled;

                        if (PhoneAndroidService.instance().speakerphoneEnabled) {   // use speakerphone
                            if (!PhoneAndroidService.instance().hookstateOffhook) {
                                // The flag is set before key 147 is sent, so a second press while
                                // offhook skips this block and does not send 147 again.
                                PhoneAndroidService.instance().hookstateOffhook = true;
                                trc("phone_speakerphone_click_listener: OFFHOOK");
                                PhoneAndroidService.instance().forms_event_keypress(147);
                                PhoneAndroidService.instance().dtmfActive = true;
                                // Waits on the forms queue after the keypress so
                                // update_phone_screen runs after the event has been posted.
                                forms_queue_wait();
                                update_phone_screen();
                            }
                            // The speaker takes over from the headset, so headsetSwitched is
                            // cleared. Without this, the next headset press would not send 149.
                            PhoneAndroidService.instance().headsetSwitched = false;
                            // Key 146 is sent only on the switch itself; repeated presses while
                            // already on speaker send nothing.
                            if (!PhoneAndroidService.instance().speakerphoneSwitched) {
                                PhoneAndroidService.instance().speakerphoneSwitched = true;
                                PhoneAndroidService.instance().forms_event_keypress(146);
                                forms_queue_wait();
                            }
                        } else {    // don't use speakerphone => use headset or handset (earpiece)
                            // Only an offhook call that is currently on the speaker is rerouted.
                            // On hook, or with the speaker not switched, only speakerphoneEnabled
                            // changes.
                            if (PhoneAndroidService.instance().hookstateOffhook && PhoneAndroidService.instance().speakerphoneSwitched) {
                                PhoneAndroidService.instance().speakerphoneSwitched = false;
                                // On API 11 and later the handset is chosen whenever no headset is
                                // present; below 11 only headsetEnabled decides.
                                if ((Integer.parseInt(Build.VERSION.SDK) >= 11 && !PhoneAndroidService.instance().headsetPresent) || !PhoneAndroidService.instance().headsetEnabled) {    // use handset
                                    PhoneAndroidService.instance().forms_event_keypress(147);
                                    forms_queue_wait();
                                } else {    // use headset
                                    // The plugged event is sent even when no route key follows,
                                    // for example when the headset was already switched.
                                    PhoneAndroidService.instance().forms_event_headset_plugged(true);
                                    if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
                                        PhoneAndroidService.instance().headsetSwitched = true;
                                        PhoneAndroidService.instance().forms_event_keypress(149);
                                        forms_queue_wait();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Headset button. It mirrors the speaker button and keeps speakerphoneSwitched and
     * headsetSwitched from both being true after a switch.
     */
    private View.OnClickListener phone_headset_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        // While the speaker is the active route, the press always selects the
                        // headset; otherwise it toggles headsetEnabled.
                        PhoneAndroidService.instance().headsetEnabled = PhoneAndroidService.instance().speakerphoneSwitched || !PhoneAndroidService.instance().headsetEnabled;

                        if (PhoneAndroidService.instance().headsetEnabled) {   // use headset
                            PhoneAndroidService.instance().forms_event_headset_plugged(true);
                            if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = true;
                                PhoneAndroidService.instance().speakerphoneSwitched = false;
                                PhoneAndroidService.instance().forms_event_keypress(149);
                                forms_queue_wait();
                            }
                        } else {    // don't use headset => use speakerphone or handset (earpiece)
                            // A route key is sent only if the headset was actually carrying audio.
                            // The target is the speaker if it is enabled, else key 147.
                            if (PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = false;
                                if (PhoneAndroidService.instance().speakerphoneEnabled) {
                                    PhoneAndroidService.instance().speakerphoneSwitched = true;
                                    PhoneAndroidService.instance().forms_event_keypress(146);
                                } else {
                                    PhoneAndroidService.instance().forms_event_keypress(147);
                                }
                                forms_queue_wait();
                            }
                            // The unplugged event is sent on every disable, after any route change
                            // above.
                            PhoneAndroidService.instance().forms_event_headset_plugged(false);
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener phone_message_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() { 
                        do_new_message();
                    }
                });
            }
        }
    };

    private View.OnClickListener call_accept_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        // Already offhook: only action 1 is sent. From on hook, the flag is set
                        // first, then action 1, then the headset route if it is enabled. Key 147
                        // is not sent on this path.
                        if (PhoneAndroidService.instance().hookstateOffhook) {
                            do_call_action_view(v, 1);
                        } else {
                            PhoneAndroidService.instance().hookstateOffhook = true;
                            trc("call_accept_click_listener: OFFHOOK");
                            do_call_action_view(v, 1);
                            if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = true;
                                PhoneAndroidService.instance().forms_event_keypress(149);
                                forms_queue_wait();
                            }
                            update_phone_screen();
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener call_retrieve_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 6);
                }
            });
        }
    };

    private View.OnClickListener call_hold_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 5);
                    // After action 5, dtmfActive is set and the screen is refreshed.
                    PhoneAndroidService.instance().dtmfActive = true;
                    update_phone_screen();
                }
            });
        }
    };

    private View.OnClickListener call_forward_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Uses the same action code 7 as the transfer button and the locked forward handle.
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 7);
                }
            });
        }
    };

    private View.OnClickListener call_mute_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 2);
                }
            });
        }
    };

    private View.OnClickListener call_transfer_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 7);
                }
            });
        }
    };

    private View.OnClickListener call_conference_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 8);
                }
            });
        }
    };

    private View.OnClickListener call_recall_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 10);
                }
            });
        }
    };

    private View.OnClickListener call_park_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 9);
                }
            });
        }
    };

    private View.OnClickListener call_hangup_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() { 
                    do_call_action_view(v, 4);
                }
            });
        }
    };

    private SlidingTab.OnTriggerListener locked_accept_reject_listener = new SlidingTab.OnTriggerListener() {
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
        // Handle 1 repeats call_accept_click_listener; handle 2 sends action 4, the same as
        // hangup.
        public void onTrigger(View v, int whichHandle) {
            switch (whichHandle) {
            case 1:
                if (PhoneAndroidService.isReady()) {
                    forms_queue_dispatch(new FormsQueueElement(null, v) {
                        public void run() {
                            if (PhoneAndroidService.instance().hookstateOffhook) {
                                do_call_action_view(v, 1);
                            } else {
                                PhoneAndroidService.instance().hookstateOffhook = true;
                                trc("locked_accept_reject_listener: ACCEPT");
                                do_call_action_view(v, 1);
                                if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                    PhoneAndroidService.instance().headsetSwitched = true;
                                    PhoneAndroidService.instance().forms_event_keypress(149);
                                    forms_queue_wait();
                                }
                                update_phone_screen();
                            }
                        }
                    });
                }
                break;
            case 2:
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        do_call_action_view(v, 4);
                    }
                });
                break;
            }
        }
    };

    private SlidingTab.OnTriggerListener locked_forward_ignore_listener = new SlidingTab.OnTriggerListener() {
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
        public void onTrigger(View v, int whichHandle) {
            switch (whichHandle) {
            case 1:
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        do_call_action_view(v, 7);
                    }
                });
                break;
            case 2:
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        // Handle 2 sends action 3.
                        do_call_action_view(v, 3);
                    }
                });
                break;
            }
        }
    };

    private SlidingTab.OnTriggerListener locked_hookoff_reject_listener = new SlidingTab.OnTriggerListener() {
        public void onGrabbedStateChange(View v, int grabbedState) {
        }
        public void onTrigger(View v, int whichHandle) {
            switch (whichHandle) {
            case 1:
                if (PhoneAndroidService.isReady()) {
                    forms_queue_dispatch(new FormsQueueElement(null, v) {
                        public void run() {
                            // Does nothing if already offhook, so a repeated trigger sends no
                            // second 147.
                            if (!PhoneAndroidService.instance().hookstateOffhook) {
                                PhoneAndroidService.instance().hookstateOffhook = true;
                                trc("locked_hookoff_reject_listener: OFFHOOK");
                                PhoneAndroidService.instance().forms_event_keypress(147);
                                // Both keys are sent before a single forms_queue_wait.
                                if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                    PhoneAndroidService.instance().headsetSwitched = true;
                                    PhoneAndroidService.instance().forms_event_keypress(149);
                                }
                                forms_queue_wait();
                                update_phone_screen();
                            }
                        }
                    });
                }
                break;
            case 2:
                // The message index is resolved on the UI thread, and the screen object is fetched
                // before dispatch. A negative position, whether from indexOf or from the mapping,
                // drops the action. A tag that is not a MessageData throws at the cast.
                int index = message_data_list.indexOf((MessageData)v.getTag());
                index = phone_message_to_screen_pos(index);
                if (index >= 0) {
                    forms_queue_dispatch(new FormsQueueElement(get_forms_screen(2, index), v) {
                        public void run() {
                            ((FormsScreen) forms_object).event_screen_exit_leaf(1);
                        }
                    });
                }
                break;
            }
        }
    };

    private View.OnClickListener message_hookoff_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        if (!PhoneAndroidService.instance().hookstateOffhook) {
                            PhoneAndroidService.instance().hookstateOffhook = true;
                            trc("message_hookoff_click_listener: OFFHOOK");
                            PhoneAndroidService.instance().forms_event_keypress(147);
                            if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
                                PhoneAndroidService.instance().headsetSwitched = true;
                                PhoneAndroidService.instance().forms_event_keypress(149);
                            }
                            forms_queue_wait();
                            update_phone_screen();
                        }
                    }
                });
            }
        }
    };

    private View.OnClickListener message_reject_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            int index = message_data_list.indexOf((MessageData)v.getTag());
            index = phone_message_to_screen_pos(index);
            if (index >= 0) {
                forms_queue_dispatch(new FormsQueueElement(get_forms_screen(2, index), v) {
                    public void run() {
                        ((FormsScreen) forms_object).event_screen_exit_leaf(1);
                    }
                });
            }
        }
    };

    private View.OnClickListener list_filter_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                forms_queue_dispatch(new FormsQueueElement(null, v) {
                    public void run() {
                        switch_list_filter(list_filter_index(v.getId()), false);
                    }
                });
            }
        }
    };

    /**
     * Back and discard both fetch screen 3, 1 at click time. Back calls do_list_back(0, false);
     * discard calls do_list_back(1, true).
     */
    private View.OnClickListener listentry_back_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(get_forms_screen(3, 1), v) {
                public void run() {
                    do_list_back(0, false); 
                }
            });
        }
    };

    private View.OnClickListener listentry_discard_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(get_forms_screen(3, 1), v) {
                public void run() {
                    do_list_back(1, true);
                }
            });
        }
    };

    private View.OnClickListener listentry_direction_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                // The control is found from the entry's position under the current listFilter. An
                // entry missing from listentry_data_list, or with no control, produces no queued
                // work.
                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                if (index >= 0) {
                    FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, index);
                    if (forms_button != null) {
                        forms_queue_dispatch(new FormsQueueElement(forms_button, v) {
                            public void run() {
                                FormsButton f = (FormsButton) forms_object;
                                // Inverts the button's visited state.
                                f.event_set_visited(!f.visited);
                                // The position is looked up again inside run because the list may
                                // have changed since the click. If the entry is gone, the returned
                                // -1 skips update_listentry.
                                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                                if (index >= 0) {
                                    update_listentry(index, f);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnClickListener listentry_details_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                if (index >= 0) {
                    FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, index);
                    if (forms_button != null) {
                        forms_queue_dispatch(new FormsQueueElement(forms_button, v) {
                            public void run() {
                                ((FormsButton) forms_object).event_button_press(false);
                                // Waits on the forms queue after the press, as the hookoff variant
                                // does.
                                forms_queue_wait();
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnClickListener listentry_hookoff_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (PhoneAndroidService.isReady()) {
                int index = listentry_data_list.indexOf((ListEntryData)v.getTag());
                if (index >= 0) {
                    FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, index);
                    if (forms_button != null) {
                        forms_queue_dispatch(new FormsQueueElement(forms_button, v) {
                            public void run() {
                                ((FormsButton) forms_object).event_button_press(true);
                                forms_queue_wait();
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnClickListener fav_list_menu_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            forms_queue_dispatch(new FormsQueueElement(null, v) {
                public void run() {
                    // Readiness is checked when the element runs, not at click time, so the
                    // element is queued even when the service is not ready.
                    if (PhoneAndroidService.isReady()) {
                        PhoneAndroidService.instance().forms_event_fav_list_menu();
                        forms_queue_wait();
                    }
                }
            });
        }
    };

	private View.OnTouchListener fav_touch_listener = new View.OnTouchListener() {
		public boolean onTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Set on down and checked on up, so an up without a down on this view does
				// nothing.
				fav_touch_pending = true;
				break;
			case MotionEvent.ACTION_UP:
				if (fav_touch_pending) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Every page is searched, so a FavData found on several pages dispatches one
					// press per page. indexOf matches by equals().
					for (int page_pos = 0; page_pos < fav_page_list.size(); page_pos ++) {
						int i = fav_page_list.get(page_pos).data.indexOf((FavData) view.getTag());
						if (i >= 0) {
							// A position in a page's data list is used directly as the control
							// index on that page.
							final FormsButton forms_fav = (FormsButton) get_forms_control(4, 0, page_pos, i);
							if (forms_fav != null) {
								Rect hitRect = new Rect();
								view.getHitRect(hitRect);
								// Splits the key at 120/168 of its width from the left edge; for a
								// 168 px wide key the split is at 120 px, for 336 px at 240 px.
								// The XOR flips the side: without a title a touch left of the
								// split presses with true, with a title a touch right of it does.
								if ((forms_fav.title != null) ^ ((int) event.getX() < (hitRect.width() * 120) / 168)) {
									forms_queue_dispatch(new FormsQueueElement(forms_fav, view) { public void run() { ((FormsButton) forms_object).event_button_press(true); forms_queue_wait(); }});
								} else {
									forms_queue_dispatch(new FormsQueueElement(forms_fav, view) { public void run() { ((FormsButton) forms_object).event_button_press(false); forms_queue_wait(); }});
								}
							}
						}
					}
				}
			// ACTION_UP falls through on purpose, so the pending flag is cleared after an up just
			// as after a cancel.
			case MotionEvent.ACTION_CANCEL:
				fav_touch_pending = false;
				break;
			}
			// The event is never consumed, so the view's own touch and click handling still runs
			// after this listener.
			return false;
		}
	};

	private View.OnClickListener fav_back_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(4, 1), view) { public void run() { do_fav_back(0, false); }});
		}
	};

	private View.OnClickListener fav_discard_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			forms_queue_dispatch(new FormsQueueElement(get_forms_screen(4, 1), view) { public void run() { do_fav_back(1, true); }});
		}
	};

	private View.OnClickListener dir_digit_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			// No haptic feedback during call presentation, but the digit is still entered.
			if (!callPresentation) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			if (PhoneAndroidService.isReady()) {
				// The view tag is an Integer index into phone_digit_char_table (0..11); 10 enters
				// '*', 11 enters '#'. A larger index throws.
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() { on_dir_digit_clicked(phone_digit_char_table[((Integer) view.getTag()).intValue()]); }});
			}
		}
	};

	private View.OnClickListener dir_backspace_click_listener = new View.OnClickListener() {
		public void onClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() {
					EditText e = (EditText) findViewById(R.id.edit_dir_search);
					// An empty field is left alone.
					if (e.getText().length() > 0) {
						int pos = e.getSelectionStart();
						if (pos == -1) {
							pos = e.getEditableText().length();
						}
						// At position 0 there is no character before the cursor to delete.
						if (pos > 0) {
							e.getEditableText().delete(pos - 1, pos);
						}
					}
				}});
			}
		}
	};

	private View.OnLongClickListener dir_backspace_long_click_listener = new View.OnLongClickListener() {
		public boolean onLongClick(final View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (PhoneAndroidService.isReady()) {
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() {
					EditText e = (EditText) findViewById(R.id.edit_dir_search);
					e.getEditableText().clear();
				}});
			}
			// Returning true consumes the long click, so no ordinary backspace click follows it.
			return true;
		}
	};

	private View.OnClickListener dircontact_number_click_listener = new View.OnClickListener() {
			public void onClick(final View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Hides the contact's number list and returns to the search view before the chosen
				// number is handed on.
				findViewById(R.id.headline_dircontact).setVisibility(View.INVISIBLE);
				findViewById(R.id.list_dircontact_numbers).setVisibility(View.INVISIBLE);
				findViewById(R.id.input_dir_search).setVisibility(View.VISIBLE);
				// Domain 4 shows the contacts list. Every other domain, and a service that isn't
				// ready, shows the directory entries list.
				if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDomain == 4) {
					findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.list_dir_entries).setVisibility(View.VISIBLE);
				}
				// The soft keyboard comes up unless the service is ready and in dial mode without
				// the soft-keyboard option; in that case only the screen is refreshed.
				if (!PhoneAndroidService.isReady() || !PhoneAndroidService.instance().dirDialMode || PhoneAndroidService.instance().dirDialModeSoftKeyboard) {
					app_show_soft_input(5, findViewById(R.id.edit_dir_search));
				} else {
					update_dir_screen();
				}
				// dircontact_name must be non-null here, because toString() is called on it.
				returnSelectedValues(((Button) view).getText().toString(), dircontact_name.toString(), getPhotoUri(getContentResolver(), dircontact_id));
			}
		};

	private DialogInterface.OnClickListener dir_domain_button_listener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Negative values are dialog buttons, not list items, so only list positions are
				// handled.
				if (which >= 0 && PhoneAndroidService.isReady()) {
					// While page 4 is shown, picks are ignored and the service is not told.
					if (dirDomainPage != 4) {
						PhoneAndroidService.instance().forms_event_current_dir_domain(which);
						// Picking item 4 keeps the current page; any other item becomes the new
						// page.
						switch_dir_domain_page(which == 4 ? dirDomainPage : which, false);
					}
				}
			}
		};

		private View.OnClickListener dir_domain_dropdown_click_listener = new View.OnClickListener() {
			public void onClick(final View view) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				forms_queue_dispatch(new FormsQueueElement(null, view) { public void run() {
					DirDomainArrayAdapter a = (DirDomainArrayAdapter) view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					if (a.prompt != null) {
						TextView t = new TextView(view.getContext());
						t.setPadding(config_text_margin, 0, 0, 0);
						t.setMinimumHeight(dropdown_prompt_height);
						t.setBackgroundResource(R.drawable.dropdown_prompt_bg);
						t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdown_dialog_title_size);
						t.setTextColor(dropdown_dialog_title_color);
						t.setTransformationMethod(new SingleLineTransformationMethod());
						t.setLines(1);
						t.setEllipsize(TextUtils.TruncateAt.END);
						t.setGravity(Gravity.CENTER_VERTICAL |  Gravity.LEFT);
						t.setFocusable(true);
						t.setText(a.prompt);
						builder.setCustomTitle(t);
					}
					builder.setAdapter(a, dir_domain_button_listener);
					// The dialog is kept in the adapter so it can be reached after it is shown.
					a.dialog = builder.create();
					a.dialog.show();
					patch_dropdown_dialog(a.dialog);
					// The list view is only there once the dialog is created, so the stored
					// selection is applied last.
					a.dialog.getListView().setSelection(a.selection);
				}});
			}
		};
	
	private View.OnClickListener dircontact_back_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// The back button gives haptic feedback and then performs a plain back (action 0) as a
			// non-leaf exit.
			v.performHapticFeedback(1);
			do_dir_back(0, false);
		}
	};

			private View.OnClickListener contact_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					// The tag must be a numeric contact id; anything else makes parseLong throw.
					Uri contactUri = ContentUris.withAppendedId(Contacts_CONTENT_URI, Long.parseLong(String.valueOf(view.getTag())));
					startActivity(new Intent(Intent.ACTION_EDIT, contactUri));
				}
			};

			private View.OnClickListener contact_hookoff_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					CharSequence contactName = ((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					choosePhoneNumberAndDial(contactName, String.valueOf(view.getTag()));
				}
			};

			private View.OnClickListener contact_header_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					CharSequence name = ((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					if (PhoneAndroidService.isReady()) {
						Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract_Contacts_CONTENT_URI);
						if (name != null) {
							intent.putExtra(Contacts.Intents.Insert.NAME, name.toString());
						}
						intent.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", getString(R.string.app_name));
						startActivity(intent);
					}
				}
			};

			private View.OnClickListener contact_header_hookoff_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					View table_row = (View) view.getParent();
					CharSequence number = ((TextView) ((View) table_row.getParent()).findViewById(R.id.row_dircontact_name)).getText();
					if (PhoneAndroidService.isReady()) {
						PhoneAndroidService.instance().forms_event_dial_number(number.toString());
					}
				}
			};

			/**
			 * Returning true means the view was bound here. False leaves the view to
			 * SimpleCursorAdapter's default binding.
			 */
			public SimpleCursorAdapter.ViewBinder contact_view_binder = new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					switch (view.getId()) {
					case R.id.row_dircontact_button:
						// The contact _id is stored as an Integer tag; the click listener turns it
						// back into a long via String.valueOf.
						view.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
						((Button) view).setOnClickListener(contact_click_listener);
						return true;
					case R.id.row_dircontact_photo:
						setImagePictureByContactId((ImageView) view, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))), R.drawable.ic_photo_unknown_person, picture_by_contact_id_cache);
						return true;
					case R.id.row_dircontact_name:
						((TextView) view).setText(cursor.getString(cursor.getColumnIndex("display_name")));
						return true;
					case R.id.row_dircontact_number: {
						String contact_id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
						String s;
						// first number of the contact, looked up once and cached (also when there is none)
						if (number_by_contact_id_cache.containsKey(contact_id)) {
							s = number_by_contact_id_cache.get(contact_id);
						} else {
							List<String> phones = extractPhones(contact_id);
							if (phones.size() != 0) {
								s = phones.get(0);
							} else {
								s = null;
							}
							// A null entry is stored as well, so containsKey stops a second phone
							// lookup for a contact with no numbers.
							number_by_contact_id_cache.put(contact_id, s);
						}
						((TextView) view).setText(s);
						return true;
					}
					case R.id.row_dircontact_hookoff:
						((ImageButton) view).setImageResource(R.drawable.ic_dircontact_hookoff);
						view.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
						((ImageButton) view).setOnClickListener(contact_hookoff_click_listener);
						return true;
					}
					return false;
				}
			};

			private View.OnClickListener direntry_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(0, false); }});
				}
			};

			private View.OnClickListener direntry_discard_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(1, true); }});
				}
			};

			private View.OnClickListener diradd_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(0, false); }});
				}
			};

			private View.OnClickListener diradd_discard_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(5, 1), view) { public void run() { do_dir_back(1, true); }});
				}
			};

			private View.OnClickListener direntry_details_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// On page 4 the entries have no forms controls, so the click is ignored.
					if (dirDomainPage != 4) {
						int i = direntry_data_list.indexOf((DirEntryData) view.getTag());
						if (i >= 0) {
							// The control index is one ahead of the list position; the third entry
							// (index 2) maps to control 3.
							final FormsButton forms_button = (FormsButton) get_forms_control(5, 0, dirDomainPage, i + 1);
							if (forms_button != null) {
								forms_queue_dispatch(new FormsQueueElement(forms_button, view) { public void run() { ((FormsButton) forms_object).event_button_press(false); forms_queue_wait(); }});
							}
						}
					}
				}
			};

			private View.OnClickListener direntry_hookoff_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					if (dirDomainPage != 4) {
						int i = direntry_data_list.indexOf((DirEntryData) view.getTag());
						if (i >= 0) {
							// Same mapping as for details: list index i maps to control i + 1.
							// Here the press is sent with true instead of false.
							final FormsButton forms_button = (FormsButton) get_forms_control(5, 0, dirDomainPage, i + 1);
							if (forms_button != null) {
								forms_queue_dispatch(new FormsQueueElement(forms_button, view) { public void run() { ((FormsButton) forms_object).event_button_press(true); forms_queue_wait(); }});
							}
						}
					}
				}
			};

			/**
			 * Takes clicks on a disabled control and does nothing.
			 */
			private View.OnClickListener disabled_on_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
				}
			};

			private View.OnClickListener config_back_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(6, 1), view) { public void run() { do_config_back(0, false); }});
				}
			};

			private View.OnClickListener config_discard_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					forms_queue_dispatch(new FormsQueueElement(get_forms_screen(6, 1), view) { public void run() { do_config_back(1, true); }});
				}
			};

			private View.OnClickListener software_update_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
										if (PhoneAndroidService.isReady()) {
						forms_queue_dispatch(new FormsQueueElement(null, view) {
							public void run() {
								PhoneAndroidService.instance().forms_event_shutdown(false);
							}
						});
					}
				}
			};

			private View.OnClickListener shutdown_click_listener = new View.OnClickListener() {
				public void onClick(final View view) {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
										if (PhoneAndroidService.isReady()) {
						forms_queue_dispatch(new FormsQueueElement(null, view) {
							public void run() {
								PhoneAndroidService.instance().forms_event_shutdown(false);
							}
						});
					}
				}
			};

			private Runnable on_key_recv_runnable = new Runnable() {
				public void run() {
					// Runs delayed; once it has run, the key press counts as a long press.
					key_recv_longpress = true;
				}
			};

	// Needed for UncaughtExceptionHandler
	public PhoneAndroidActivity() {
		// The instanceof check keeps one handler per process instead of installing a new one for
		// every activity instance.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
				Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}
    
    /**
     * Runs the element at once unless a wait is pending, so queued elements keep their order
     * relative to later ones.
     */
    public void forms_queue_dispatch(FormsQueueElement r) {
    	if (forms_queuing || app_event_after_scroll) {
    		forms_queue.add(r);
    	} else {
    		r.run();
    	}
    }

    public void forms_queue_delete(FormsObject forms_object) {
      	int i = 0;
       	// The index advances only when nothing is removed, because remove(i) shifts the next
       	// element into slot i; every matching element is removed.
       	while (i < forms_queue.size()) {
       		if (forms_queue.get(i).forms_object == forms_object) {
       			forms_queue.remove(i);
       		} else {
       			i++;
       		}
       	}
    }

    public void forms_queue_delete(View view) {
       	int i = 0;
       	while (i < forms_queue.size()) {
       		if (forms_queue.get(i).view == view) {
       			forms_queue.remove(i);
       		} else {
       			i++;
       		}
       	}
    }
    
    /**
     * Only one wait event is outstanding at a time: while forms_queuing or app_event_after_scroll
     * is set, further calls send nothing, and forms_queue_dispatch queues instead of running.
     */
    public void forms_queue_wait() {
    	if (!forms_queuing && !app_event_after_scroll) {
    		forms_queuing = true;
    		Object[] args = new Object[1];
    		args[0] = Integer.valueOf(0);
    		PhoneAndroidService.instance().enqueueEvent(21, args);
    	}
    }

    public void looped_ok() {
    	forms_queuing = false;
       	// Runs queued elements in order until the queue is empty or a run starts a new wait;
       	// anything left stays queued for the next looped_ok.
       	while (forms_queue.isEmpty() == false && !forms_queuing && !app_event_after_scroll) {
       		FormsQueueElement r = forms_queue.remove(0);
       		r.run();
       	}
    }
    
    public void trc(String text) {
		// Trace text is dropped while the service is not ready.
		if (PhoneAndroidService.isReady()) {
			Object[] args = new Object[1];
	   		args[0] = text;
	   		PhoneAndroidService.instance().enqueueEvent(18, args);
		}
    }

	public static String getLocalIPAddress() 
	{
		// Below SDK 9 the interface is not probed at all; the loopback address is also the
		// fallback when nothing matches or enumeration throws SocketException.
		if (Integer.parseInt(Build.VERSION.SDK) < 9) return "127.0.0.1";
		try {
			for (Enumeration<NetworkInterface> nicEnum = NetworkInterface.getNetworkInterfaces(); nicEnum.hasMoreElements();) {
				NetworkInterface nic = nicEnum.nextElement();
				if (!nic.isLoopback() && nic.isUp()) {
					for (Enumeration<InetAddress> nicAddrEnum = nic.getInetAddresses(); nicAddrEnum.hasMoreElements();) 	{
						InetAddress nicAddr = nicAddrEnum.nextElement();
						try {
							// The cast throws ClassCastException for non-IPv4 addresses, which is
							// swallowed, so the first IPv4 address of the first up, non-loopback
							// interface is returned.
							Inet4Address inet4address = (Inet4Address) nicAddr; 
							return nicAddr.getHostAddress();
						} catch(Exception e) {
						}
					}
				}
			}
		} catch(SocketException se) {
		}
		return "127.0.0.1";
	}
	
	void startConfigurationActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://" + PhoneAndroidActivity.getLocalIPAddress() + ":10006"));
		startActivity(intent);
	}
	
	public static PhoneAndroidActivity instance() {
		return instance;
	}

	static {
		initializeRemoteControlRegistrationMethods();
	}

	/**
	 * Where the methods are not available, remote control is not enabled.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
		try {
			// If the first lookup throws, the second is never tried and both handles stay null, so
			// register and unregister are then skipped.
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"registerMediaButtonEventReceiver",
						new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
						"unregisterMediaButtonEventReceiver", 
						new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException e) {
			// Silently fail when the method is not available.
		}
	}
	
	/**
	 * Call AudioManager.registerMediaButtonEventReceiver method through reflection.
	 */
	private void registerRemoteControl() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) return;
			mRegisterMediaButtonEventReceiver.invoke(audioManager, remoteControlReceiver);
		} catch (InvocationTargetException ite) {
			// Unpack original exception when possible
            Throwable cause = ite.getCause();
            // Rethrows the underlying unchecked exception so callers see it rather than the
            // reflection wrapper.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
		} catch (IllegalAccessException ie) {
			// Silently ignored.
		}
	}

	/**
	 * Call AudioManager.unregisterMediaButtonEventReceiver method through reflection.
	 */
	private void unregisterRemoteControl() {
		try {
			if (mUnregisterMediaButtonEventReceiver == null) return;
			mUnregisterMediaButtonEventReceiver.invoke(audioManager, remoteControlReceiver);
		} catch (InvocationTargetException ite) {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
		} catch (IllegalAccessException ie) {
			// Silently ignored.
		}
	}

	public void onRemoteControl(KeyEvent event) {
	}

    private boolean keypad_phone_digits_should_show() {
    	// && binds tighter than ||: hidden whenever the soft keyboard is up, otherwise shown if
    	// DTMF is active, phonePage is 0, or the number field exists.
    	return !isSoftKeyboardVisible && (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dtmfActive || phonePage == 0 || phone_edit_text_number != null);
    }

    ViewTreeObserver.OnGlobalLayoutListener scroll_view_app_layout_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
        	if (ready_to_scroll == false) {
        		ready_to_scroll = true;
                // Runs only on the first layout pass; x = tab position * page width, e.g. tab 2
                // with width 480 scrolls to 960.
                scroll_view_app.scrollTo(app_to_tab_app[activeApp] * scroll_page_width, 0);
        	}

    		if (requestRectangleOnScreenView != null) {
    	    	Rect r = new Rect(0, 0, requestRectangleOnScreenView.getWidth(), requestRectangleOnScreenView.getHeight());
    	    	requestRectangleOnScreenView.requestRectangleOnScreen(r, false);
    	       	// Cleared so the rectangle is requested once per assignment, not on every layout.
    	       	requestRectangleOnScreenView = null;
    		}
    		
    		// Snapshots taken before isSoftKeyboardVisible is recomputed; the XOR tests below
    		// change visibility only when a value actually flipped.
    		boolean soft_keyboard_shown = isSoftKeyboardVisible;
    		boolean phone_keypad_shown = keypad_phone_digits_should_show();
    		boolean dir_keypad_shown = keypad_dir_digits_should_show();

    		Rect r = new Rect();
    		findViewById(R.id.main_layout).getWindowVisibleDisplayFrame(r);
    		// Treats the keyboard as visible when the root view is more than 100 px taller than
    		// the visible frame, e.g. root 1280, frame 700 gives 580, so visible.
    		isSoftKeyboardVisible = (findViewById(R.id.main_layout).getRootView().getHeight() - (r.bottom - r.top) > 100);

    		if (activeApp == 2 && (keypad_phone_digits_should_show() ^ phone_keypad_shown) ) findViewById(R.id.keypad_phone_digits).setVisibility(keypad_phone_digits_should_show() ? View.VISIBLE : View.GONE);
    		if (activeApp == 2 && config.orientation != Configuration.ORIENTATION_LANDSCAPE & (isSoftKeyboardVisible ^ soft_keyboard_shown)) {
    			findViewById(R.id.button_bar_phone).setVisibility(isSoftKeyboardVisible ? View.GONE : View.VISIBLE);
    			findViewById(R.id.button_bar_calls).setVisibility(phonePage == 0 || isSoftKeyboardVisible ? View.GONE : View.VISIBLE);
    		}
    		if (activeApp == 5 && PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDialMode && findViewById(R.id.headline_dircontact).getVisibility() != View.VISIBLE
    		&& findViewById(R.id.view_direntry_details).getVisibility() != View.VISIBLE) {
				if (keypad_dir_digits_should_show() ^ dir_keypad_shown ) findViewById(R.id.keypad_dir_digits).setVisibility(!keypad_dir_digits_should_show() ? View.GONE : View.VISIBLE);
    		}
        }
    }; 

    private void update_phone_screen() {
    	// Locked while a call is presented and the device is not on power; disables the call
    	// buttons and the six tab buttons.
    	lockedPresentation = PhoneAndroidService.isReady() && PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().powerPlugged;
    	findViewById(R.id.button_phone_dtmf).setEnabled(!lockedPresentation);
    	findViewById(R.id.button_phone_handsfree).setEnabled(!lockedPresentation);
    	findViewById(R.id.button_phone_headset).setEnabled(!lockedPresentation);
    	findViewById(R.id.button_phone_mute).setEnabled(!lockedPresentation);
    	findViewById(R.id.button_phone_flash).setEnabled(!lockedPresentation);
    	// Assumes tab_app_resource_id_table has at least six entries.
    	for (int i = 0; i < FORMS_TAB_APP_COUNT; i++) ((ImageButton)findViewById(tab_app_resource_id_table[i])).setEnabled(!lockedPresentation);
		
        if (phonePage == 0) {
        	findViewById(R.id.view_phone_calls).setVisibility(View.GONE);
        	findViewById(R.id.view_phone_number).setVisibility(View.VISIBLE);
        	findViewById(R.id.button_phone_hookoff).setVisibility(View.VISIBLE);
        	findViewById(R.id.button_phone_message).setVisibility(View.VISIBLE);
        	findViewById(R.id.button_phone_dtmf).setVisibility(View.GONE);
        	findViewById(R.id.button_phone_mute).setVisibility(View.GONE);
        	findViewById(R.id.button_phone_flash).setVisibility(View.GONE);
       } else {
        	app_hide_soft_input_from_view(2, findViewById(R.id.edit_phone_number));
           	findViewById(R.id.view_phone_number).setVisibility(View.GONE);
           	findViewById(R.id.view_phone_calls).setVisibility(View.VISIBLE);
           	// In portrait, with neither keyboard nor keypad shown, the call list is pushed down a
           	// quarter of the display height, e.g. 800 gives 200.
           	findViewById(R.id.view_phone_calls).setPadding(0, config.orientation == Configuration.ORIENTATION_LANDSCAPE || isSoftKeyboardVisible || keypad_phone_digits_should_show() ? 0 : getWindowManager().getDefaultDisplay().getHeight() / 4, 0, 0);
    		findViewById(R.id.button_phone_hookoff).setVisibility(View.GONE);
    		findViewById(R.id.button_phone_message).setVisibility(View.GONE);
    		findViewById(R.id.button_phone_dtmf).setVisibility(View.VISIBLE);
    		findViewById(R.id.button_phone_mute).setVisibility(View.VISIBLE);
    		findViewById(R.id.button_phone_flash).setVisibility(View.VISIBLE);
       }
        findViewById(R.id.keypad_phone_digits).setVisibility(keypad_phone_digits_should_show() ? View.VISIBLE : View.GONE);
		if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.button_bar_phone).setVisibility(isSoftKeyboardVisible ? View.GONE : View.VISIBLE);
			findViewById(R.id.button_bar_calls).setVisibility(phonePage == 0 || isSoftKeyboardVisible ? View.GONE : View.VISIBLE);
		}
    
		// Below SDK 11 the headset button's visibility is left unchanged.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) findViewById(R.id.button_phone_headset).setVisibility(PhoneAndroidService.isReady() &&  PhoneAndroidService.instance().headsetPresent ? View.VISIBLE : View.GONE);
		
		final ImageButton hook = (ImageButton)findViewById(R.id.button_phone_hookoff);
		// Green hook icon only while registration is up and the service is ready.
		if (hook != null) hook.setImageResource(PhoneAndroidService.isReady() &&  PhoneAndroidService.instance().registrationStateUp ? R.drawable.ic_phone_hookoff_green : R.drawable.ic_phone_hookoff);
	}

	private boolean keypad_dir_digits_should_show() {
		return !isSoftKeyboardVisible && PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDialMode && findViewById(R.id.headline_dircontact).getVisibility() != View.VISIBLE && findViewById(R.id.view_direntry_details).getVisibility() != View.VISIBLE;
	}

	private void update_dir_screen() {
		findViewById(R.id.keypad_dir_digits).setVisibility(keypad_dir_digits_should_show() ? View.VISIBLE : View.GONE);		
	} 
	
	@SuppressWarnings("deprecation")
	public void setInfrontofKeyguard() {
		// Lets the window show over the lock screen; setBehindKeyguard clears the same two flags.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	public void onCallPresentationStart() {
		PhoneAndroidService.instance().hookstateOffhook = false;
		PhoneAndroidService.instance().speakerphoneSwitched = false;
		PhoneAndroidService.instance().headsetSwitched = false;
    	// The guard makes repeated starts only reset the hook flags; the wake lock and UI update
    	// happen once per presentation.
    	if (!callPresentation) {
    		callPresentation = true;
    		// Timed acquire releases itself after 10000 ms, so no matching release is needed.
    		presentationWakeLock.acquire(10000);
    		PhoneAndroidService.instance().dtmfActive = false;
    		mHandler.post(callPresentationStartRunnable);
    	}
	} 
	
	@SuppressWarnings("deprecation")
	public void setBehindKeyguard() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	public void onCallPresentationEnd() {
        if (callPresentation) {
    		callPresentation = false;
    		mHandler.post(callPresentationEndRunnable);
        }
	}

	public void onCommunicationStart() {
		// The flag pairs each acquire with exactly one release, so repeated start or end calls
		// have no effect.
		if (!communicationUp) {
			communicationUp = true;
			communicationWakeLock.acquire();
		}
	}

	public void onCommunicationEnd() {
		if (communicationUp) {
			communicationUp = false;
			communicationWakeLock.release();
		}
	} 

	public void onHandsetStart() {
		// Ending a presentation first posts its end runnable ahead of this one, so the screen
		// update runs after the keyguard flags are cleared.
		if (callPresentation) onCallPresentationEnd();
		if (!PhoneAndroidService.instance().hookstateOffhook) {
			PhoneAndroidService.instance().hookstateOffhook = true;
			presentationWakeLock.acquire(10000);
		}
		mHandler.post(handsetStartRunnable);
	}

	public void onHandsetEnd() {
		// Hangs up only when the handset is the active path, not headset or speakerphone; &
		// evaluates every operand.
		if (PhoneAndroidService.instance().hookstateOffhook & !PhoneAndroidService.instance().headsetSwitched & ! PhoneAndroidService.instance().speakerphoneSwitched) {
			PhoneAndroidService.instance().hookstateOffhook = false;
			PhoneAndroidService.instance().speakerphoneEnabled = false;
			PhoneAndroidService.instance().microphoneMuted = false;
			trc("onHandsetEnd: ONHOOK");
			// State is reset before the key event is sent, then forms_queue_wait holds later form
			// dispatches until looped_ok.
			PhoneAndroidService.instance().forms_event_keypress(148);
			PhoneAndroidService.instance().dtmfActive = false;
			forms_queue_wait();
		}
		mHandler.post(handsetEndRunnable);
	} 

	public void onSpeakerphoneStart() {
		if (callPresentation) onCallPresentationEnd();
		// Switching to speakerphone drops the headset switch; repeated starts while already
		// switched do nothing more.
		PhoneAndroidService.instance().headsetSwitched = false;
		if (!PhoneAndroidService.instance().speakerphoneSwitched) {
			PhoneAndroidService.instance().hookstateOffhook = true;
			PhoneAndroidService.instance().speakerphoneSwitched = true;
			presentationWakeLock.acquire(10000);
			mHandler.post(speakerphoneStartRunnable);
		}
	}

	public void onSpeakerphoneEnd() {
		if (PhoneAndroidService.instance().speakerphoneSwitched & PhoneAndroidService.instance().hookstateOffhook) {
			PhoneAndroidService.instance().hookstateOffhook = false;
			PhoneAndroidService.instance().speakerphoneEnabled = false;
			PhoneAndroidService.instance().microphoneMuted = false;
			PhoneAndroidService.instance().speakerphoneSwitched = false;
			trc("onSpeakerphoneEnd: ONHOOK");
			PhoneAndroidService.instance().forms_event_keypress(148);
			PhoneAndroidService.instance().dtmfActive = false;
			forms_queue_wait();
		}
		mHandler.post(speakerphoneEndRunnable);
	}

	public void onHeadsetChange() {
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			 // From SDK 11, unplugging while the headset is switched sends 148 then 147 and clears
			 // the switch; headsetEnabled is cleared on every unplug.
			 if (!PhoneAndroidService.instance().headsetPresent) {
				if (PhoneAndroidService.instance().headsetSwitched) {
					PhoneAndroidService.instance().headsetSwitched = false;
					trc("onHeadsetChange: ON/OFFHOOK");
					PhoneAndroidService.instance().forms_event_keypress(148);
					PhoneAndroidService.instance().forms_event_keypress(147);
					forms_queue_wait();
				}
				PhoneAndroidService.instance().headsetEnabled = false;
				if (PhoneAndroidService.isReady()) {
			    	PhoneAndroidService.instance().forms_event_headset_plugged(false);
				}
			}
		}
		mHandler.post(headsetChangeRunnable);
	} 
	
	public void onHeadsetHangup() {
		// Only a headset-switched off-hook state is hung up; otherwise nothing is sent and the
		// screen is not updated.
		if (PhoneAndroidService.instance().hookstateOffhook & PhoneAndroidService.instance().headsetSwitched) {
			PhoneAndroidService.instance().hookstateOffhook = false;
			PhoneAndroidService.instance().speakerphoneEnabled = false;
			PhoneAndroidService.instance().microphoneMuted = false;
			PhoneAndroidService.instance().headsetSwitched = false;
			trc("onHeadsetHangup: HEADSET/ONHOOK");
			PhoneAndroidService.instance().forms_event_keypress(149);
			PhoneAndroidService.instance().forms_event_keypress(148);
			PhoneAndroidService.instance().dtmfActive = false;
			forms_queue_wait();
			stopProximitySensorForActivity(this, false);
			mHandler.post(headsetHangupRunnable);
		}
	} 

	public void onHeadsetPickup() {
		// Acts only during call presentation, with the headset enabled and the hook still on.
		if (PhoneAndroidService.instance().callPresentation & PhoneAndroidService.instance().headsetEnabled
		& !PhoneAndroidService.instance().hookstateOffhook) {
			PhoneAndroidService.instance().hookstateOffhook = true;
			trc("onHeadsetPickup: OFFHOOK");
			PhoneAndroidService.instance().forms_event_keypress(147);
			// 149 is sent only when the headset was not already switched, so it is not repeated.
			if (!PhoneAndroidService.instance().headsetSwitched) {
				PhoneAndroidService.instance().headsetSwitched = true;
				PhoneAndroidService.instance().forms_event_keypress(149);
			}
			forms_queue_wait();
			mHandler.post(headsetPickupRunnable);
		}
	} 
	
	public void onHeadsetVendorEvent(String cmd) {
		// Only the latest command is kept; one arriving before the posted runnable runs replaces
		// the earlier one.
		headset_cmd = cmd;
		mHandler.post(headsetVendorEventRunnable);
	} 

	public void onHeadsetStart() {
		if (callPresentation) onCallPresentationEnd();
			// Runs regardless of callPresentation.
			PhoneAndroidService.instance().speakerphoneSwitched = false;
		if (!PhoneAndroidService.instance().headsetSwitched) {
			PhoneAndroidService.instance().hookstateOffhook = true;
			PhoneAndroidService.instance().headsetSwitched = true;
			presentationWakeLock.acquire(10000);
			mHandler.post(headsetStartRunnable);
		}
	}

    /**
     * Acts only when the headset was switched in and the phone is off hook. The redraw is posted
     * so it runs on the handler's thread after the queued events are waited for.
     */
    public void onHeadsetEnd(){
        if (PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().hookstateOffhook){
            PhoneAndroidService.instance().hookstateOffhook = false;
            PhoneAndroidService.instance().speakerphoneEnabled = false;
            PhoneAndroidService.instance().microphoneMuted = false;
            PhoneAndroidService.instance().headsetSwitched = false;
        trc("onHeadsetEnd: ONHOOK");
        PhoneAndroidService.instance().forms_event_keypress(148);
        PhoneAndroidService.instance().dtmfActive = false;
        forms_queue_wait();
        mHandler.post(headsetEndRunnable);
        }
    }

    public void onUploadChange() {
        mHandler.post(uploadChangeRunnable);
    }

    /**
     * With docking_switches_hook, connecting power while off hook clears the audio flags. It sends
     * the switch-back keypresses first, then keypress 148, waits for the queue, and only then
     * redraws.
     */
    public void onPowerConnected(){
        if (PhoneAndroidService.isReady()){
            on_display_on_if_charging();
            if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().hookstateOffhook){
                PhoneAndroidService.instance().hookstateOffhook = false;
                PhoneAndroidService.instance().speakerphoneEnabled = false;
                PhoneAndroidService.instance().microphoneMuted = false;
                if (PhoneAndroidService.instance().headsetSwitched){
                    PhoneAndroidService.instance().headsetSwitched = false;
                    PhoneAndroidService.instance().forms_event_keypress(149);
                }
                if (PhoneAndroidService.instance().speakerphoneSwitched){
                    PhoneAndroidService.instance().speakerphoneSwitched = false;
                    PhoneAndroidService.instance().forms_event_keypress(146);
                }
                trc("onPowerConnected: ONHOOK");
               PhoneAndroidService.instance().forms_event_keypress(148);
               PhoneAndroidService.instance().dtmfActive = false;
               forms_queue_wait();
               update_phone_screen();
               // Not forced, so if the sensor still reads near the activity stays dark until far.
               stopProximitySensorForActivity(this, false);
            }
        }
    }

    /**
     * Leaving the dock during call presentation goes off hook (147), then switches to the headset
     * if enabled. The queue is waited for once after both keypresses.
     */
    public void onPowerDisconnected(){
        if (PhoneAndroidService.isReady()){
            if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().hookstateOffhook){
                PhoneAndroidService.instance().hookstateOffhook = true;
                trc("onPowerDisconnected: OFFHOOK");
                PhoneAndroidService.instance().forms_event_keypress(147);
                update_phone_screen();
                if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched){
                    PhoneAndroidService.instance().headsetSwitched = true;
                    PhoneAndroidService.instance().forms_event_keypress(149);
                }
                forms_queue_wait();
            }
            on_display_on_if_charging();
        }
    }
    public void onResetNotify() {
        mHandler.post(onResetNotifyRunnable);
    }

    public void onResetCompleted(){
        // A timed acquire releases itself after 10 s, so no matching release is needed.
        presentationWakeLock.acquire(10000);
    }

    public static Boolean isProximitySensorNearby(SensorEvent event)
    {
        boolean nearby = false;
        float threshold = 4.001f; // <= 4 cm is near
        float distanceInCm = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();

        // Sensors that only report near or far often have a maximum range at or below 4 cm.
        // Clamping the threshold to that range keeps such readings usable: with a 1.0 cm maximum,
        // 0 is near and 1.0 is far; with a 5 cm maximum, 3 is near and 5 is far.
        if (maxDistance <= threshold)
        {
            threshold = maxDistance;
        }

        // The comparison is strict, so a reading equal to the clamped maximum range always counts
        // as far.
        nearby = distanceInCm < threshold;

        return nearby;
    }

    /**
     * Near darkens the window to 0.1 brightness, goes full screen and pads the content by
     * fullScreenPadding; far restores the default brightness (-1). The audio branches cast to
     * PhoneAndroidActivity, so only that class may be passed once the service is ready and off
     * hook.
     */
    private static void simulateProximitySensorNearby(Activity activity, boolean simulateNearby) {
        Window window = activity.getWindow();

        LayoutParams layoutParams = window.getAttributes();
        View v = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);

        if (simulateNearby) {
            layoutParams.flags |= LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = true;
            v.setPadding(0, fullScreenPadding, 0, 0);
            layoutParams.screenBrightness=0.1f;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(2);
            }
            if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().speakerphoneSwitched){
                PhoneAndroidService.instance().speakerphoneSwitched = false;
                PhoneAndroidService.instance().forms_event_keypress(147);
                ((PhoneAndroidActivity)activity).forms_queue_wait();
            }
        } else {
            layoutParams.flags &= ~LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = false;
            v.setPadding(0, 0, 0, 0);
            layoutParams.screenBrightness=-1;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            // Drops a lock still pending from proximityTouch so it cannot darken the screen again
            // after far.
            instance().mHandler.removeCallbacks(instance().proximityLockRunnable);
            if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().speakerphoneEnabled && !PhoneAndroidService.instance().speakerphoneSwitched){
                PhoneAndroidService.instance().speakerphoneSwitched = true;
                PhoneAndroidService.instance().forms_event_keypress(146);
                ((PhoneAndroidActivity)activity).forms_queue_wait();
            }
        }

        // Changes to the attributes take effect only once written back.
        window.setAttributes(layoutParams);
    }

    /**
     * Applies the latest sensor value to every dependent activity. Parked activities are restored
     * only on far, and the set is then cleared so each is restored once. The last activity seen
     * supplies the Context for unregistering when no dependents remain.
     */
    private static void proximityNearbyChanged() {
        boolean isNearby;
        Activity lastActivity = null;
        boolean nearby = sLastProximitySensorValueNearby;
        for (Activity activity : sProximityDependentActivities) {
            lastActivity = activity;
            isNearby = nearby;
            simulateProximitySensorNearby(activity, isNearby);
        }
        if (!nearby) {
            for (Activity activity : sProximityStoppedActivities) {
                lastActivity = activity;
                isNearby = nearby;
                simulateProximitySensorNearby(activity, isNearby);
            }
            sProximityStoppedActivities.clear();
            if (lastActivity != null && sProximityDependentActivities.isEmpty()) {
                SensorManager sm = (SensorManager) lastActivity.getSystemService(Context.SENSOR_SERVICE);
                sm.unregisterListener(sProximitySensorListener);
                sLastProximitySensorValueNearby = false;
            }
        }
    }

    /**
     * The flag check makes repeated locks no-ops. Only this activity's window is changed, and no
     * audio keypress is sent, unlike simulateProximitySensorNearby.
     */
    public static synchronized void proximityLock(Activity forActivity){
        if (!sLastProximitySensorValueNearby){
            sLastProximitySensorValueNearby = true;
            Window window = forActivity.getWindow();
            LayoutParams layoutParams = window.getAttributes();
            View v = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            layoutParams.flags |= LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = true;
            v.setPadding(0, fullScreenPadding, 0, 0);
            layoutParams.screenBrightness=0.1f;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                forActivity.getWindow().getDecorView().setSystemUiVisibility(2);
            }
            window.setAttributes(layoutParams);
        }
    }

    public static synchronized void proximityUnlock(Activity forActivity){
        if (sLastProximitySensorValueNearby){
            sLastProximitySensorValueNearby = false;
            Window window = forActivity.getWindow();
            LayoutParams layoutParams = window.getAttributes();
            View v = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            layoutParams.flags &= ~LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = false;
            v.setPadding(0, 0, 0, 0);
            layoutParams.screenBrightness=-1;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                forActivity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            window.setAttributes(layoutParams);
        }
    }

    /**
     * The first activity registers the listener. Later ones join the running listener and are
     * darkened at once if the last value was near. An activity already dependent is left alone,
     * and a parked one is moved back to the dependent set.
     */
    public static synchronized void startProximitySensorForActivity(Activity activity) {
        if (!sProximityDependentActivities.contains(activity)) {
            if (sProximityStoppedActivities.contains(activity)) {
                sProximityStoppedActivities.remove(activity);
            }

            if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) {
                // add this activity as a proximity dependent
                sProximityDependentActivities.add(activity);

                SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                sProximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if(sProximitySensor != null){
                    sm.registerListener(sProximitySensorListener, sProximitySensor, SensorManager.SENSOR_DELAY_UI);
                }
            } else {
                sProximityDependentActivities.add(activity);
                if (sLastProximitySensorValueNearby) {
                    simulateProximitySensorNearby(activity, true);
                }
            }

            // Without a proximity sensor the screen is locked immediately; proximityTouch unlocks
            // it temporarily.
            if(sProximitySensor == null){
                proximityLock(activity);
            }

        }
    }

    /**
     * While the sensor reports near and force is false, the window is not restored. The activity
     * is parked in the stopped set so its screen does not light up until the sensor reports far.
     * With force, it is restored at once. The listener is unregistered only when both sets are
     * empty.
     */
    public static synchronized void stopProximitySensorForActivity(Activity activity, boolean force) {
        if (sProximityDependentActivities.contains(activity)) {
            sProximityDependentActivities.remove(activity);
        } else {
            if (sProximityStoppedActivities.contains(activity)) {
                sProximityStoppedActivities.remove(activity);
            }
        }
        // Uses the current instance's handler, so instance must be set before this is called.
        instance().mHandler.removeCallbacks(instance().proximityLockRunnable);
        if(sProximitySensor != null) {
            if (!sLastProximitySensorValueNearby || force) {
                // reset activity back to non proximity-depended
                simulateProximitySensorNearby(activity, false);

                if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) {
                    SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                    sm.unregisterListener(sProximitySensorListener);
                    sLastProximitySensorValueNearby = false;
                }
            } else {
                // remember the no longer proximity dependent activity,
                // so it is reset when the sensor reports far again.
                sProximityStoppedActivities.add(activity);
            }
        } else {
            proximityUnlock(activity);
        }
    }

    /**
     * Returns the near state as it was before this touch. With a sensor, a touch while near
     * re-arms the lock for 1 s later. Without one, every touch unlocks the screen and re-arms the
     * lock 3 s later, so the screen stays lit only while touches keep coming.
     */
    public boolean proximityTouch(){
        if(sProximitySensor != null) {
            if(sLastProximitySensorValueNearby){
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 1000);
            }
            return sLastProximitySensorValueNearby;
        } else {
            boolean retVal;
            if (sLastProximitySensorValueNearby) {
                proximityUnlock(this);
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 3000);
                retVal = true;
            } else {
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 3000);
                retVal = false;
            }
            return retVal;
        }
    }
    public void dialNumber(String number){
        if (PhoneAndroidService.isReady()){
            PhoneAndroidService.instance().forms_event_dial_number(number);
        }
    }
    public void new_outgoing_call(Intent intent){
        // Marking the intent checked and cancelling the 3 s failure timer before dialing keeps a
        // later registration update from handling the same intent again.
        PhoneAndroidService.instance().outgoingCallIntentChecked = true;
        mHandler.removeCallbacks(outgoingCallIntentRunnable);
        // Any scheme starting with "imto" dials "sip:" plus the last path segment, so a path
        // ending in "alice" dials "sip:alice". Otherwise the scheme-specific part is used, so
        // "tel:1234" dials "1234". getData must be non-null, which both callers check.
        if (intent.getData().getScheme().startsWith("imto")) {
            new_outgoing_call_address = "sip:" + intent.getData().getLastPathSegment();
        }
        else {
            new_outgoing_call_address = intent.getData().getSchemeSpecificPart();
        }
        mHandler.post(new_outgoing_call_runnable);
    }
    private void new_outgoing_call_failed(){
        PhoneAndroidService.instance().outgoingCallIntentChecked = true;
        mHandler.removeCallbacks(outgoingCallIntentRunnable);
        show_toast(PhoneAndroidService.instance().localized_texts.get(22));
    }
    /**
     * Retries only the launch intent, and only once registration is up; while a call is active or
     * presented it is reported as failed instead. registrationStateRunnable is posted in every
     * case.
     */
    public void registrationState(){
        if (getIntent().getData() != null){
            if (!PhoneAndroidService.instance().outgoingCallIntentChecked){
                if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation){
                    new_outgoing_call_failed();
                } else {
                    if (PhoneAndroidService.instance().registrationStateUp){
                        new_outgoing_call(getIntent());
                    }
                }
            }
        }
        mHandler.post(registrationStateRunnable);
    }
    protected void onNewIntent(Intent newIntent){
       super.onNewIntent(newIntent);
       if (newIntent.getData() != null){
           if (PhoneAndroidService.isReady() && !PhoneAndroidService.instance().outgoingCallIntentChecked){
               if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation){
                   new_outgoing_call_failed();
               } else {
                   if (PhoneAndroidService.instance().registrationStateUp){
                       new_outgoing_call(newIntent);
                   } else {
                       // Gives registration 3 s to come up; if new_outgoing_call does not cancel
                       // this first, failure is reported.
                       mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
                   }
               }
           }
       }
    }
    //------------------------------------------------
    // GET ITEMS
    //------------------------------------------------
    private FormsApp get_forms_app(int appidx){
    // appidx must be a valid index into forms.apps; only a missing service, forms or apps array
    // yields null.
    FormsApp app = null;
    if (PhoneAndroidService.isReady()){
        Forms forms = PhoneAndroidService.instance().forms;
        if (forms != null) {
            if (forms.apps != null) {
                app = forms.apps[appidx];
            }
        }
    }
    return app;
}

    /**
     * Any missing level or a position past the end yields null rather than an exception; positions
     * must be non-negative.
     */
    private FormsScreen get_forms_screen(int appidx, int screenpos){
        FormsScreen screen = null;
        if (PhoneAndroidService.isReady() &&
                PhoneAndroidService.instance().forms != null &&
                PhoneAndroidService.instance().forms.apps != null &&
                PhoneAndroidService.instance().forms.apps[appidx] != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.size() > screenpos){
            screen = PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos);
        }
        return screen;
    }

    private FormsPage get_forms_page(int appidx, int screenpos, int pagepos){
        FormsPage page = null;
        if (PhoneAndroidService.isReady() &&
                PhoneAndroidService.instance().forms != null &&
                PhoneAndroidService.instance().forms.apps != null &&
                PhoneAndroidService.instance().forms.apps[appidx] != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.size() > screenpos &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos) != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.size() > pagepos){
            page = PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos);
        }
        return page;
    }

    private FormsControl get_forms_control(int appidx, int screenpos, int pagepos, int ctrlpos){
        FormsControl ctrl = null;
        if (PhoneAndroidService.isReady() &&
                PhoneAndroidService.instance().forms != null &&
                PhoneAndroidService.instance().forms.apps != null &&
                PhoneAndroidService.instance().forms.apps[appidx] != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.size() > screenpos &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos) != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.size() > pagepos &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos) != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos).controls != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos).controls.size() > ctrlpos){
            ctrl = PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos).controls.get(ctrlpos);
        }
        return ctrl;
    }

    /**
     * Walks the view tree to find where a page's views live. For screen_pos n, each step p
     * (1..n-1) goes to the child at the index of screen p+1's subdir_parent among screen p's page
     * 0 controls, then to that child's child 1. A page on screen 3 takes two such hops, while
     * screens 0 and 1 resolve to the root itself. Requires forms to be set whenever the service is
     * ready. Returns null if no screen holds the page.
     */
    public config_view_info find_config_page_view(FormsPage page){
        if (PhoneAndroidService.isReady()){
            Forms forms = PhoneAndroidService.instance().forms;
            // contacts
            if (forms.apps[5] != null && forms.apps[5].screens != null){
                for (int screen_pos = 1; screen_pos < forms.apps[5].screens.size(); screen_pos++){
                    if (forms.apps[5].screens.get(screen_pos).pages != null){
                        int page_pos = forms.apps[5].screens.get(screen_pos).pages.indexOf(page);
                        if (page_pos >= 0){
                            LinearLayout root = (LinearLayout)this.findViewById(R.id.tree_direntry_details);
                            LinearLayout root_found = root;
                            for (int p=1; p < screen_pos; p++){
                                int ctrl_pos = forms.apps[5].screens.get(p).pages.get(0).controls.indexOf(forms.apps[5].screens.get(p+1).subdir_parent);
                                root_found = (LinearLayout)root_found.getChildAt(ctrl_pos);
                                root_found = (LinearLayout)root_found.getChildAt(1);
                            }
                            return new config_view_info(5, screen_pos, page_pos, 0, root_found, 0);
                        }
                    }
                }
            }
            // cfg
            if (forms.apps[6] != null && forms.apps[6].screens != null){
                for (int screen_pos = 0; screen_pos < forms.apps[6].screens.size(); screen_pos++){
                    if (forms.apps[6].screens.get(screen_pos).pages != null){
                        int page_pos = forms.apps[6].screens.get(screen_pos).pages.indexOf(page);
                        if (page_pos >= 0){
                            LinearLayout root = (LinearLayout)this.findViewById(R.id.tree_config_details);
                            LinearLayout root_found = root;
                            for (int p=1; p < screen_pos; p++){
                                int ctrl_pos = forms.apps[6].screens.get(p).pages.get(0).controls.indexOf(forms.apps[6].screens.get(p+1).subdir_parent);
                                root_found = (LinearLayout)root_found.getChildAt(ctrl_pos);
                                root_found = (LinearLayout)root_found.getChildAt(1);
                            }
                            return new config_view_info(6, screen_pos, page_pos, 0, root_found, 0);
                        }
                    }
                }
            }
        }
        return null;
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
                e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
            } else {
                e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            }
            last_i -= 1;
            // Every edit from the first up to the one before the last gets the same IME value.
            while (!(last_i == i)) {
                if ((!del || !((last_i - 1) == c.ctrl_pos)) && FormsInput.class.isAssignableFrom(forms_page.controls.get(last_i - 1).getClass()) 
                    && ((FormsInput) forms_page.controls.get(last_i - 1)).options != 13 
                    && ((FormsInput) forms_page.controls.get(last_i - 1)).options != 1 
                    && ((FormsInput) forms_page.controls.get(last_i - 1)).options != 12) {
                    e = (TextView) ((LinearLayout) c.parent.getChildAt(last_i - 1 + c.position - c.ctrl_pos)).getChildAt(1);
                    e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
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
                    Button b = (Button)ll.getChildAt(0);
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
                        flag_no_suggestions = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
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
                    a.getCursor().moveToPosition(a.selection);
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
				showSoftInputViews.set(FORMS_TAB_APP_DIR, findViewById(R.id.edit_dir_search));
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
			for (int tab = 0; tab < FORMS_TAB_APP_COUNT; tab++) {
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

  public void switch_app(int new_active_app, boolean no_event, boolean smooth) {
    if (!PhoneAndroidService.isReady()) {
     	return;
    }
    // App 1 has no view of its own and is shown as app 4, so the switch is ignored when app 4 is
    // absent.
    if (new_active_app == 1 &&
    		get_forms_app(4) == null) {
    	// app 1 is redirected to app 4, which must exist
    	return;
    }

    if (new_active_app == 1) {
    	new_active_app = 4;
        if (new_active_app != activeApp) {
            app_event_after_scroll = true;
        }
    } else {
        // With no_event set, a switch to another app raises no event. The redirect from app 1
        // still raises one.
        if (!no_event && new_active_app != activeApp) {
            app_event_after_scroll = true;
        }
    }
    if (smooth) {
      // A smooth request made while a scroll is already running does not set smooth_scrolling, so
      // this call takes the immediate-scroll branch.
      if (!app_is_scrolling) {
        smooth_scrolling = true;
      }
    } else {
      // Leaving the phone app's first page for app 5 by a direct switch starts directory dialing
      // with an empty number. Soft-keyboard state is carried into the directory search field.
      if (activeApp == 2 &&
          phonePage == 0 &&
          new_active_app == 5) {
        EditText edit_text_number = (EditText)findViewById(R.id.edit_phone_number);
        edit_text_number.setText("");
        if (PhoneAndroidService.isReady()) {
          PhoneAndroidService.instance().dirDialMode = true;
          PhoneAndroidService.instance().dirDialModeSoftKeyboard = isSoftKeyboardVisible;
          showSoftInputViews.set(FORMS_TAB_APP_DIR, isSoftKeyboardVisible ? findViewById(R.id.edit_dir_search) : null);
          update_dir_screen();
        }
        if (findViewById(R.id.headline_dircontact).getVisibility() == View.VISIBLE) {
          do_dir_back(0, false);
        }
      }
      smooth_scrolling = false;
    }
    update_tab_app(new_active_app);
    // The target is computed from activeApp as it stands after update_tab_app, mapped through
    // app_to_tab_app to a page index.
    int scroll_to = app_to_tab_app[activeApp] * scroll_page_width;
    if (scroll_to != scroll_view_app.getScrollX() && ready_to_scroll) {
      if (smooth_scrolling) {
        scroll_view_app.smoothScrollTo(scroll_to, 0);
        // Only one completion runnable is pending at a time. It runs 200 ms after the latest
        // smooth scroll starts.
        mHandler.removeCallbacks(app_scrolled_runnable);
        app_is_scrolling = true;
        mHandler.postDelayed(app_scrolled_runnable, SMOOTH_SCROLL_DURATION);
      }
      else {
        scroll_view_app.scrollTo(scroll_to, 0);
        // While a smooth scroll is still running, app_scrolled is left to the pending runnable so
        // it does not run twice.
        if (!app_is_scrolling) {
          app_scrolled();
        }
      }
    }
    else {
      if (!app_is_scrolling) {
        app_scrolled();
      }
    }
  }
  
  void switch_phone_page(int page_pos, boolean no_event) {
    if (page_pos != phonePage) {
      // Going back to page 0 while off hook forces on hook. The audio flags are reset and keypress
      // 148 is sent before the page changes.
      if (page_pos == 0 && PhoneAndroidService.instance().hookstateOffhook) {
        PhoneAndroidService.instance().headsetSwitched = false;
        PhoneAndroidService.instance().speakerphoneSwitched = false;
        PhoneAndroidService.instance().hookstateOffhook = false;
        PhoneAndroidService.instance().speakerphoneEnabled = false;
        PhoneAndroidService.instance().microphoneMuted = false;
        trc("switch_phone_page: ONHOOK");
        PhoneAndroidService.instance().forms_event_keypress(148);
        PhoneAndroidService.instance().dtmfActive = false;
        forms_queue_wait();
        stopProximitySensorForActivity(this, false);
      }
      // Page 0 gives the digit keypad a layout weight of 2, other pages a weight of 3.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, page_pos == 0 ? 2 : 3);
      lp.setMargins(0, 0, 0, 0);
      findViewById(R.id.keypad_phone_digits).setLayoutParams(lp);
      phonePage = page_pos;
      update_phone_screen();
    }
  }

  public void update_phone_properties(Forms forms) {

    String status_line_text;
    String status_line_number;
    if (forms.name != null) {
      if (forms.e164 != null && forms.e164.length() != 0) {
        status_line_text = forms.name;
        status_line_number = forms.e164;
      }
      else {
        status_line_text = forms.name;
        status_line_number = "";
      }
    }
    else {
      if (forms.e164 != null && forms.e164.length() != 0) {
        status_line_text = "";
        status_line_number = forms.e164;
      }
      else {
        status_line_text = "";
        status_line_number = "";
      }
    }
    ((TextView)findViewById(R.id.statusline_text)).setText(status_line_text);
    ((TextView)findViewById(R.id.statusline_number)).setText(status_line_number);
    int sli = 0;
    ImageView iv;
    // Icons fill the slots left to right. There are five conditions and five slots, so sli never
    // passes the end of the table.
    if (forms.reg_down || forms.reg_standby) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(forms.reg_down ? R.drawable.ic_status_no_reg : R.drawable.ic_status_standby_reg);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.div || forms.div_cond) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(forms.div ? R.drawable.ic_status_call_forward : R.drawable.ic_status_call_forward);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.dnd || forms.mic_off) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(forms.dnd ? R.drawable.ic_status_ring_off : R.drawable.ic_status_mic_off);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.locked) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(R.drawable.ic_status_locked);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    if (forms.headset == 1) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setImageResource(R.drawable.ic_status_headset);
      iv.setVisibility(View.VISIBLE);
      sli++;
    }
    // Slots left over from an earlier update with more icons are hidden.
    for (; sli < statusline_icon_resource_id_table.length; sli++) {
      iv = (ImageView)findViewById(statusline_icon_resource_id_table[sli]);
      iv.setVisibility(View.GONE);
    }
    ((TextView)findViewById(R.id.text_app_list)).setText(forms.missed_calls != 0 ? String.valueOf(forms.missed_calls) : "");
    ((TextView)findViewById(R.id.text_app_config)).setText(PhoneAndroidService.isReady() && PhoneAndroidService.instance().uploadComplete ? "100" :
      (PhoneAndroidService.isReady() && PhoneAndroidService.instance().uploadStart ? String.valueOf(PhoneAndroidService.instance().forms.upload_progress_percent) : ""));
    ((ImageButton)findViewById(R.id.button_phone_mute)).setImageResource(forms.mic_off ? R.drawable.ic_phone_mute_active : R.drawable.ic_phone_mute);
    ((ImageButton)findViewById(R.id.button_phone_headset)).setImageResource(forms.headset == 1 ? R.drawable.button_phone_headset_active : R.drawable.button_phone_headset);
  }

  public void update_app_background(int app_id) {
    // Only the active app's background is drawn. Other apps' updates are ignored here.
    if (activeApp == app_id) {
      ImageView camera_image_view = (ImageView)findViewById(R.id.image_view_camera);
      
      FormsApp forms_app = get_forms_app(app_id);
      // The image is a slice of background_data starting at background_offset. A zero length falls
      // back to the default image.
      if (forms_app != null && forms_app.background_data != null && forms_app.background_length != 0) {
        camera_image_view.setImageBitmap(BitmapFactory.decodeByteArray(forms_app.background_data,
                                                                       forms_app.background_offset,
                                                                       forms_app.background_length));
      }
      else {
        camera_image_view.setImageResource(R.drawable.camera_default_image);
      }
    }
  }

  public void update_presence_texts(FormsPresence forms_presence) {
    ImageButton spinner_home_presence = (ImageButton)findViewById(R.id.spinner_home_presence);
    // A null tag means this is the first call. The adapter and listeners are set up once, and the
    // tag keeps the adapter.
    if (spinner_home_presence.getTag() == null) {
      spinner_home_presence.setFocusable(true);
      spinner_home_presence.setOnClickListener(presence_dropdown_click_listener);
      PresenceArrayAdapter presence_array_adapter = new PresenceArrayAdapter(this, forms_presence);
      home_presence_array_adapter = presence_array_adapter;
      presence_array_adapter.parent_view = spinner_home_presence;
      spinner_home_presence.setImageResource(forms_symbol_icons[forms_presence.symbols.get(forms_presence.index)]);
      spinner_home_presence.setTag(presence_array_adapter);

      EditText edit_home_presence = (EditText)findViewById(R.id.edit_home_presence);
      edit_home_presence.setOnEditorActionListener(presence_editor_action_listener);
    }
    else {
      home_presence_array_adapter.notifyDataSetChanged();
    }
    home_presence_array_adapter.prompt = PhoneAndroidService.instance().localized_texts.get(19);

    EditText edit_home_presence = (EditText)findViewById(R.id.edit_home_presence);
    // An empty presence text falls back to localized text 23 as the hint.
    edit_home_presence.setHint(forms_presence.texts.get(forms_presence.index).equals("") ? PhoneAndroidService.instance().localized_texts.get(23) : forms_presence.texts.get(forms_presence.index));
  }

  public void update_presence_value(FormsPresence forms_presence, int index, String note) {
    ImageButton spinner_home_presence = (ImageButton)findViewById(R.id.spinner_home_presence);
    PresenceArrayAdapter tag = (PresenceArrayAdapter)spinner_home_presence.getTag();
    spinner_home_presence.setImageResource(forms_symbol_icons[forms_presence.symbols.get(index)]);
    home_presence_array_adapter.notifyDataSetChanged();
    EditText edit_home_presence = (EditText)findViewById(R.id.edit_home_presence);
    edit_home_presence.setHint(forms_presence.texts.get(index).equals("") ? PhoneAndroidService.instance().localized_texts.get(23) : forms_presence.texts.get(index));
    // A note equal to the preset text is cleared so that the hint shows instead.
    edit_home_presence.setText(forms_presence.texts.get(index).equals(note) ? "" : note, TextView.BufferType.EDITABLE);
  }

  public void pack_fkeys() {
    // Rounds the count up to an even number so keys are handled in column pairs, e.g. 5 keys give
    // l = 6 with slot 5 missing.
    int l = (fkey_data_list.size()+1) & ~1;
    // remove unused buttons
    for (; l >= 4; l -= 2) {
      if (fkey_data_list.size() < l || fkey_data_list.get(l-1).background_resource == R.drawable.fkey_inactive_right_bg_selector) {
        if (fkey_data_list.get(l-2).background_resource == R.drawable.fkey_inactive_right_bg_selector &&
            (fkey_data_list.get(l-3).background_resource == R.drawable.fkey_inactive_right_bg_selector ||
             fkey_data_list.get(l-4).background_resource == R.drawable.fkey_inactive_right_bg_selector)) {
          // With an odd count the right-hand slot of the last pair does not exist yet.
          if (fkey_data_list.size() >= l) {
            fkey_data_list.get(l-1).button.setVisibility(Button.GONE);
          }
          fkey_data_list.get(l-2).button.setVisibility(Button.GONE);
          continue;
        }
      }
      break;
    }
    // show buttons that are in use
    for (; l != 0; l -= 2) {
      if (fkey_data_list.size() >= l) {
        fkey_data_list.get(l-1).button.setVisibility(Button.VISIBLE);
      }
      fkey_data_list.get(l-2).button.setVisibility(Button.VISIBLE);
    }
  }

  public void add_fkey() {
    int l = fkey_data_list.size();
    FKeyData fkey_data = new FKeyData();
    // Keys alternate between the two columns by index: even indexes go to column 0, odd to column
    // 1. The index is read before the add, so the new key lands at index l.
    LinearLayout fkey_linear_layout = (LinearLayout)findViewById((l & 1) != 0 ? R.id.list_fkey_column1 : R.id.list_fkey_column0);
    fkey_data_list.add(fkey_data);
    fkey_data.background_resource = R.drawable.fkey_inactive_right_bg_selector;
    fkey_data.icon = 0;
    fkey_data.button = new Button(this);
    LinearLayout.LayoutParams b_lp = new LinearLayout.LayoutParams(fkey_fav_button_width,
                                                                   (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getApplicationContext().getResources().getDisplayMetrics()),
                                                                   0);
    fkey_data.button.setLayoutParams(b_lp);
    fkey_data.button.setTag(fkey_data);
    fkey_data.button.setBackgroundResource(fkey_data.background_resource);
    fkey_data.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, config_text_size);
    fkey_data.button.setTextColor(config_text_color);
    fkey_data.button.setLines(2);
    fkey_data.button.setEllipsize(TextUtils.TruncateAt.END);
    fkey_data.button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    fkey_data.button.setCompoundDrawablesWithIntrinsicBounds(fkey_data.icon, 0, 0, 0);
    fkey_data.button.setCompoundDrawablePadding(config_text_margin);
    fkey_data.button.setOnTouchListener(fkey_touch_listener);
    fkey_linear_layout.addView(fkey_data.button, b_lp);
    // New keys start inactive, so packing can hide them until update_fkey gives them a label.
    pack_fkeys();
  }

  public void update_fkey(int fkey_id, FormsFKey forms_fkey) {
    FKeyData fkey_data = fkey_data_list.get(fkey_id);
    int background_resource = forms_fkey.label_type == 0 ? R.drawable.fkey_inactive_right_bg_selector : R.drawable.fkey_bg_selector;
    if (background_resource != fkey_data.background_resource) {
      fkey_data.background_resource = background_resource;
      fkey_data.button.setBackgroundResource(background_resource);
      // Only a change between inactive and active affects which pairs pack_fkeys hides.
      pack_fkeys();
    }

    fkey_data.button.setTextColor((forms_fkey.label_show & 0x40) != 0 || forms_fkey.lamp_mode != 0 ? config_text_mark_color : config_text_color);
    fkey_data.button.setText(forms_fkey.get_display_text());
    Integer icon_res = null;
    String icon = forms_fkey.get_display_icon();
    if (icon != null) {
      icon_res = forms_pictogram_map.get(icon);
    }
    // An icon name missing from forms_pictogram_map gives 0, which clears the drawable.
    int drawable = (icon_res != null ? icon_res : 0);
    if (drawable != fkey_data.icon) {
      fkey_data.icon = drawable;
      fkey_data.button.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }
  }

  public void show_fkey_details(String title) {
    ((TextView)findViewById(R.id.button_fkey_back)).setText(title);
    findViewById(R.id.list_home).setVisibility(View.INVISIBLE);
    findViewById(R.id.headline_fkey).setVisibility(View.VISIBLE);
    findViewById(R.id.view_fkey_details).setVisibility(View.VISIBLE);
  }
  
  public void hide_fkey_details() {
    findViewById(R.id.headline_fkey).setVisibility(Button.INVISIBLE);
    findViewById(R.id.view_fkey_details).setVisibility(View.INVISIBLE);
    findViewById(R.id.list_home).setVisibility(View.VISIBLE);
  }
  
  public boolean do_home_back(int action, boolean leaf) {
    boolean back_handled = false;
    // Back is handled only when screen 1 of app 1 exists. leaf selects which exit event it
    // receives.
    FormsScreen forms_screen = get_forms_screen(1, 1);
    if (forms_screen != null) {
      back_handled = true;
      if (leaf) {
        forms_screen.event_screen_exit_leaf(action);
      }
      else {
        forms_screen.event_screen_exit(action);
      }
    }
    return back_handled;
  }

  private void on_phone_digit_press(int page_pos, char key_char, int flags) {
    FormsApp forms_app = get_forms_app(2);
    if (forms_app == null) {
    	return;
    }
    // With more than one phone screen, digits go straight into the number field, and only when
    // flag bit 2 is set.
    if (forms_app.screens.size() > 1) {
      if ((flags & 2) != 0) {
    	EditText edit_text_number = phone_edit_text_number;
        if (edit_text_number != null) {
          // insert at the cursor, or append if there is none
          int selStart = edit_text_number.getSelectionStart();
          // -1 means there is no cursor, so the digit is appended.
          if (selStart == -1) {
            selStart = edit_text_number.length();
          }
          if (selStart >= 0) {
            edit_text_number.getEditableText().insert(selStart, String.valueOf(key_char));
          }
        }
      }
    }
    else {
      FormsPage current = get_forms_page(2, 0, page_pos);
      // On page 0, or without a valid active control, the key goes to the phone app itself.
      if (phonePage == 0 || current == null || current.controls == null || current.controls.size() <= current.active_control || current.controls.get(current.active_control) == null) {
        PhoneAndroidService.instance().forms_event_key_input(forms_app, key_char, flags);
      }
      else {
        // Flags with bit 0 set and bit 1 clear set the control's input. Other flag values send a
        // key event.
        if ((flags & 3) == 1) {
          PhoneAndroidService.instance().forms_set_key_input(current.controls.get(current.active_control), key_char, flags);
        }
        else {
          PhoneAndroidService.instance().forms_event_key_input(current.controls.get(current.active_control), key_char, flags);
        }
      }
    }
  }

  private void do_hookoff() {
    // The guard sends 147 only once per off-hook period. headsetSwitched limits 149 to one send
    // until switch_phone_page clears it.
    if (!PhoneAndroidService.instance().hookstateOffhook) {
      PhoneAndroidService.instance().hookstateOffhook = true;
      trc("phone_hookoff_click_listener: OFFHOOK");
      PhoneAndroidService.instance().forms_event_keypress(147);
      if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
        PhoneAndroidService.instance().headsetSwitched = true;
        PhoneAndroidService.instance().forms_event_keypress(149);
      }
      PhoneAndroidService.instance().dtmfActive = true;
      forms_queue_wait();
      update_phone_screen();
    }
  }

  private void do_new_message() {
    PhoneAndroidService.instance().forms_event_new_message();
    forms_queue_wait();
  }
  
  public boolean do_phone_back(int action, boolean leaf) {
    boolean back_handled = false;
    FormsApp phone_app = get_forms_app(2);
    // Only a screen stacked above the base screen handles back, and the topmost one receives the
    // exit event. Returns false otherwise.
    if (phone_app != null && phone_app.screens != null && phone_app.screens.size() > 1 && phone_app.screens.get(phone_app.screens.size()-1) != null) {
      back_handled = true;
      if (leaf) {
        phone_app.screens.get(phone_app.screens.size()-1).event_screen_exit_leaf(action);
      }
      else {
        phone_app.screens.get(phone_app.screens.size()-1).event_screen_exit(action);
      }
    }
    return back_handled;
  }

  public void doCallStateChanged(int state, String incomingNumber) {
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
      {
        // resume calls that were put on hold by an external call
        for (int l = 0;; l++) {
          FormsCall call = (FormsCall)get_forms_control(2, 0, 1, l);
          if (call == null) {
            break;
          }
          // Only calls held by the offhook branch are resumed, and only if they are still in
          // display state 4.
          if (call.hold_due_to_external_call) {
            call.hold_due_to_external_call = false;
            if (call.call_display == 4) {
              call.event_call_action(6);
              forms_queue_wait();
            }
          }
        }
        break;
      }
      case TelephonyManager.CALL_STATE_RINGING:
      {
        // Ringing alone leaves current calls untouched.
        break;
      }
      case TelephonyManager.CALL_STATE_OFFHOOK:
      {
        // put active calls on hold during an external call
        for (int l = 0;; l++) {
          FormsCall call = (FormsCall)get_forms_control(2, 0, 1, l);
          if (call == null) {
            break;
          }
          // Call displays 1 and 5 are put on hold with action 5 and marked, so the idle branch can
          // resume them.
          if (call.call_display == 1 || call.call_display == 5) {
            call.hold_due_to_external_call = true;
            call.event_call_action(5);
            forms_queue_wait();
          }
        }
        break;
      }
    }
  }

  private boolean call_transfer_opens_screen(FormsCall call) {
    return true;
  }
  
  private void do_call_action(FormsCall call, int action) {
    if (action == 7 && call_transfer_opens_screen(call)) {
      FormsApp forms_app = get_forms_app(2);
      // For a transfer, the call is recorded as parent of the screen about to open at index
      // screens.size(). For example, with 2 screens, slot 2 is set and the list is padded with
      // nulls to size 3.
      int screen_pos = forms_app.screens.size()-1;
      while (forms_app.subdir_parents.size() <= screen_pos+1) {
        forms_app.subdir_parents.add(null);
      }
      forms_app.subdir_parents.set(screen_pos+1, call);
    }
    // A manual action removes the external-call mark, so the call is not resumed automatically on
    // idle.
    call.hold_due_to_external_call = false;
    call.event_call_action(action);
    forms_queue_wait();
  }
  
  private void do_call_action_view(View view, int action) {
    if (PhoneAndroidService.isReady()) {
      // A view's position in call_data_list is taken as the index of its call control.
      int call_id = call_data_list.indexOf((CallData)view.getTag());
      if (call_id >= 0) {
        FormsCall call = (FormsCall)get_forms_control(2, 0, 1, call_id);
        if (call != null) {
          do_call_action(call, action);
        }
      }
    }
  }

  private int get_call_state_icon(int call_display, int line_state) {
    int call_state_icon;
    switch (line_state) {
      // Ringing (line state 2) takes priority over the call's display state.
      case 2:
        call_state_icon = R.drawable.ic_call_state_ringing;
        break;
      default:
        if (call_display == 4)
          call_state_icon = R.drawable.ic_call_state_held;
        else if (call_display == 5)
          call_state_icon = R.drawable.ic_call_state_conferenced;
        else
          call_state_icon = R.drawable.ic_call_state_active;
        break;
    }
    return call_state_icon;
  }

  private boolean call_actions_contains(FormsCall call, int action) {
    // Only the first four action slots are checked.
    for (int a = 0; a < 4; a++) {
      if (call.actions[a] == action) {
        return true;
      }
    }
    return false;
  }


  private void update_visibility(View view, boolean visible) {
    if (visible) {
      view.setVisibility(View.VISIBLE);
    }
    else {
      view.setVisibility(View.GONE);
      // Views that are hidden are also removed from the forms queue.
      forms_queue_delete(view);
    }
  }

  public void update_call(int pos, FormsCall forms_call)
  { CallData call_data = call_data_list.get(pos);
    // Rows without an inflated view are skipped entirely.
    if (call_data.view != null)
    { int calling_text_color = config_text_color;
      String calling_text = "";
      int calling_icon =0;
      String called_text = "";
      String transfering_text = "";
      String original_called_text = "";
      String last_diverting_text = "";
      String duration_text ="";

      // A looked-up contact name is written back into forms_call, so later updates of the same
      // call skip the lookup. The lookup only runs while the name is still null and an e164 number
      // exists.
      if (forms_call.userb_name == null && forms_call.userb_e164 != null)
      { forms_call.userb_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(forms_call.userb_e164_contact); }

      // Party text is built as "name | e164", "name | h323", name alone, e164 alone, h323 alone,
      // or stays empty when nothing is known. The same rule repeats for each party below.
      if (forms_call.userb_name != null)
      { if (forms_call.userb_e164 != null)
        { calling_text = forms_call.userb_name + " | " + forms_call.userb_e164; }
        else if (forms_call.userb_h323 != null)
        { calling_text = forms_call.userb_name + " | " + forms_call.userb_h323; }
        else
        { calling_text = forms_call.userb_name; }
      }
      else if (forms_call.userb_e164 != null)
      { calling_text = forms_call.userb_e164; }
      else if (forms_call.userb_h323 != null)
      { calling_text = forms_call.userb_h323; }

      // the extra party lines are only shown for a single call in state 2
      if (forms_call.call_state == 2 && forms_call.active_calls == 0)
      { if (!calling_text.equals(""))
        { calling_icon = R.drawable.ic_call_info_calling; }

        if (forms_call.usera_name == null && forms_call.usera_e164 != null)
        { forms_call.usera_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(
                forms_call.usera_e164_contact); }

        if (forms_call.usera_name != null)
        { if (forms_call.usera_e164 != null)
          { called_text = forms_call.usera_name + " | " + forms_call.usera_e164; }
          else if (forms_call.usera_h323 != null)
          { called_text = forms_call.usera_name + " | " + forms_call.usera_h323; }
          else
          { called_text = forms_call.usera_name; }
        }
        else if (forms_call.usera_e164 != null)
        { called_text = forms_call.usera_e164; }
        else if (forms_call.usera_h323 != null)
        { called_text = forms_call.usera_h323; }

        if (forms_call.usert_name == null && forms_call.usert_e164 != null)
        { forms_call.usert_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(
                forms_call.usert_e164_contact); }

        if (forms_call.usert_name != null) 
        { if (forms_call.usert_e164 != null)
          { transfering_text = forms_call.usert_name + " | " + forms_call.usert_e164; }
          else if (forms_call.usert_h323 != null)
          { transfering_text = forms_call.usert_name + " | " + forms_call.usert_h323; }
          else
          { transfering_text = forms_call.usert_name; }
        }
        else if (forms_call.usert_e164 != null)
        { transfering_text = forms_call.usert_e164; }
        else if (forms_call.usert_h323 != null) 
        { transfering_text = forms_call.usert_h323; }

        if (forms_call.userx_name_2 == null && forms_call.userx_e164_2 != null)
        { forms_call.userx_name_2 = PhoneAndroidService.instance().getContactDisplayNameByNumber(forms_call.userx_e164_2_contact); }

        if (forms_call.userx_name_2 != null) 
        { if (forms_call.userx_e164_2 != null)
          { original_called_text = forms_call.userx_name_2 + " | " + forms_call.userx_e164_2; }
          else if (forms_call.userx_h323_2 != null)
          { original_called_text = forms_call.userx_name_2 + " | " + forms_call.userx_h323_2; }
          else
          { original_called_text = forms_call.userx_name_2; }
        }
        else if (forms_call.userx_e164_2 != null)
        { original_called_text = forms_call.userx_e164_2; }
        else if (forms_call.userx_h323_2 != null)
        { original_called_text = forms_call.userx_h323_2; }

        if (forms_call.userx_name == null && forms_call.userx_e164 != null)
        { forms_call.userx_name = PhoneAndroidService.instance().getContactDisplayNameByNumber(forms_call.userx_e164_contact); }

        if (forms_call.userx_name != null) 
        { if (forms_call.userx_e164 != null)
          { last_diverting_text = forms_call.userx_name + " | " + forms_call.userx_e164; }
          else if (forms_call.userx_h323 != null)
          { last_diverting_text = forms_call.userx_name + " | " + forms_call.userx_h323; }
          else
          { last_diverting_text = forms_call.userx_name; }
        }
        else if (forms_call.userx_e164 != null)
        { last_diverting_text = forms_call.userx_e164; }
        else if (forms_call.userx_h323 != null)
        { last_diverting_text = forms_call.userx_h323; }
      }
      else 
      {
        // Without any known party, states 4 and 9 show a localized placeholder in the hint color.
        // Other states leave the line empty, which hides it.
        if (calling_text.equals(""))
        { if (forms_call.call_state == 4)
          { calling_text_color = config_text_hint_color; 
            calling_text = PhoneAndroidService.instance().localized_texts.get(8); }
          else if (forms_call.call_state == 9)
          { calling_text_color = config_text_hint_color; 
            calling_text = PhoneAndroidService.instance().localized_texts.get(9); }
        }
      }

      if (forms_call.start_time != 0)
      { int duration = (forms_call.stop_time - forms_call.start_time) & 0xFFFFFFFF;
        int duration_hours = duration / 3600;
        int duration_minutes = (duration - duration_hours * 3600) / 60;
        int duration_seconds = duration - duration_hours * 3600 - duration_minutes * 60;
        if (duration_hours != 0)
        { duration_text = String.format(Locale.US, "%02d:%02d", duration_hours, duration_minutes); }
        else
        { duration_text = String.format(Locale.US, "%02d:%02d", duration_minutes, duration_seconds); }
      }
      // Display 0 hides the whole call row.
      call_data.view.setVisibility(forms_call.call_display == 0 ? View.GONE : View.VISIBLE);
      // The icon is only replaced when the new display and state map to a different drawable than
      // the stored ones.
      if (get_call_state_icon(forms_call.call_display, forms_call.call_state) != get_call_state_icon(call_data.call_display, call_data.call_state))
      { call_data.state.setImageResource(get_call_state_icon(forms_call.call_display, forms_call.call_state)); }
      // Views are only written when their content differs. The text color is set only together
      // with a new text, so a placeholder and a party name with the same text would keep the old
      // color.
      if (!calling_text.equals(call_data.calling.getText())) 
      { call_data.calling.setTextColor(calling_text_color);
        call_data.calling.setText(calling_text); }
      // The stored icon id avoids resetting the compound drawable on every update. 0 removes it.
      if (calling_icon != call_data.calling_info_icon)
      { call_data.calling_info_icon = calling_icon;
        call_data.calling.setCompoundDrawablesWithIntrinsicBounds(calling_icon, 0, 0, 0); }
      call_data.calling.setVisibility(calling_text.equals("") ? View.GONE : View.VISIBLE);
      if (!called_text.equals(call_data.called.getText())) 
      { call_data.called.setText(called_text); }
      call_data.called.setVisibility(called_text.equals("") ? View.GONE : View.VISIBLE);
      if (!transfering_text.equals(call_data.transfering.getText())) 
      { call_data.transfering.setText(transfering_text); }
      call_data.transfering.setVisibility(transfering_text.equals("") ? View.GONE : View.VISIBLE);
      if (!original_called_text.equals(call_data.original_called.getText())) 
      { call_data.original_called.setText(original_called_text); }
      call_data.original_called.setVisibility(original_called_text.equals("") ? View.GONE : View.VISIBLE);
      if (!last_diverting_text.equals(call_data.last_diverting.getText())) 
      { call_data.last_diverting.setText(last_diverting_text); }
      call_data.last_diverting.setVisibility(last_diverting_text.equals("") ? View.GONE : View.VISIBLE);
      if (!duration_text.equals(call_data.duration.getText())) 
      { call_data.duration.setText(duration_text); }
      // Duration is shown only when a start time exists and the state is 7, 8 or 9.
      call_data.duration.setVisibility(duration_text.equals("") ? View.GONE :
        (forms_call.call_state == 7 || forms_call.call_state == 8 || forms_call.call_state == 9) ? View.VISIBLE : View.GONE);
      // The background is swapped only when the call moves into or out of display 1 or 5, the two
      // values drawn as active.
      if ((forms_call.call_display == 1 || forms_call.call_display == 5) !=
          (call_data.call_display == 1 || call_data.call_display == 5))
      { if (forms_call.call_display != 1 && forms_call.call_display != 5)
        { call_data.call.setBackgroundResource(R.drawable.call_bg_normal);
          call_data.call_text.setBackgroundResource(R.drawable.call_text_bg_normal); }
        else
        { call_data.call.setBackgroundResource(R.drawable.call_bg_active);
          call_data.call_text.setBackgroundResource(R.drawable.call_text_bg_active); }
      }

      // The photo is reloaded only when the contact differs from the one stored for this row. An
      // empty or null contact hides the photo.
      if (forms_call.userb_e164_contact != call_data.userb_e164_contact)
      { call_data.userb_e164_contact = forms_call.userb_e164_contact;

        boolean bValidPhoto = false;
        if (forms_call.userb_e164_contact != null && !forms_call.userb_e164_contact.equals("")) {
            bValidPhoto = setImagePictureByNumber(call_data.photo, forms_call.userb_e164_contact, R.drawable.ic_photo_unknown_person, picture_by_contact_id_cache, contact_id_by_number_cache);
        }
        call_data.photo.setVisibility(bValidPhoto ? View.VISIBLE : View.GONE);
      }
      update_visibility(call_data.accept, call_actions_contains(forms_call, 1));
      update_visibility(call_data.retrieve, call_actions_contains(forms_call, 6));
      update_visibility(call_data.hold, call_actions_contains(forms_call, 5));
      // Action 7 appears as either the forward or the transfer button, never both, depending on
      // call_transfer_opens_screen.
      update_visibility(call_data.forward, call_actions_contains(forms_call, 7) && call_transfer_opens_screen(forms_call));
      update_visibility(call_data.transfer, call_actions_contains(forms_call, 7) && !call_transfer_opens_screen(forms_call));
      update_visibility(call_data.mute, call_actions_contains(forms_call, 2));
      update_visibility(call_data.conference, call_actions_contains(forms_call, 8));
      update_visibility(call_data.recall, call_actions_contains(forms_call, 10));
      update_visibility(call_data.park, call_actions_contains(forms_call, 9));
      update_visibility(call_data.hangup, call_actions_contains(forms_call, 4));
      // In locked presentation, the button row is replaced by the two sliding tabs.
      call_data.call_buttons.setVisibility(lockedPresentation ? View.GONE : View.VISIBLE);
      call_data.locked_accept_reject.setVisibility(lockedPresentation ? View.VISIBLE : View.GONE);
      call_data.locked_forward_ignore.setVisibility(lockedPresentation ? View.VISIBLE : View.GONE);
      // These two must be stored last, because the icon and background checks above compare
      // against the previous display and state to decide whether to touch the views.
      call_data.call_display = forms_call.call_display;
      call_data.call_state = forms_call.call_state;
    }
  }

  public void add_call()
  { int pos = call_data_list.size();
    CallData call_data = new CallData();
    LinearLayout list_phone_calls = (LinearLayout)findViewById(R.id.list_phone_calls);
    call_data_list.add(call_data);
    // The view is inflated without attaching it, so it can be added below once all fields and
    // listeners are set.
    call_data.view = getLayoutInflater().inflate(R.layout.rowcall, list_phone_calls, false);
    call_data.call = (LinearLayout)call_data.view.findViewById(R.id.row_call);
    call_data.call_text = (LinearLayout)call_data.view.findViewById(R.id.row_call_text);
    call_data.state = (ImageView)call_data.view.findViewById(R.id.row_call_state);
    call_data.calling = (TextView)call_data.view.findViewById(R.id.row_call_calling);
    call_data.called = (TextView)call_data.view.findViewById(R.id.row_call_called);
    call_data.transfering = (TextView)call_data.view.findViewById(R.id.row_call_transfering);
    call_data.original_called = (TextView)call_data.view.findViewById(R.id.row_call_original_called);
    call_data.last_diverting = (TextView)call_data.view.findViewById(R.id.row_call_last_diverting);
    call_data.duration = (TextView)call_data.view.findViewById(R.id.row_call_duration);
    call_data.photo = (ImageView)call_data.view.findViewById(R.id.row_call_photo);
    call_data.call_buttons = (TableRow)call_data.view.findViewById(R.id.row_call_buttons);
    call_data.accept = (ImageButton)call_data.view.findViewById(R.id.row_call_accept);
    call_data.retrieve = (ImageButton)call_data.view.findViewById(R.id.row_call_retrieve);
    call_data.hold = (ImageButton)call_data.view.findViewById(R.id.row_call_hold);
    call_data.forward = (ImageButton)call_data.view.findViewById(R.id.row_call_forward);
    call_data.transfer = (ImageButton)call_data.view.findViewById(R.id.row_call_transfer);
    call_data.mute = (ImageButton)call_data.view.findViewById(R.id.row_call_mute);
    call_data.conference = (ImageButton)call_data.view.findViewById(R.id.row_call_conference);
    call_data.recall = (ImageButton)call_data.view.findViewById(R.id.row_call_recall);
    call_data.park = (ImageButton)call_data.view.findViewById(R.id.row_call_park);
    call_data.hangup = (ImageButton)call_data.view.findViewById(R.id.row_call_hangup);
    call_data.locked_accept_reject = (PageSlidingTab)call_data.view.findViewById(R.id.row_call_locked_accept_reject);
    call_data.locked_forward_ignore = (PageSlidingTab)call_data.view.findViewById(R.id.row_call_locked_forward_ignore);
    call_data.details_title = (TextView)call_data.view.findViewById(R.id.row_call_details_title);
    call_data.details_tree = (LinearLayout)call_data.view.findViewById(R.id.row_call_details_tree);
    // The shared click listeners find their row through this tag.
    call_data.accept.setTag(call_data);
    call_data.retrieve.setTag(call_data);
    call_data.hold.setTag(call_data);
    call_data.forward.setTag(call_data);
    call_data.transfer.setTag(call_data);
    call_data.mute.setTag(call_data);
    call_data.conference.setTag(call_data);
    call_data.recall.setTag(call_data);
    call_data.park.setTag(call_data);
    call_data.hangup.setTag(call_data);
    call_data.locked_accept_reject.setTag(call_data);
    call_data.locked_forward_ignore.setTag(call_data);
    call_data.accept.setOnClickListener(call_accept_click_listener);
    call_data.retrieve.setOnClickListener(call_retrieve_click_listener);
    call_data.hold.setOnClickListener(call_hold_click_listener);
    call_data.forward.setOnClickListener(call_forward_click_listener);
    call_data.transfer.setOnClickListener(call_transfer_click_listener);
    call_data.mute.setOnClickListener(call_mute_click_listener);
    call_data.conference.setOnClickListener(call_conference_click_listener);
    call_data.recall.setOnClickListener(call_recall_click_listener);
    call_data.park.setOnClickListener(call_park_click_listener);
    call_data.hangup.setOnClickListener(call_hangup_click_listener);
    call_data.locked_accept_reject.setOnTriggerListener(locked_accept_reject_listener);
    call_data.locked_forward_ignore.setOnTriggerListener(locked_forward_ignore_listener);
    list_phone_calls.addView(call_data.view, pos);

    // The row is filled only if a matching call control already exists. Otherwise it stays empty
    // until update_call is called for pos.
    FormsCall forms_call = (FormsCall)get_forms_control(2, 0, 1, pos);
    if (forms_call != null)
    { update_call(pos, forms_call); }
  }

  public void remove_call(int pos)
  { CallData call_data = call_data_list.remove(pos);
    ((LinearLayout)findViewById(R.id.list_phone_calls)).removeView(call_data.view);
  }

  /**
   * Screens with options 3, 4 or 5 are message screens, and screen 0 is never counted. This
   * returns the screen index of the message_pos-th message screen (0-based), or -1 for a negative
   * position, a missing app or too few message screens. For example, with options [x, 0, 3, 1, 4]
   * and message_pos 1, it returns 4.
   */
  private int phone_message_to_screen_pos(int message_pos)
  { int screen_pos = -1;

    FormsApp phone_app = get_forms_app(2);
    if (message_pos >= 0 && phone_app != null)
    { for (screen_pos = 1; screen_pos < phone_app.screens.size() && phone_app.screens.get(screen_pos).options != 3 &&
        phone_app.screens.get(screen_pos).options != 4 &&
        phone_app.screens.get(screen_pos).options != 5; screen_pos++)
      {}
      for(; screen_pos < phone_app.screens.size() && message_pos != 0; message_pos--)
      { do
        { screen_pos++; }
        while (screen_pos < phone_app.screens.size() && phone_app.screens.get(screen_pos).options != 3 &&
            phone_app.screens.get(screen_pos).options != 4 &&
            phone_app.screens.get(screen_pos).options != 5);
      }
      if (screen_pos >= phone_app.screens.size())
        screen_pos = -1;
    }
    return screen_pos;
  }

  public void add_phone_details(FormsScreen screen)
  { FormsApp phone_app = get_forms_app(2);
    int screen_pos = phone_app.screens.indexOf(screen);
    if (screen.options == 3 || 
        screen.options == 4 ||
        screen.options == 5)
    { int message_pos = 0;
      // message_pos counts the message screens before this one, starting at screen 1. It is the
      // same count used in remove_phone_details and update_phone_details, so all three address the
      // same entry.
      for (int _screen_pos = 1; _screen_pos < screen_pos; _screen_pos++)
      { if (phone_app.screens.get(_screen_pos).options == 3 ||
            phone_app.screens.get(_screen_pos).options == 4 ||
            phone_app.screens.get(_screen_pos).options == 5)
        { message_pos++; }
      }

      MessageData message_data = new MessageData();
      LinearLayout list_phone_calls = (LinearLayout)findViewById(R.id.list_phone_calls);
      // The list is padded with nulls so set() can place the entry at a position beyond its
      // current size.
      while (message_data_list.size() <= message_pos)
        message_data_list.add(null);
      message_data_list.set(message_pos, message_data);
      message_data.view = getLayoutInflater().inflate(R.layout.rowmessage, list_phone_calls, false);
      message_data.message = (LinearLayout)message_data.view.findViewById(R.id.row_message);
      message_data.message_text = (LinearLayout)message_data.view.findViewById(R.id.row_message_text);
      message_data.message_title = (TextView)message_data.view.findViewById(R.id.row_message_title);
      message_data.message_tree = (LinearLayout)message_data.view.findViewById(R.id.row_message_tree);
      message_data.message_buttons = (TableRow)message_data.view.findViewById(R.id.row_message_buttons);
      message_data.hookoff = (ImageButton)message_data.view.findViewById(R.id.row_message_hookoff);
      message_data.reject = (ImageButton)message_data.view.findViewById(R.id.row_message_reject);
      message_data.locked_hookoff_reject = (PageSlidingTab)message_data.view.findViewById(R.id.row_message_locked_hookoff_reject);
      message_data.hookoff.setTag(message_data);
      message_data.reject.setTag(message_data);
      message_data.locked_hookoff_reject.setTag(message_data);
      message_data.hookoff.setOnClickListener(message_hookoff_click_listener);
      message_data.reject.setOnClickListener(message_reject_click_listener);
      message_data.locked_hookoff_reject.setOnTriggerListener(locked_hookoff_reject_listener);
      
      // The locked presentation is recomputed each time a message screen is added. It is true only
      // when the service is ready, call presentation is on and power is not plugged.
      lockedPresentation = false;
      if (PhoneAndroidService.isReady ()) {
        if (PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().powerPlugged)
          lockedPresentation = true;
      }
      
      // Message rows sit after all call rows in the shared layout, so their view index is offset
      // by the number of calls.
      list_phone_calls.addView(message_data.view, call_data_list.size() + message_pos);
    }
    else if (phone_app.subdir_parents.size() > screen_pos)
    { screen.subdir_parent = phone_app.subdir_parents.get(screen_pos);
      if (screen.subdir_parent != null)
      { screen.subdir_parent.subdir_child = screen;
        int pos = phone_app.screens.get(0).pages.get(1).controls.indexOf(screen.subdir_parent);
        CallData call_data = call_data_list.get(pos);
        call_data.details_title.setVisibility(View.VISIBLE);
        call_data.details_tree.setVisibility(View.VISIBLE); 
      }
    }
    update_phone_screen();
  }

  public void remove_phone_details(FormsScreen screen)
  { FormsApp phone_app = get_forms_app(2);
    int screen_pos = phone_app.screens.indexOf(screen);
    if (screen.options == 3 || 
        screen.options == 4 ||
        screen.options == 5) 
    { int message_pos = 0;
      for (int _screen_pos = 1; _screen_pos < screen_pos; _screen_pos++)
      { if (phone_app.screens.get(_screen_pos).options == 3 ||
            phone_app.screens.get(_screen_pos).options == 4 ||
            phone_app.screens.get(_screen_pos).options == 5)
        { message_pos++; }
      }

      MessageData message_data = message_data_list.get(message_pos);
      LinearLayout list_phone_calls = (LinearLayout)findViewById(R.id.list_phone_calls);
      // The message tree is cleared before its row leaves the layout.
      message_data.message_tree.removeAllViews();
      // The view is removed at the same offset it was added with. Removing the list entry then
      // shifts later messages down, keeping list and view indices in step.
      list_phone_calls.removeViewAt(call_data_list.size() + message_pos);
      message_data_list.remove(message_pos);
      update_phone_screen();
    }
    else if (screen.subdir_parent != null)
    { int pos = phone_app.screens.get(0).pages.get(1).controls.indexOf(screen.subdir_parent);
      CallData call_data = call_data_list.get(pos);
      call_data.details_title.setVisibility(View.GONE);
      call_data.details_tree.setVisibility(View.GONE);
    }
  }

  public void update_phone_details(FormsScreen screen)
  { FormsApp phone_app = get_forms_app(2);
    int screen_pos = phone_app.screens.indexOf(screen);
    if (screen.options == 3 || 
        screen.options == 4 ||
        screen.options == 5)
    { int message_pos = 0;
      for (int _screen_pos = 1; _screen_pos < screen_pos; _screen_pos++)
      { if (phone_app.screens.get(_screen_pos).options == 3 || 
            phone_app.screens.get(_screen_pos).options == 4 ||
            phone_app.screens.get(_screen_pos).options == 5)
        { message_pos++; }
      }

      MessageData message_data = message_data_list.get(message_pos);
      message_data.message_title.setText(screen.title);
    }
    else if (screen.subdir_parent != null)
    { int pos = phone_app.screens.get(0).pages.get(1).controls.indexOf(screen.subdir_parent);
      CallData call_data = call_data_list.get(pos);
      if (call_data.view != null)
        call_data.details_title.setText(screen.title);
    }
  }

  private int list_filter_index(int list_filter_resource_id)
  { int i;
    // There is no bound check, so the id must be present in list_filter_resource_id_table. An
    // unknown id runs past the end and throws.
    for (i = 0; list_filter_resource_id_table[i] != list_filter_resource_id; i++)
    {}
    return i;
  }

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

		data = fav_page_list.get (page_pos).data.get (fav_id);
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
	
	// other static functions
	
	private static int getPowerOfTwoForSampleRatio(double ratio){
		// Returns the largest power of two not above floor(ratio). For example, 5.7 gives 4 and
		// 8.0 gives 8. A ratio below 1 floors to 0, which has no set bit, so 1 is returned
		// instead.
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		if (k == 0) return 1; else return k;
	}	
	
	public static boolean setImagePictureByContactId(ImageView imageview, String sContactId, int defaultResourceId, Map<String, Bitmap> picture_cache)
	{
		Bitmap contact_bitmap = null;
		if (sContactId != null)
		{	
			if (picture_cache.containsKey(sContactId))
			{
				contact_bitmap = picture_cache.get(sContactId);
			}
			else
			{
				ContentResolver cr = imageview.getContext().getContentResolver();
				Uri person_uri = getPhotoUri(cr, sContactId);
				if (person_uri != null)
				{
					if (person_uri.getScheme().startsWith("http"))
					{
						contact_bitmap = getThumbnail(cr, person_uri); 
					}
					else
					{
						if (Integer.parseInt(Build.VERSION.SDK) >= 6)
						{
							contact_bitmap = getThumbnail(cr, person_uri); 
						}
						else
						{
							contact_bitmap = Contacts.People.loadContactPhoto(imageview.getContext(), person_uri, defaultResourceId, null);
						}
					}
				}
				// A null bitmap is stored too, so a contact without a photo is not queried again.
				// Removing the map entry is the only way to force a fresh load.
				picture_cache.put(sContactId, contact_bitmap);
			}
		}
		if (contact_bitmap != null)
		{
			imageview.setImageBitmap(contact_bitmap);
			return true;
		}	
		else
		{
			imageview.setImageResource(defaultResourceId);
			return false;
		}	
	}
	
	public static boolean setImagePictureByNumber(ImageView imageview, String sNumber, int defaultResourceId, Map<String, Bitmap> picture_cache, Map<String, String> contact_id_cache)
	{
		String sContactId = null;
		// Below SDK 5 no lookup is done and sContactId stays null, so the default image is shown.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5)
		{
			if (sNumber != null)
			{
				if (contact_id_cache.containsKey(sNumber))
				{	
					sContactId = contact_id_cache.get(sNumber);
				}
				else
				{
					ContentResolver cr = imageview.getContext().getContentResolver();
					// The number is encoded because it goes into a URI path segment, and
					// characters such as '+' must survive the encoding.
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sNumber));
					Cursor contact_lookup = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
					try
					{
						if (contact_lookup != null) 
						{
							if (contact_lookup.getCount() > 0) {
								// Only the first matching contact is used when several share the
								// number.
								contact_lookup.moveToNext();
								sContactId = String.valueOf(contact_lookup.getLong(contact_lookup.getColumnIndex(ContactsContract.PhoneLookup._ID)));
							}
						}
					}
					finally
					{
						if (contact_lookup != null) 
						{
							contact_lookup.close();
						}
					}
					// Each fallback lookup runs only when the direct lookup found nothing, the
					// service is ready and the number starts with '+'. For example, with
					// international prefix "00", country code "49" and national prefix "0",
					// "+4970311234" is retried as "004970311234" and then as "070311234".
					if (sContactId == null &&
							PhoneAndroidService.isReady() &&
							PhoneAndroidService.instance().dial_location_country_code != null &&
							PhoneAndroidService.instance().dial_location_country_code.length() != 0 &&
							PhoneAndroidService.instance().dial_location_national_prefix!= null &&
							PhoneAndroidService.instance().dial_location_international_prefix != null &&
							sNumber.startsWith("+") &&
							PhoneAndroidService.instance().dial_location_international_prefix.length() != 0)
					{
						// retry with the international prefix in place of '+'
						Uri uri0 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneAndroidService.instance().dial_location_international_prefix + sNumber.substring(1)));
						Cursor contact_lookup0 = cr.query(uri0, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
						try
						{
							if (contact_lookup0 != null) 
							{
								if (contact_lookup0.getCount() > 0) {
									contact_lookup0.moveToNext();
									sContactId = String.valueOf(contact_lookup0.getLong(contact_lookup0.getColumnIndex(ContactsContract.PhoneLookup._ID)));
								}
							}
						}
						finally
						{
							if (contact_lookup0 != null) 
							{
								contact_lookup0.close();
							}
						}					
						// retry with the national prefix in place of '+' and the own country code
						if (sContactId == null && sNumber.startsWith("+" + PhoneAndroidService.instance().dial_location_country_code))
						{
							Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneAndroidService.instance().dial_location_national_prefix + sNumber.substring(PhoneAndroidService.instance().dial_location_country_code.length() + 1)));
							Cursor contact_lookup1 = cr.query(uri1, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
							try
							{ 
								if (contact_lookup1 != null) 
								{
									if (contact_lookup1.getCount() > 0) {
										contact_lookup1.moveToNext();
										sContactId = String.valueOf(contact_lookup1.getLong(contact_lookup1.getColumnIndex(ContactsContract.PhoneLookup._ID)));
									}
								}
							}
							finally
							{
								if (contact_lookup1 != null) 
								{
									contact_lookup1.close();
								}
							}					
						}
					}
					// A null id is cached as well. containsKey then tells "looked up, no contact"
					// apart from "never looked up", so an unknown number queries the provider only
					// once.
					contact_id_cache.put(sNumber, sContactId);
				}
			}
		}		
				
		return setImagePictureByContactId(imageview, sContactId, defaultResourceId, picture_cache);	// shows the default image if sContactId is null
	}
	
	public static boolean testPhotoUri(final Cursor cursor) {

		boolean existPhoto = false;

		// Only the first row is checked. moveToNext advances the caller's cursor, so a second call
		// looks at the next row.
		if (null != cursor && cursor.moveToNext()) {
			byte[] photoBytes = cursor.getBlob(0);
			if (null != photoBytes) {
				existPhoto = true;
			}
		}
		return existPhoto;
	}

	public static boolean testPhotoUriAndCloseCursor(final Cursor cursor) {
		boolean isPhotoUri = testPhotoUri(cursor);
		if(cursor!=null)
			cursor.close();
		return isPhotoUri;
	}

	public static boolean testPhotoUri(ContentResolver resolver, Uri photoUriToTest, String photoCol) {
		Cursor cursor = resolver.query(
				photoUriToTest, 
				new String[] { photoCol },
				null,
				null,
				null);
		return testPhotoUriAndCloseCursor(cursor);
	}
	
	 public static Uri getPhotoUri(ContentResolver resolver, String contactIdStr){
		 // Long.parseLong throws NumberFormatException if contactIdStr is not a decimal number.
		 return retrievePhotoUriAndSetDisplayName(resolver,Long.parseLong(contactIdStr));
	 }
	 
	 /**
	  * Returns null when the photo query yields no row or a null blob, so callers fall back to the
	  * default image.
	  */
	 private static Uri retrievePhotoUriAndSetDisplayName(ContentResolver resolver, long personId){
			// The photo URI is the contact URI with the photo directory appended. Whether a photo
			// exists is checked by querying it below.
			Uri photoUri = Uri.withAppendedPath(
					ContentUris.withAppendedId(Contacts_CONTENT_URI, personId),
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY); 
			if (photoUri == null)
				return null;

			if(!testPhotoUri(resolver, photoUri, ContactsContract.CommonDataKinds.Photo.PHOTO)){
				return null;
			}
			return photoUri;
		}

	private List<String> extractPhones(String contactId) {
		List<String> res = new ArrayList<String>();

		Uri phones = ContactsContract_CommonDataKinds_Phone_CONTENT_URI;
		String[] projection = {ContactsContract.CommonDataKinds.Phone.DATA1};
		String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?";
		String[] selectionArgs = {contactId};
		Cursor cursor = getContentResolver().query(phones, projection, selection, selectionArgs, null);

		// Each DATA1 value is one phone number as stored in the contact.
		int nbId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
		while (cursor.moveToNext()) {
			res.add(cursor.getString(nbId));
		}
		cursor.close();
		return res;
	}

	private List<String> extractSipNumbers(String contactId) {

		List<String> res = new ArrayList<String>();

		Uri data = ContactsContract_Data_CONTENT_URI;

		// The MIME type is put into the SQL as a quoted literal, and only the contact id is bound.
		// The protocol match ignores case, so "SIP" and "Sip" rows are included.
		String selection = String.format("%s =  ? AND %s = '%s' AND lower(%s) = 'sip'", 
				ContactsContract.Data.CONTACT_ID, 
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
		String[] projection = {ContactsContract.CommonDataKinds.Im.DATA1};

		Cursor cursor = getContentResolver().query(data, projection, selection, new String[] {contactId}, null);
		int nbId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1);
		while (cursor.moveToNext()) {
			res.add("sip:" + cursor.getString(nbId));
		}
		cursor.close();

		// Android >= 2.3
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {

			selection = String.format("%s = ? AND %s = '%s'", 
					ContactsContract.Data.CONTACT_ID, 
					ContactsContract.Data.MIMETYPE,
					"vnd.android.cursor.item/sip_address");
			projection = new String[] {ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS};
			cursor = getContentResolver().query(data, projection, selection, new String[] {contactId}, null);
			nbId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
			while (cursor.moveToNext()) {
				res.add("sip:" + cursor.getString(nbId));
			}
			cursor.close();
		}
		return res;
	}

	protected void choosePhoneNumberAndDial(CharSequence name, String contact_id)
	{
		List<String> numbers = extractPhones(contact_id);
		numbers.addAll(extractSipNumbers(contact_id));
		// Phone numbers come first and then SIP addresses. The list order seen in the picker
		// follows that.
		switch(numbers.size()){
		case 0:
			// no numbers for contact -> toast
			this.show_toast(PhoneAndroidService.instance().localized_texts.get(24));
			break;
		case 1:
			//one number for contact -> dial
			returnSelectedValues(numbers.get(0), name.toString(), getPhotoUri(getContentResolver(), contact_id));
			break;
		default:
			//several numbers for contact -> list
			app_hide_soft_input_from_view(5, findViewById(R.id.edit_dir_search));
			dircontact_name = name;
			dircontact_id = contact_id;
			Button back = (Button)findViewById(R.id.button_dircontact_back);
			back.setOnClickListener(dircontact_back_click_listener);
			back.setText(name.toString());
			dircontact_number_adapter = new DirNumberArrayAdapter(this, numbers, dircontact_number_click_listener);
			ListView list = (ListView)findViewById(R.id.list_dircontact_numbers);
			list.setAdapter(dircontact_number_adapter);
			findViewById(R.id.input_dir_search).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dir_contacts).setVisibility(View.INVISIBLE);
			findViewById(R.id.headline_dircontact).setVisibility(View.VISIBLE);
			findViewById(R.id.list_dircontact_numbers).setVisibility(View.VISIBLE);
			break;
		}
	}

	

	public Cursor runQuery(CharSequence constraint) {
		
		Uri contacts = ContactsContract_Contacts_CONTENT_URI;
		String[] projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
		// Only contacts in visible groups that have at least one phone number are listed.
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
		String[] selectionArgs = null;
		// The constraint only decides whether to filter; the pattern text is read from the search
		// field. The two patterns match a name that starts with the text or has a word starting
		// with it. For example, "an" matches "Anna Lee" and "Mary Ann".
		if (!TextUtils.isEmpty(constraint)) {
			// filter returned entries
			String search = ((EditText)findViewById(R.id.edit_dir_search)).getText().toString();
			selection += " and (" + ContactsContract.Contacts.DISPLAY_NAME + " like ? or " + ContactsContract.Contacts.DISPLAY_NAME + " like ?)";
			selectionArgs = new String[] { search + "%", "% " + search + "%" };
		}
		// Sorting uses the locale's collation, so names follow the user's alphabetic order rather
		// than raw byte order.
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		Cursor cursor = getContentResolver().query(contacts, projection, selection, selectionArgs, sortOrder);
		return cursor;
	}
	
	public void on_new_contact()
	{
		Intent intent = new Intent(
				"com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
				Uri.parse("tel:" + PhoneAndroidService.instance().new_contact_e164));
		// The name extra is added only when a name is known. FORCE_CREATE asks the contacts app to
		// create a new contact even if the number already matches one.
		if (PhoneAndroidService.instance().new_contact_name != null)
		{
			intent.putExtra(android.provider.Contacts.Intents.Insert.NAME, PhoneAndroidService.instance().new_contact_name);
		}
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		intent.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", getString(R.string.app_name));
		startActivity(intent);
	}
	
	private void createContactPicker()
	{		
		// create header views
		String from[] = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID };
		int to[] = new int[] {R.id.row_dircontact_button, R.id.row_dircontact_photo, R.id.row_dircontact_name, R.id.row_dircontact_number, R.id.row_dircontact_hookoff};
		dir_contacts_header = getLayoutInflater().inflate(R.layout.rowdircontact, null);
		((Button)dir_contacts_header.findViewById(R.id.row_dircontact_button)).setOnClickListener(contact_header_click_listener);
		((ImageButton)dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setImageResource(R.drawable.ic_dircontact_hookoff);
		((ImageButton)dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setOnClickListener(contact_header_hookoff_click_listener);
		((ImageButton)dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setVisibility(!PhoneAndroidService.isReady() || PhoneAndroidService.instance().dirSearchText.length() == 0 ? View.GONE : View.VISIBLE);
		TextView header = ((TextView)dir_contacts_header.findViewById(R.id.row_dircontact_name));
		header.setHintTextColor(config_text_hint_color);
		if (PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().forms != null) {
				// The hint is shown only when forms exist.
				header.setHint(PhoneAndroidService.instance().localized_texts.get(33));
			}
			header.setText(PhoneAndroidService.instance().dirSearchText.toString());
		}
		
		// create contact picker
		dir_contacts_adapter = new SimpleCursorAdapter(this, R.layout.rowdircontact, runQuery(null), from, to);
		dir_contacts_adapter.setViewBinder(contact_view_binder);
		dir_contacts_adapter.setFilterQueryProvider(this);
		ListView list = (ListView)findViewById(R.id.list_dir_contacts);
		// addHeaderView must precede setAdapter on older platform versions. The header also takes
		// list position 0, so contact rows start at 1.
		list.addHeaderView(dir_contacts_header); 
		list.setAdapter(dir_contacts_adapter);
	}

	public void update_direntry(int dir_pos, FormsButton forms_button){
		// While dirDomainPage is 4 the entry list is left untouched.
		if (dirDomainPage != 4)
		{
			DirEntryData data = direntry_data_list.get(dir_pos);
			// The adapter is refreshed only when the symbol actually changes.
			if (forms_button.symbol != data.phone_number_type)
			{
				data.phone_number_type = forms_button.symbol;
				direntry_array_adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void add_direntry(){
		if (dirDomainPage != 4)
		{
			DirEntryData data = new DirEntryData();
			direntry_data_list.add(data);
			direntry_array_adapter.notifyDataSetChanged();
		}
	}
	
	public void remove_direntry(int dir_pos){
		if (dirDomainPage != 4)
		{
			direntry_data_list.remove(dir_pos);
			direntry_array_adapter.notifyDataSetChanged();
		}
	}
	
	public void show_direntry_details(String name){
		if (dirDomainPage == 4)
		{
			dirDestroyAdd = false;
		}
		else
		{
			app_hide_soft_input_from_view(5, findViewById(R.id.edit_dir_search));
			((TextView)findViewById(R.id.button_direntry_back)).setText(name);
			findViewById(R.id.input_dir_search).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dir_entries).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dir_contacts).setVisibility(View.INVISIBLE);
			findViewById(R.id.headline_direntry).setVisibility(View.VISIBLE);
			findViewById(R.id.view_direntry_details).setVisibility(View.VISIBLE);
		}
	}
	
	public void hide_direntry_details(){
		if (dirDomainPage == 4)
		{
			// dirDestroyAdd is set by do_dir_back when a forms screen is exited without a leaf. It
			// is consumed once here, so the button press and page switch happen a single time.
			if (dirDestroyAdd) 
			{
				dirDestroyAdd = false;
				// Action 2 presses control 4 of the page and any other action presses control 5,
				// the same mapping do_dir_back uses.
				if (dirDestroyAddAction == 2)
				{
					FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 4);
					if (forms_button != null)
						forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
				}
				else
				{
					FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 5);
					if (forms_button != null)
						forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
				}
				// A dirDomain of 4 switches to page 0; any other domain switches to its own page.
				switch_dir_domain_page(PhoneAndroidService.instance().dirDomain == 4 ? 0 : PhoneAndroidService.instance().dirDomain, false);
			}
		}
		else
		{
			findViewById(R.id.headline_direntry).setVisibility(View.INVISIBLE);
			findViewById(R.id.view_direntry_details).setVisibility(View.INVISIBLE);
			findViewById(R.id.input_dir_search).setVisibility(View.VISIBLE);
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDomain == 4) {
				findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.list_dir_entries).setVisibility(View.VISIBLE);
			}
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDialMode && !PhoneAndroidService.instance().dirDialModeSoftKeyboard) {
				update_dir_screen();
			}
			else {
				app_show_soft_input(5, findViewById(R.id.edit_dir_search));
			}
		}
	}
	
	/**
	 * Returns false only when there is nothing to step back from: no number list, no forms screen,
	 * a page other than 4 and a hidden keypad.
	 */
	public boolean do_dir_back(int action, boolean leaf)
	{
		if (findViewById(R.id.headline_dircontact).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.headline_dircontact).setVisibility(View.INVISIBLE);
			findViewById(R.id.list_dircontact_numbers).setVisibility(View.INVISIBLE);
			findViewById(R.id.input_dir_search).setVisibility(View.VISIBLE);
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDomain == 4) {
				findViewById(R.id.list_dir_contacts).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.list_dir_entries).setVisibility(View.VISIBLE);
			}
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().dirDialMode && !PhoneAndroidService.instance().dirDialModeSoftKeyboard) {
				update_dir_screen();
			}
			else {
				app_show_soft_input(5, findViewById(R.id.edit_dir_search));
			}
		}
		else
		{
			FormsScreen forms_screen;
			if ((forms_screen = get_forms_screen(5, 1)) != null)
			{
				if (leaf)
				{
					forms_screen.event_screen_exit_leaf(action);					
				}
				else
				{					
					// The page switch for this path is deferred until hide_direntry_details sees
					// dirDestroyAdd.
					dirDestroyAdd = true;
					dirDestroyAddAction = action;
					forms_screen.event_screen_exit(action);
				}
			}
			else if (dirDomainPage == 4)
			{
				FormsPage forms_page = get_forms_page(5, 0, 4);
				// A plain back (action 0) on a modified page does not leave it. The last control
				// gets focus and a toast is shown instead.
				if (action == 0 && forms_page.is_modified())
				{
					// The last control of the page receives focus.
					activate_control(forms_page.controls.get(forms_page.controls.size() - 1));
					show_toast(PhoneAndroidService.instance().localized_texts.get(21));
				}	
				else
				{
					if (action == 2)
					{
						FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 4);
						if (forms_button != null)
							forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
					}
					else
					{
						FormsButton forms_button = (FormsButton)get_forms_control(5, 0, 4, 5);
						if (forms_button != null)
							forms_queue_dispatch(new FormsQueueElement(forms_button, null) { public void run() { ((FormsButton)forms_object).event_button_press(false); forms_queue_wait(); } });
					}
					switch_dir_domain_page(PhoneAndroidService.instance().dirDomain == 4 ? 0 : PhoneAndroidService.instance().dirDomain, false);
					return(true);				
				}
			}
			else if (findViewById(R.id.keypad_dir_digits).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.keypad_dir_digits).setVisibility(View.GONE);
			}
			else
			{
				return(false);
			}
		}
		return(true);
	}
	
	public void show_config_details(String name){
		((TextView)findViewById(R.id.button_config_back)).setText(name);
		findViewById(R.id.view_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.headline_config).setVisibility(View.VISIBLE);
		findViewById(R.id.view_config_details).setVisibility(View.VISIBLE);
	}
	
	public void hide_config_details(){
		findViewById(R.id.headline_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.view_config_details).setVisibility(View.INVISIBLE);
		findViewById(R.id.view_config).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Back is handled on key up so that a long press, tracked from onKeyDown, can still be told
	 * apart. When the service is not ready, false is returned and the default handling applies.
	 */
	public boolean onKeyUp(int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			if (PhoneAndroidService.isReady()) {
				this.forms_queue_dispatch(new FormsQueueElement (null, null) {
					@Override
					public void run() {
						// When do_back has nothing left to close, the default back action runs.
						// onBackPressed only exists from API level 5 on.
						if (!do_back (0, true)) {
							if (Integer.parseInt (Build.VERSION.SDK) >= 5) {
								PhoneAndroidActivity.this.dispatch_back_pressed();
							}
						}
					}
				});
				return true;
			}
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// while the proximity sensor reports something nearby, a key only counts as a touch
		if (sProximityDependentActivities.contains(instance())
				&& sLastProximitySensorValueNearby) {
			proximityTouch();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// startTracking is needed for onKeyLongPress to be delivered. It exists from API level
			// 5 on.
			if (Integer.parseInt (Build.VERSION.SDK) >= 5) {
				event.startTracking();
			}
			// Back is always consumed on key down. The real action happens in onKeyUp or
			// onKeyLongPress.
			return true;
		}
		return false;
	}
	public boolean onKeyLongPress (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PhoneAndroidService.isReady()) {
				// Shutdown is offered only on tab app 3, and only while forms app 1 holds exactly
				// one screen.
				if (app_to_tab_app[activeApp] == 3 &&
					PhoneAndroidService.instance().forms != null && 
					PhoneAndroidService.instance().forms.apps[1] != null && 
					PhoneAndroidService.instance().forms.apps[1].screens != null && 
					PhoneAndroidService.instance().forms.apps[1].screens.size() == 1) {
					// Try initiate shutdown
					PhoneAndroidService.instance().forms_event_shutdown(true);
				}
			}
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
	
	/**
	 * Only the first screen (index 0) of forms apps 2, 3 and 5 reacts. Any other screen is
	 * ignored.
	 */
	public void switch_page(FormsScreen screen, int pos, boolean force) {
		int n;
		if (PhoneAndroidService.instance().forms.apps[2] != null && 
			PhoneAndroidService.instance().forms.apps[2].screens != null) {
			if ((n = PhoneAndroidService.instance().forms.apps[2].screens.indexOf (screen)) >= 0) {
				switch (n) {
				case 0:	this.switch_phone_page (pos, force);break;
				}
			}
		}
		if (PhoneAndroidService.instance().forms.apps[3] != null && 
			PhoneAndroidService.instance().forms.apps[3].screens != null) {
			if ((n = PhoneAndroidService.instance().forms.apps[3].screens.indexOf (screen)) >= 0) {
				switch (n) {
				case 0:	this.switch_list_filter (pos, force);break;
				}
			}
		}
		if (PhoneAndroidService.instance().forms.apps[5] != null && 
			PhoneAndroidService.instance().forms.apps[5].screens != null) {
			if ((n = PhoneAndroidService.instance().forms.apps[5].screens.indexOf (screen)) >= 0) {
				switch (n) {
				case 0:	this.switch_dir_domain_page (pos, force);break;
				}
			}
		}
	}
	
	/**
	 * Returns true if the back press was consumed. Outside the home tab (apps 1 and 4) it returns
	 * to home. On home it clears the favourite selection and returns false, so the caller falls
	 * back to the default back action.
	 */
	private boolean do_back(int keyCode, boolean key_events) {
		switch (app_to_tab_app[activeApp]) {
		case 3:
			// Home is asked before favourites, so home gets the first chance to consume the press.
			if (this.do_home_back(keyCode, key_events)) return true;
			if (this.do_fav_back(keyCode, key_events)) return true;
			break;
		case 1:
			if (this.do_config_back(keyCode, key_events)) return true;
			break;
		case 4:
			if (this.do_phone_back(keyCode, key_events)) return true;
			break;
		case 2:
			if (this.do_list_back(keyCode, key_events)) return true;
			break;
		case 5:
			if (this.do_dir_back(keyCode, key_events)) return true;
			break;
		}
		if (app_to_tab_app[activeApp] != app_to_tab_app[1]) {
			switch_app (1, false, true);
		}
		else {
			app_fav_selected = false;
			return false;
		}
		return true;
	}

	public void dispatch_back_pressed() {
		super.onBackPressed();
	}
	
	public boolean do_config_back(int keyCode, boolean key_events) {
		boolean ok = true;
		FormsScreen screen = get_forms_screen(6, 1); 
		if (screen != null) {
			// key_events selects the leaf exit event instead of the plain screen exit.
			if (key_events) screen.event_screen_exit_leaf(keyCode);
			else screen.event_screen_exit(keyCode);
		}
		else ok = false;
		return ok;
	}
	
	public void on_orientation_adaptation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	public void on_display_on_if_charging () {
		// The old lock is released before the field is replaced, otherwise a held lock would lose
		// its last reference and stay held.
		if (chargingWakeLock != null && chargingWakeLock.isHeld()) {
			chargingWakeLock.release();
		}
		// A value of 2 selects the bright lock, 1 the dimmed lock, and any other value none.
		chargingWakeLock = PhoneAndroidService.instance().display_on_if_charging == 2 ?
				brightWakeLock : 
					(PhoneAndroidService.instance().display_on_if_charging == 1 ?
							dimmedWakeLock : null);
		// The lock is acquired only while power is plugged in.
		if (chargingWakeLock != null && PhoneAndroidService.instance().powerPlugged) {
			chargingWakeLock.acquire();
		}
	}
	
	public void on_browse_uri () {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(PhoneAndroidService.instance().browse_uri));
		startActivity(intent);
	}
	
	public void on_cpu_shutdown () {
		if (PhoneAndroidService.instance().cpu_shutdown) {
			PhoneAndroidService.instance().forms_event_shutdown (true);
		}
	}

	public void on_key_recv(final int key_set, final int key_code, final int key_flag) {
		// Inside run(), the names key_set, key_code and key_flag refer to the inherited fields of
		// FormsQueueElementKey, not to the final parameters. That is why the alt and shift
		// remapping below can assign to key_code.
		forms_queue_dispatch(new FormsQueueElementKey(null, null, key_set, key_code, key_flag) {
			@Override
			public void run() {
				Forms forms = PhoneAndroidService.instance().forms;
				// Apps 1 and 4 share one slot, and app_fav_selected decides which of them receives
				// keys. Any other activeApp is used as it is.
				int app_id = activeApp != 1 && activeApp != 4 ? activeApp : 
					app_fav_selected ? 4 : 1;
				if (key_set == 0) {
					if (key_code == 141) {
						// Alt and shift are one-shot modifiers that cancel each other. The next
						// character key with bit 2 of key_flag set consumes them.
						key_recv_alt_pending = true;
						key_recv_shift_pending = false;
					}
					else if (key_code == 140) {
						key_recv_shift_pending = true;
						key_recv_alt_pending = false;
					}
					else if (key_code == 128) {
						if ((key_flag & 1) != 0) {
							do_back(2, true);
							scrolledControl = 0; selectedControl = -1;
						}
					}
					else if (key_code == 139) {
						if ((key_flag & 1) != 0) {
							do_back(1, true);
							scrolledControl = 0; selectedControl = -1;
						}
					}
					else if (key_code == 10 || key_code == 147 || key_code == 148 ||
							 key_code == 146 || key_code == 142 || key_code == 143 ||
							 key_code == 129 || key_code == 130 || key_code == 131 ||
							 key_code == 129 || key_code == 145 || key_code == 144) {
						FormsApp forms_app = get_forms_app(2);
						if (forms_app != null) {
							scrolledControl = 0; selectedControl = -1;
							PhoneAndroidService.instance().forms_event_key_input(forms_app, key_code, key_flag);
							forms_queue_wait();
						}
					}
					else if (forms.apps[app_id] != null && forms.apps[app_id].screens.size() == 1 && (
							 app_id == 1 || app_id == 2 || app_id == 4 ||
							 app_id == 3 || app_id == 6)) {
						FormsApp forms_app = get_forms_app(app_id);
						if (forms_app != null) {
							if (app_id == 2)
								on_phone_digit_press(forms_app.screens.get(0).active_page, (char)key_code, key_flag);
							else {
								if ((key_flag & 2) != 0) {
									scrolledControl = 0; selectedControl = -1;
									PhoneAndroidService.instance().forms_event_key_input(forms_app, key_code, key_flag);
									forms_queue_wait();
								}
							}
						}
					}
					else if ((key_flag & 2) != 0) {
						if (key_recv_alt_pending) {
							key_recv_alt_pending = false;
							switch ((char)key_code) {
								case 'a': key_code = 33; break;
								case 'l': key_code = 95; break;
								case 'p': key_code = 61; break;
								case 'z': key_code = 47; break;
								case 'x': key_code = 46; break;
								case 'h': key_code = 41; break;
								case 'k': key_code = 43; break;
								case 'g': key_code = 40; break;
								case 'j': key_code = 45; break;
								case 'f': key_code = 38; break;
								case 'v': key_code = 44; break;
								case 'r': key_code = 36; break;
								case 'q': key_code = 64; break;
							}
						}
						if (key_recv_shift_pending) {
							key_recv_shift_pending = false;
							// Locale.US keeps the uppercase mapping independent of the device
							// locale, so one key always yields one char.
							key_code = String.valueOf((char)key_code).toUpperCase(Locale.US).charAt(0);
						}
						if (forms.apps[app_id] != null) {
							FormsPage forms_page = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									active_page);
							List<FormsControl> controls = forms_page.controls;
							// When no control is selected (-1), typed characters go to the first
							// control of the top screen's active page.
							FormsControl forms_control = controls.get(selectedControl == -1 ? 0 : selectedControl);
							if (FormsInput.class.isAssignableFrom(forms_control.getClass())) {
								String new_value = ((FormsInput)forms_control).value != null ? ((FormsInput)forms_control).value : "";
								new_value += (char)key_code;
								((FormsInput)forms_control).set_value(new_value);
								((FormsInput)forms_control).event_input_changed(new_value);
							}
						}
					}
				}
				else if ((key_set == 1 || key_set == 2) && key_code >= 1) {
					if ((key_flag & 2) != 0) {
						if (forms.apps[app_id] != null && ((key_set == 1 && key_code == 6) ||
								(key_set == 2 && key_code == 6))) {
							// left/right app
							int new_active_app = 0;
							if (key_set == 1) {
								// Previous app: pick the app with the greatest position that is
								// still below the current one. For positions {0:10, 2:30, 5:20}
								// and current app 2, index 0 is found first and then raised to 5.
								for (new_active_app = 0; new_active_app < 7; new_active_app++)
									if (forms.apps[new_active_app] != null && (forms.apps[new_active_app].position < forms.apps[app_id].position))
											break;
								for (int i = new_active_app + 1; i < 7; i++)
									if (forms.apps[i] != null && (forms.apps[i].position > forms.apps[new_active_app].position) &&
											(forms.apps[i].position < forms.apps[app_id].position))
										new_active_app = i;
								// Index 7 means the first loop found no app positioned before the
								// current one. In that case navigation wraps to the app with the
								// highest position.
								if (new_active_app == 7) {
									for (new_active_app = 0; new_active_app < 7; new_active_app++)
										if (forms.apps[new_active_app] != null)
											break;
									for (int i = new_active_app + 1; i < 7; i++)
										if (forms.apps[i] != null && (forms.apps[i].position > forms.apps[new_active_app].position))
											new_active_app = i;
								}
							}
							else {
								// Next app: the mirror image, picking the smallest position above
								// the current one and wrapping to the lowest position.
								for (new_active_app = 0; new_active_app < 7; new_active_app++)
									if (forms.apps[new_active_app] != null && (forms.apps[new_active_app].position > forms.apps[app_id].position))
											break;
								for (int i = new_active_app + 1; i < 7; i++)
									if (forms.apps[i] != null && (forms.apps[i].position < forms.apps[new_active_app].position) &&
											(forms.apps[i].position > forms.apps[app_id].position))
										new_active_app = i;
								if (new_active_app == 7) {
									for (new_active_app = 0; new_active_app < 7; new_active_app++)
										if (forms.apps[new_active_app] != null)
											break;
									for (int i = new_active_app + 1; i < 7; i++)
										if (forms.apps[i] != null && (forms.apps[i].position < forms.apps[new_active_app].position))
											new_active_app = i;
								}
							}
							app_fav_selected = new_active_app == 4;
							switch_app(new_active_app, false, true);
							scrolledControl = 0; selectedControl = -1;
						}						
						else if (app_id == 1 && forms.apps[1] != null && forms.apps[1].screens.size() == 1 && (
								(key_set == 1 && key_code == 1) || (key_set == 2 && key_code == 1))) {
							// f-keys
							if (key_set == 1) {
								FormsScreen forms_screen = forms.apps[1].screens.get(0); // only screen of this app
								forms_screen.presence_control.event_button_press(false);
								forms_queue_wait();
							}
							else {
								// F-key pages toggle between 0 and 1 and offset the F-key index by
								// 8 below.
								selectedFKeyPage = selectedFKeyPage == 0 ? 1 : 0;
							}
						}
						else if (forms.apps[app_id] != null && forms.apps[app_id].screens.size() == 1 && (
								(key_set == 1 && key_code == 1) || (key_set == 2 && key_code == 1))) {
							// left/right page
							FormsScreen forms_screen = forms.apps[app_id].screens.get(0); // only screen of this app
							if (key_set == 1) {
								// Paging does not wrap. Only the favorites app (4) leaves its
								// first page, by returning to the menu.
								if (forms_screen.active_page > 0)
									switch_page(forms_screen, forms_screen.active_page - 1, false);
								else if (app_id == 4) {
									// return to menu
									PhoneAndroidService.instance().forms_event_fav_list_menu();
									forms_queue_wait();
								}
							}
							else {
								if (forms_screen.active_page < forms_screen.pages.size() - 1)
									switch_page(forms_screen, forms_screen.active_page + 1, false);
							}
							scrolledControl = 0; selectedControl = -1;
						}
						else if (forms.apps[app_id] != null && (
								(key_set == 1 && key_code == 1) || (key_set == 2 && key_code == 1))) {
							// back
							FormsScreen forms_screen = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1);
							// For screen options 1, 2, 4 and 5, the key set chooses the do_back
							// variant. All other screens use do_back(0, true).
							if (forms_screen.options == 1 || forms_screen.options == 2 ||
									forms_screen.options == 4 || forms_screen.options == 5)
								if (key_set == 1)
									do_back(1, true);
								else
									do_back(2, true);
							else 
								do_back(0, true);
							scrolledControl = 0; selectedControl = -1;
						}
						else if (app_id == 2 && forms.apps[2] != null && forms.apps[2].screens.size() == 1 && forms.apps[2].screens.get(0).active_page == 0 &&
								key_set == 2 && (key_code >= 2 && key_code <= 3)) {
							if (key_code == 3)
								do_new_message();
							else
								do_hookoff();
						}
						else if (app_id == 2 && forms.apps[2] != null && forms.apps[2].screens.size() == 1 && forms.apps[2].screens.get(0).active_page != 0 &&
								key_set == 1 && (key_code >= 2 && key_code <= 5)) {
							// select call
							selectedCall = key_code - 2;
						}
						else if (app_id == 2 && forms.apps[2] != null && forms.apps[2].screens.size() == 1 && forms.apps[2].screens.get(0).active_page != 0 &&
								key_set == 2 && (key_code >= 2 && key_code <= 5)) {
							// do action on selected call
							FormsPage calls_page = get_forms_page(2, 0, 1); // only screen of this app, 2nd page
							if (calls_page != null && calls_page.controls != null) {
								int i = 0, count = 0; 
								// i starts at the first call control with a nonzero call_display.
								// The loop then advances past selectedCall further such controls.
								// An index past the end also counts and ends the loop, so it ends
								// even when there are fewer calls.
								for (i = 0; i < calls_page.controls.size(); i++)
									if (calls_page.controls.get(i) != null && ((FormsCall)calls_page.controls.get(i)).call_display != 0)
										break;
								while (count < selectedCall && i < calls_page.controls.size()) {
									i++;
									if (i >= calls_page.controls.size() || (calls_page.controls.get(i) != null && ((FormsCall)calls_page.controls.get(i)).call_display != 0))
										count++;
								}
								// If selectedCall pointed beyond the visible calls, the selection
								// is clamped to the last displayed call and selectedCall is
								// reduced to match.
								if (i == calls_page.controls.size() && count != 0) {
									// selected overflow: set to last available line
									while (--i != 0)
										if (calls_page.controls.get(i) != null && ((FormsCall)calls_page.controls.get(i)).call_display != 0)
											break;
									selectedCall = count - 1;
								}
								if (i < calls_page.controls.size()) {
									FormsCall forms_call = (FormsCall)calls_page.controls.get(i);
									// Keys 2..5 map to actions[0..3] of the selected call.
									do_call_action(forms_call, forms_call.actions[key_code - 2]);
								}
							}
						}
						else if (forms.apps[app_id] != null && forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).active_page).options == 5) {
							// modal page
							FormsPage forms_page = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									active_page);
							if (key_set == 1 && key_code == 5) { 
								forms_page.event_page_exit(1);
							}
							else if (key_set == 2 && key_code == 5) {
								// exit
								PhoneAndroidService.instance().forms_event_key_input(forms_page, 128, 1);
								forms_queue_wait();
							}
							scrolledControl = 0; selectedControl = -1;
						}
						else if (forms.apps[app_id] != null && (
								forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								active_page).options == 0 ||
								forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
								active_page).options == 4) && (
								key_set == 1 &&
								(key_code >= 2 && key_code <= 5))) {
							if (key_code == 2) {
								// scrolledControl never drops below 0. It is not capped here.
								if (scrolledControl != 0)
									scrolledControl--;
							}
							else if (key_code == 5)
								scrolledControl++;
						}
						else if (forms.apps[app_id] != null && (
								(key_set == 1 &&
								(key_code >= 2 && key_code <= 5)) || (key_set == 2 &&
								(key_code >= 2 && key_code <= 5)))) {
							// button/switch/input
							int old_selected_control = selectedControl; 
							FormsPage forms_page = forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									pages.get(forms.apps[app_id].screens.get(forms.apps[app_id].screens.size() - 1).
									active_page);
							if (forms_page.options == 1) {
								// Mapping from keys to controls. With options 1, set 1 keys 2..5
								// select controls 0..3 and set 2 keys select 4..7. Options 4
								// shifts the range by one (keys 2..5 select 1..4), and other pages
								// use 0..3. In every case scrolledControl is added, so with
								// scrolledControl 2 and options 1, set 2 key 3 gives control 7.
								selectedControl = scrolledControl + (key_set == 2 ? (key_code - 2 + 4) : (key_code - 2));
							}
							else if (forms_page.options == 4)
								selectedControl = scrolledControl + key_code - 1;
							else
								selectedControl = scrolledControl + key_code - 2;
							FormsControl forms_control = selectedControl < forms_page.controls.size() ? forms_page.controls.get(selectedControl) : null;
							if (forms_control == null)
								selectedControl = old_selected_control;
							else if (FormsButton.class.isAssignableFrom(forms_control.getClass())) {
								switch (((FormsButton)forms_control).options) {
									case 0:
									case 1:
									case 3:
									case 8:
										do_config_subdir_click((FormsButton)forms_control);
										break;
									case 4:
									case 6:
										((FormsButton)forms_control).event_button_press(key_recv_longpress);
										forms_queue_wait();
										break;
									case 5:
										// Button option 5 sends a press only on pages with options
										// 4. Everywhere else it is treated as a subdirectory
										// click.
										if (forms_page.options == 4) {
											((FormsButton)forms_control).event_button_press(key_recv_longpress);
											forms_queue_wait();
										}
										else
											do_config_subdir_click((FormsButton)forms_control);
										break;
									default:
										((FormsButton)forms_control).event_button_press(key_recv_longpress);
								}
								scrolledControl = 0; selectedControl = -1;
							}
							else if(FormsSwitch.class.isAssignableFrom(forms_control.getClass())) {
								// The switch advances cyclically. With num_values 3, index 2 wraps
								// back to 0.
								int new_value = ((FormsSwitch)forms_control).index < ((FormsSwitch)forms_control).num_values - 1 ? ((FormsSwitch)forms_control).index + 1 : 0;
								((FormsSwitch)forms_control).set_value(new_value);
								((FormsSwitch)forms_control).event_switch_changed(new_value);
							}
							else if(FormsFKey.class.isAssignableFrom(forms_control.getClass())) {
								// The F-key control is taken again using the F-key page offset, so
								// page 1 addresses controls 8..15.
								forms_control = 
										forms_page.controls.get(selectedFKeyPage * 8 + selectedControl);
								((FormsFKey)forms_control).event_button_press(key_recv_longpress);
								forms_queue_wait();
								scrolledControl = 0; selectedControl = -1;
							}
							else if (FormsInput.class.isAssignableFrom(forms_control.getClass()) &&
									(selectedControl == 0 || selectedControl == old_selected_control)) {
								String new_value;
								// A single character or a null value both become "".
								if (((FormsInput)forms_control).value != null && ((FormsInput)forms_control).value.length() > 1)
									new_value = ((FormsInput)forms_control).value.substring(0, ((FormsInput)forms_control).value.length() - 1);
								else
									new_value = "";
								((FormsInput)forms_control).set_value(new_value);
								((FormsInput)forms_control).event_input_changed(new_value);
							}
						}
					}
				}
				// Every key event cancels any pending long-press timer and clears the flag. A
				// press with bit 1 of key_flag set starts a 500 ms timer. If no other key arrives
				// before it fires, the next event's button press is sent as a long press.
				mHandler.removeCallbacks(on_key_recv_runnable);
				key_recv_longpress = false;
				if ((key_flag & 1) != 0)
					mHandler.postDelayed(on_key_recv_runnable, 500);
			}
		});
	}

	public void set_language() {
		for (int i = 0; i < fav_page_list.size(); i++) {
			// set title of pages that have no title (favorites list)
			FormsPage forms_page = get_forms_page(4, 0, i);
			// Pages without a usable title (null, empty or ".") get a localized default heading.
			if (forms_page != null && (forms_page.title == null || forms_page.title.equals("") || forms_page.title.equals(".")))
				fav_page_list.get(i).heading.setText(PhoneAndroidService.instance().localized_texts.get(20));
		}
		((Button)findViewById(R.id.button_diversion)).setText(PhoneAndroidService.instance().localized_texts.get(38));
		((TextView)dir_contacts_header.findViewById(R.id.row_dircontact_name)).setHint(PhoneAndroidService.instance().localized_texts.get(33));
		((Button)findViewById(R.id.button_software_update)).setText(PhoneAndroidService.instance().localized_texts.get(18));
		button_shutdown.setText(PhoneAndroidService.instance().localized_texts.get(35));
	}
    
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
            startService(new Intent(Intent.ACTION_MAIN)
                    .setClass(this, PhoneAndroidService.class));
        }
        
        super.onCreate(icicle);

        config = getResources().getConfiguration();
        // Converts smallestScreenWidthDp to pixels with rounding. Example: 360 dp at density 2.0
        // gives 360 * 2.0 + 0.5 = 720.5, truncated to 720 px.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            smallestScreenWidthPx = (int) (config.smallestScreenWidthDp * 
                    getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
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
        
        // Each tab page is one scroll page wide, the width the scrolling steps by.
        ViewGroup layout_app = (ViewGroup)findViewById(R.id.layout_app);
        for (int i = 0; i < layout_app.getChildCount(); i++)
            layout_app.getChildAt(i).getLayoutParams().width = scroll_page_width;
        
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
        app_to_tab_app[0] = FORMS_TAB_APP_CAMERA;
        app_to_tab_app[1] = FORMS_TAB_APP_HOME;
        app_to_tab_app[2] = FORMS_TAB_APP_PHONE;
        app_to_tab_app[3] = FORMS_TAB_APP_LIST;
        app_to_tab_app[4] = FORMS_TAB_APP_HOME;
        app_to_tab_app[5] = FORMS_TAB_APP_DIR;
        app_to_tab_app[6] = FORMS_TAB_APP_CONFIG;
        
        tab_app_to_app = new int [FORMS_TAB_APP_COUNT];
        tab_app_to_app[FORMS_TAB_APP_CAMERA] = 0;
        tab_app_to_app[FORMS_TAB_APP_CONFIG] = 6;
        tab_app_to_app[FORMS_TAB_APP_LIST] = 3;
        tab_app_to_app[FORMS_TAB_APP_HOME] = 1;
        tab_app_to_app[FORMS_TAB_APP_PHONE] = 2;
        tab_app_to_app[FORMS_TAB_APP_DIR] = 5;
        
        tab_app_resource_id_table = new int [FORMS_TAB_APP_COUNT];
        tab_app_resource_id_table[FORMS_TAB_APP_CAMERA] = R.id.tab_app_camera;
        tab_app_resource_id_table[FORMS_TAB_APP_CONFIG] = R.id.tab_app_config;
        tab_app_resource_id_table[FORMS_TAB_APP_LIST] = R.id.tab_app_list;
        tab_app_resource_id_table[FORMS_TAB_APP_HOME] = R.id.tab_app_home;
        tab_app_resource_id_table[FORMS_TAB_APP_PHONE] = R.id.tab_app_phone;
        tab_app_resource_id_table[FORMS_TAB_APP_DIR] = R.id.tab_app_dir;
        
        tab_app_icons_normal = new int [FORMS_TAB_APP_COUNT];
        tab_app_icons_normal[FORMS_TAB_APP_CAMERA] = R.drawable.ic_app_camera;
        tab_app_icons_normal[FORMS_TAB_APP_CONFIG] = R.drawable.ic_app_config;
        tab_app_icons_normal[FORMS_TAB_APP_LIST] = R.drawable.ic_app_list;
        tab_app_icons_normal[FORMS_TAB_APP_HOME] = R.drawable.ic_app_home;
        tab_app_icons_normal[FORMS_TAB_APP_PHONE] = R.drawable.ic_app_phone;
        tab_app_icons_normal[FORMS_TAB_APP_DIR] = R.drawable.ic_app_dir;
        
        tab_app_icons_active = new int [FORMS_TAB_APP_COUNT];
        tab_app_icons_active[FORMS_TAB_APP_CAMERA] = R.drawable.ic_app_camera_active;
        tab_app_icons_active[FORMS_TAB_APP_CONFIG] = R.drawable.ic_app_config_active;
        tab_app_icons_active[FORMS_TAB_APP_LIST] = R.drawable.ic_app_list_active;
        tab_app_icons_active[FORMS_TAB_APP_HOME] = R.drawable.ic_app_home_active;
        tab_app_icons_active[FORMS_TAB_APP_PHONE] = R.drawable.ic_app_phone_active;
        tab_app_icons_active[FORMS_TAB_APP_DIR] = R.drawable.ic_app_dir_active;
        
        showSoftInputViews = new ArrayList<View>();
        
        // activeApp is still 0 here, so tab 0 is the one drawn with its active icon.
        int tab_app = app_to_tab_app[activeApp];
        for (int i = 0; i < FORMS_TAB_APP_COUNT; i++) {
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
        
        final ImageButton button_phone_backspace = (ImageButton)findViewById(R.id.button_phone_backspace);
        button_phone_backspace.setOnClickListener(phone_backspace_click_listener);
        button_phone_backspace.setOnLongClickListener(phone_backspace_long_click_listener);
        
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

        private int start, count;

        public PhoneDialTextWatcher (EditText view) {
            this.view = view;
        }

        @Override
        public void onTextChanged (CharSequence s, int start, int b, int c) {
            this.start = start;
            this.count = c;
        }

        @Override
        public void beforeTextChanged (CharSequence s, int st, int c, int a) {

        }

        /**
         * Each change sends only the characters it inserted. Typing "1" then "2" sends '1', then
         * '2'.
         */
        @Override
        public void afterTextChanged (Editable s) {

            // While the service is not ready, edits are not forwarded, and they are not sent later
            // either.
            if (PhoneAndroidService.isReady()) {
                String text = ((EditText)view).getText().toString();
                for (int i = start; i < start + count; i++) {
                    PhoneAndroidService.instance().forms_event_keypress(text.charAt(i));
                }
            }
        }        
    }
		
	
	public class RingtoneCursorAdapter extends CursorAdapter {
		
        public int selection;
        
        public String prompt;
        
        public Button parent_view;
        
        public FormsInput forms_input;
        
        public AlertDialog dialog;
        
        public RingtoneCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	
        	// The row is tagged with its adapter so the click listeners can reach selection,
        	// forms_input and dialog.
        	view.findViewById(R.id.row_ringtone).setTag(this);
        	
        	Button button = (Button)view.findViewById(R.id.row_ringtone_button);
        	
        	button.setText(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        	
        	// selection is a cursor position. The matching row gets the checked background.
        	button.setBackgroundResource(cursor.getPosition() == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
        	
        	button.setOnClickListener(ringtone_click_listener);
        	
        	// The cursor position is stored as the tag. The click listeners use it to know which
        	// ringtone row was tapped.
        	button.setTag(cursor.getPosition());
        	
        	ImageButton imagebutton = (ImageButton) view.findViewById(R.id.row_ringtone_test);
        	
        	imagebutton.setOnClickListener(ringtone_test_click_listener);
        	
        	imagebutton.setTag(cursor.getPosition());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowringtone, parent, false);
            return view;
        }
    }
		
	
	public class ConfigSwitchArrayAdapter extends ArrayAdapter<String> {
		
        public int selection;
        
        public String prompt;
        
        public Button parent_view;
        
        public FormsSwitch forms_switch;
        
        public AlertDialog dialog;
        
        public ConfigSwitchArrayAdapter(Context context, List<String> switch_objects) {
            super(context, R.layout.rowconfigswitch, switch_objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowconfigswitch, parent, false);
            if (getItem(position) != null) {
	            TextView text = (TextView) view.findViewById(R.id.row_config_switch_text);
	            text.setText(getItem(position));
            }
            // A null symbols array means the switch rows show no icons.
            if (forms_switch.symbols != null) {
	            ImageView icon = (ImageView) view.findViewById(R.id.row_config_switch_icon);
	            // When symbols is set, it needs an entry for every item position. Each entry is
	            // used as an index into forms_symbol_icons.
	            icon.setImageResource(forms_symbol_icons[forms_switch.symbols[position]]);
	            icon.setVisibility(View.VISIBLE);
            }
            view.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
            return view;
        }
    }
	
	public class PresenceArrayAdapter extends ArrayAdapter<Integer> {
        
        public FormsPresence forms_presence;
        
        public String prompt;
        
        public ImageButton parent_view;

        public AlertDialog dialog;
        
        public PresenceArrayAdapter(Context context, FormsPresence forms_object) {
            // The items are the mask values. Each one is an index into texts and symbols, and the
            // row is shown checked when it equals index.
            super(context, R.layout.rowpresence, forms_object.mask);
            forms_presence = forms_object;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.rowpresencedropdown, parent, false);
            TextView text = (TextView) view.findViewById(R.id.row_presence_text);
            text.setText(forms_presence.texts.get(getItem(position).intValue()));
            ImageView icon = (ImageView) view.findViewById(R.id.row_presence_icon);
            icon.setImageResource(forms_symbol_icons[forms_presence.symbols.get(getItem(position))]);
            view.setBackgroundResource(getItem(position).intValue() == forms_presence.index ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
            return view;
        }
    }
	

	/**
	 * Caches the child views of a directory row so they are not looked up on every bind.
	 */
	static class DirEntryViewHolder {
		protected LinearLayout direntry;
		protected Button button;
		protected TextView name;
		protected TextView number;
		protected ImageButton hookoff;
	}
	
	
	public class DirEntryArrayAdapter extends ArrayAdapter<DirEntryData> {
		
        public DirEntryArrayAdapter(Activity context) {
            super(context, R.layout.rowdirentry, direntry_data_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A new row is inflated only when there is no view to recycle.
            if (convertView == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.rowdirentry, parent, false);
                DirEntryViewHolder new_holder = new DirEntryViewHolder();
                new_holder.direntry = (LinearLayout) view.findViewById(R.id.row_direntry);
                new_holder.button = (Button) view.findViewById(R.id.row_direntry_button);
                new_holder.name = (TextView) view.findViewById(R.id.row_direntry_name);
                new_holder.number = (TextView) view.findViewById(R.id.row_direntry_number);
                new_holder.hookoff = (ImageButton) view.findViewById(R.id.row_direntry_hookoff);
                new_holder.hookoff.setOnClickListener(direntry_hookoff_click_listener);
                view.setTag(new_holder);
                // The tags carry the row's data to the click listeners. They are set again in the
                // recycled branch, so a reused row never points at a previous entry.
                new_holder.button.setTag(direntry_data_list.get(position));
                new_holder.hookoff.setTag(direntry_data_list.get(position));
            }
            else {
                view = convertView;
                ((DirEntryViewHolder) view.getTag()).button.setTag(direntry_data_list.get(position));
                ((DirEntryViewHolder) view.getTag()).hookoff.setTag(direntry_data_list.get(position));
            }
            DirEntryViewHolder holder = (DirEntryViewHolder) view.getTag();
            // entry 0 of the directory page is the search input, entries start at 1
            FormsButton forms_button = (FormsButton) get_forms_control(5, 0, dirDomainPage, position + 1);
            if (forms_button != null) {
                holder.name.setText(forms_button.title);
                holder.name.setHintTextColor(config_text_hint_color);
                // The hint goes only on the first row, and only while it is selectable and the
                // service is ready. Otherwise null is set, which clears a hint left on a recycled
                // row.
                holder.name.setHint(forms_button.options != 2 && position == 0 && PhoneAndroidService.isReady() ? PhoneAndroidService.instance().localized_texts.get(33) : null);
                holder.number.setText(forms_button.subtitle);
                holder.hookoff.setImageResource(R.drawable.ic_direntry_hookoff);
                // Options value 2 marks a row that cannot be tapped. The no-op listener replaces
                // the details listener explicitly, because a recycled row may still carry the
                // details listener from an earlier entry.
                if (forms_button.options == 2) {
                    holder.direntry.setBackgroundResource(android.R.color.transparent);
                    holder.button.setOnClickListener(disabled_on_click_listener);
                    holder.button.setBackgroundResource(android.R.color.transparent);
                }
                else {
                    holder.direntry.setBackgroundResource(R.drawable.direntry_bg);
                    holder.button.setOnClickListener(direntry_details_click_listener);
                    holder.button.setBackgroundResource(R.drawable.bar_button_bg_selector);
                }
                // The call button is hidden for non-selectable rows and for rows with an empty
                // title. title must not be null here.
                holder.hookoff.setVisibility(forms_button.options != 2 && forms_button.title.length() != 0 ? View.VISIBLE : View.GONE);
            }
            return view;
        }
    }
	

	/**
	 * Sends directory search text either to the contacts filter or to the forms search input,
	 * depending on the selected domain.
	 */
	private class DirSearchTextWatcher
	implements TextWatcher {
	
	
		FormsInput forms_input;
		
		boolean added;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (PhoneAndroidService.isReady()) {
				// This stores the live Editable, not a String, so later edits to the field are
				// visible through it.
				PhoneAndroidService.instance().dirSearchText = s;
				((TextView) dir_contacts_header.findViewById(R.id.row_dircontact_name)).setText(s.toString());
				((ImageButton) dir_contacts_header.findViewById(R.id.row_dircontact_hookoff)).setVisibility(s.length() != 0 ? View.VISIBLE : View.GONE);
				DirDomainArrayAdapter selector = (DirDomainArrayAdapter) findViewById(R.id.spinner_dir_domain).getTag();
				// Domain index 4 is served by the device contacts cursor adapter. Every other
				// index sends the text to the search input, which is control 0 of the current
				// directory page.
				if (selector.selection == 4) {
					dir_contacts_adapter.runQueryOnBackgroundThread(s);
					dir_contacts_adapter.getFilter().filter(s.toString());
				}
				else {
					FormsInput forms_input = (FormsInput) get_forms_control(5, 0, dirDomainPage, 0);
					if (forms_input != null) {
						forms_queue_dispatch(new FormsQueueElement(forms_input, null) {
							@Override
							public void run() {
								FormsInput forms_input = (FormsInput) forms_object;
								// This reads the current text of edit_dir_search when the element
								// runs, not the Editable passed to this callback.
								forms_input.event_input_changed(((EditText) findViewById(R.id.edit_dir_search)).getText().toString());
							}
						});
					}
				}
			}
		}
	}
	
	
	public class DirDomainArrayAdapter extends ArrayAdapter<DirDomainData> {
		
        public int selection;
        
        public String prompt;
        
        public ImageButton parent_view;

        public AlertDialog dialog;
        
        public DirDomainArrayAdapter(Context context) {
            super(context, R.layout.rowdirdomain, dir_domain_data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// One view is kept per domain inside its DirDomainData, and convertView is ignored.
        	// dir_domain_icons needs an entry for every domain index.
        	DirDomainData data = dir_domain_data[position];
            if (data.view == null) {
            
            	data.view = getLayoutInflater().inflate(R.layout.rowdirdomain, parent, false);
            	data.label = (TextView) data.view.findViewById(R.id.row_dir_domain_text);
            	data.icon = (ImageView) data.view.findViewById(R.id.row_dir_domain_icon);
            	data.icon.setImageResource(dir_domain_icons[position]);
            }
            data.view.setBackgroundResource(position == selection ? R.drawable.dropdown_checked_bg_selector : R.drawable.dropdown_bg_selector);
        	// Positions 0 to 3 map to forms pages 0 to 3 of application 5. Their label is the page
        	// title, or localized texts 28 to 31 when the page has no title. For example, position
        	// 2 without a title gets text 30. Any later position gets text 11.
        	if (position < 4) {
        		FormsPage forms_page = get_forms_page(5, 0, position);
        		if (forms_page != null && forms_page.title != null) {
            	    update_dir_domain(position, forms_page.title, forms_page.title);
        		}
        		else if (PhoneAndroidService.isReady()) {
        			update_dir_domain(position,
        					position == 3 ? PhoneAndroidService.instance().localized_texts.get(31) : 
   		  			(position == 2 ? PhoneAndroidService.instance().localized_texts.get(30) :
   		  				(position == 1 ? PhoneAndroidService.instance().localized_texts.get(29) : PhoneAndroidService.instance().localized_texts.get(28))),
   		  			position == 3 ? PhoneAndroidService.instance().localized_texts.get(31) :
   		  			(position == 2 ? PhoneAndroidService.instance().localized_texts.get(30) :
   		  				(position == 1 ? PhoneAndroidService.instance().localized_texts.get(29) : PhoneAndroidService.instance().localized_texts.get(28))));
        		}
        	}
        	else {
        		if (PhoneAndroidService.isReady()) {
        			update_dir_domain(position, PhoneAndroidService.instance().localized_texts.get(11), PhoneAndroidService.instance().localized_texts.get(11));
        		}
        	}
            return data.view;
        }
    }
	
	static class ListEntryViewHolder {
		protected Button button;
		protected ImageView direction;
		protected TextView name;
		protected TextView timestamp;
		protected TextView number;
		protected ImageButton photo;
		protected ImageButton hookoff;
	}
	
	public class ListEntryArrayAdapter extends ArrayAdapter<ListEntryData> {
		
        public ListEntryArrayAdapter(Activity context) {
            super(context, R.layout.rowlistentry, listentry_data_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.rowlistentry, parent, false);
                ListEntryViewHolder new_holder = new ListEntryViewHolder();
                new_holder.button = (Button) view.findViewById(R.id.row_listentry_button);
                new_holder.direction = (ImageView) view.findViewById(R.id.row_listentry_direction);
                new_holder.name = (TextView) view.findViewById(R.id.row_listentry_name);
                new_holder.timestamp = (TextView) view.findViewById(R.id.row_listentry_timestamp);
                new_holder.number = (TextView) view.findViewById(R.id.row_listentry_number);
                new_holder.photo = (ImageButton) view.findViewById(R.id.row_listentry_photo);
                new_holder.hookoff = (ImageButton) view.findViewById(R.id.row_listentry_hookoff);
                new_holder.photo.setOnClickListener(listentry_direction_click_listener);
                new_holder.button.setOnClickListener(listentry_details_click_listener);
                new_holder.hookoff.setOnClickListener(listentry_hookoff_click_listener);
                view.setTag(new_holder);
                new_holder.photo.setTag(listentry_data_list.get(position));
                new_holder.button.setTag(listentry_data_list.get(position));
                new_holder.hookoff.setTag(listentry_data_list.get(position));
            }
            else {
                view = convertView;
                ((ListEntryViewHolder) view.getTag()).photo.setTag(listentry_data_list.get(position));
                ((ListEntryViewHolder) view.getTag()).button.setTag(listentry_data_list.get(position));
                ((ListEntryViewHolder) view.getTag()).hookoff.setTag(listentry_data_list.get(position));
            }
            ListEntryViewHolder holder = (ListEntryViewHolder) view.getTag();
            // The call log rows map directly to controls of page listFilter in application 3.
            // Unlike the directory, there is no offset here.
            FormsButton forms_button = (FormsButton) get_forms_control(3, 0, listFilter, position);
            if (forms_button != null) {
                // A visited entry uses the normal icon set, any other the modified set. symbol
                // must index both arrays.
                holder.direction.setImageResource(forms_button.visited ? forms_symbol_icons[forms_button.symbol] : forms_symbol_icons_modified[forms_button.symbol]);
                holder.name.setText(forms_button.title);
                holder.timestamp.setText(forms_button.timestamp);
                holder.number.setText(forms_button.subtitle);
                // The scale type is reset on every bind, because a recycled row may still be
                // FIT_XY from a row that had a picture.
                holder.photo.setScaleType(ImageView.ScaleType.CENTER);
                // the photo button shows the direction symbol when no contact picture is found
                boolean photo_found = setImagePictureByNumber(holder.photo, forms_button.contact_number,
                        forms_button.visited ? forms_symbol_icons[forms_button.symbol] : forms_symbol_icons_modified[forms_button.symbol],
                        picture_by_contact_id_cache, contact_id_by_number_cache);
                if (photo_found) {
                    holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                // The separate direction icon is shown only when a picture was found. Otherwise
                // the photo button already displays the direction symbol.
                holder.direction.setVisibility(photo_found ? View.VISIBLE : View.GONE);
                holder.hookoff.setImageResource(R.drawable.ic_listentry_hookoff);
            }
            return view;
        }
    }
	

	@Override
	protected void onPause() {
		super.onPause();
		
		stopProximitySensorForActivity(this, true);
		
		if(PhoneAndroidService.isReady()) {
			// A key release is sent so no key stays held after the activity leaves the foreground.
			PhoneAndroidService.instance().forms_event_key_release(); 
		}
		
		// playing_ringtone set to -1 means that no test ringtone is playing.
		ringtone_manager.stopPreviousRingtone();
		playing_ringtone = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (PhoneAndroidService.isReady()) {
			if(PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched) {
				// The proximity sensor is started only while off hook and not switched to a
				// headset. onPause and onDestroy stop it again.
				startProximitySensorForActivity(this);
			}
		}
					
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopProximitySensorForActivity(this, true);
		
		if(PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().forms_event_key_release();
		}
	
		ringtone_manager.stopPreviousRingtone();
		playing_ringtone = -1;
		// changeCursor(null) detaches each adapter from its cursor, and CursorAdapter closes the
		// previous cursor.
		for (int i = 0; i < ringtone_adapter_table.size(); i++)
			ringtone_adapter_table.get(i).changeCursor(null);
		dir_contacts_adapter.changeCursor(null);
		
		cancel_popup();
		
		// The static reference is cleared so it does not outlive this activity.
		instance = null;
	}
}
