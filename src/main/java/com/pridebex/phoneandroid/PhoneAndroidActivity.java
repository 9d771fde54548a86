package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
	// instance for static access
	static PhoneAndroidActivity instance;
	private PowerManager powerManager;
	private PowerManager.WakeLock communicationWakeLock;
	private PowerManager.WakeLock brightWakeLock;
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
	public static int[] app_to_tab_app;
	private static int[] tab_app_to_app;
	private static int[] tab_app_icons_active;
	private static int[] tab_app_icons_normal;
	private static int[] tab_app_resource_id_table;
	private int activeApp;
	private boolean smooth_scrolling;
	private boolean ready_to_scroll;
	private boolean app_fav_selected;
	private boolean app_is_scrolling;
	private boolean app_event_after_scroll;
	private boolean intercept_disallowed;
	private boolean initially_layouting;
	private HorizontalScrollView scroll_view_app;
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
	private Runnable outgoingCallIntentRunnable = new Runnable() {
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
	public int config_text_hint_color;
	public int heading_text_color;
	public int dropdown_dialog_title_color;
	public int config_indent;
	public int config_text_margin;
	public int config_align_width;
	public int config_button_width;
	public int config_height;
	public int dropdown_prompt_height;
	public TextAppearanceSpan config_switch_value_font;
	public TextAppearanceSpan fav_subtitle_font;
	public InputFilter config_filters_ip_address[];
	private static final int SMOOTH_SCOLL_DURATION = 200;

	// ringtones
	private RingtoneManager ringtone_manager;
	private List<RingtoneCursorAdapter> ringtone_adapter_table;
	private List<Boolean> ringtone_adapter_used;
	private int playing_ringtone;

	// add and delete directory entry
	private boolean dirDestroyAdd;
	private boolean dirRebuildList;
	private int dirDestroyAddAction;
	CharSequence dircontact_name;
	public List<DirEntryData> direntry_data_list;
	DirEntryArrayAdapter direntry_array_adapter;
	public List<ListEntryData> listentry_data_list;
	ListEntryArrayAdapter listentry_array_adapter;
	public class DirNumberArrayAdapter extends ArrayAdapter<String> {
		View.OnClickListener on_click_listener;
		public DirNumberArrayAdapter(Activity context, List<String> objects, View.OnClickListener on_click_listener) {
			super(context, R.layout.rowdirnumber, objects);
			this.on_click_listener = on_click_listener;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = getLayoutInflater().inflate(R.layout.rowdirnumber, parent, false);
			Button button_dir_number = (Button)rowView.findViewById(R.id.button_dir_number);
			button_dir_number.setText(getItem(position));
			button_dir_number.setOnClickListener(on_click_listener);
			return rowView;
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
	int mLastSystemUiVisibility;
	View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener;
	private View showSoftInputView;
	private List<View> showSoftInputViews;
	private View requestRectangleOnScreenView;
}
