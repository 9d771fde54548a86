/*
 * Runs the phone engine's native library inside an Android Service and connects it to the Android
 * side. The native side is set up in onCreate through setThis, and instance is published right
 * after that. Events go to native code through enqueueEvent with a numeric message code and a
 * positional Object[]. The forms_* methods find objects in the Forms tree by id and hand the work
 * on to them, or they update service state, the status notification, the dialer component and the
 * call log. A poll thread started in forms_create checks Wi-Fi, battery and headset once a second,
 * and most of that work is posted onto mHandler. onDestroy stops polling, shuts the native side
 * down and exits the process.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// PhoneAndroidService is our wrapper around the forms context

public class PhoneAndroidService extends Service {

	/**
	 * Set at the end of onCreate, after setThis, and cleared as the first step of onDestroy.
	 * notifyWrapper and isReady both treat null as "service not usable".
	 */
	private static PhoneAndroidService instance;

	/**
	 * Gives the native side the service, a Context, an optional OpenSLES blob (null when that
	 * library did not load), the main-thread Handler, the runnable that calls dequeueAsync, and
	 * the XML list of ringtones built in onCreate.
	 */
	public static native void setThis(PhoneAndroidService p_this, Context context, byte [] dyn_open_sles, Handler message_handler, Runnable async_signal_runnable, String tunes);
	
	public static native void connectivity(boolean up);
	
	/**
	 * The one channel for every event sent to native code. The layout of params depends on msg;
	 * each call site notes the code it uses.
	 */
	public static native void enqueueEvent(int msg, Object[] params);

	public static native void dequeueAsync();

	/**
	 * Called from the poll thread, and only when pollWifiInfo sees that SSID, supplicant state,
	 * RSSI level or IP address has changed. The raw RSSI is passed, not the level.
	 */
	public static native void wifiInfoChange(String wifi_ssid, String wifi_supplicant_state, int wifi_signal, int wifi_ipaddr);

	/**
	 * dialContact uses this only for numbers that start with "+" after contactNumber has
	 * normalised them.
	 */
	public static native void dialNormalizedNumber(String number);

	/**
	 * onCreate calls this only when android_opensles_loaded is true.
	 */
	public static native byte [] getDynOpenSLES();

	/**
	 * Called from onDestroy after the poll thread has been joined, so pollWifiInfo can no longer
	 * call wifiInfoChange at the same time.
	 */
	public static native void doShutdown();

	//

	private PollThread pollThread;

	/**
	 * Created in onCreate on the thread running the service. Receivers, the poll thread, timers
	 * and native code post through it, so that state changes run on that one thread.
	 */
	private Handler mHandler; // handler that executes in the same thread as the service

	/**
	 * Handed to native code together with mHandler in setThis. Whichever thread runs it calls
	 * dequeueAsync.
	 */
	private Runnable async_signal_runnable = new Runnable() { // sends async signal to container
		@Override
		public void run() {
			dequeueAsync();
		}
	};
	
	/**
	 * Parameter signature used to look up setForeground by reflection in onCreate. The lookup is
	 * done only when the SDK level is below 5.
	 */
	private static final Class<?>[] mSetFgSign = new Class[] {
		boolean.class
	};
	
	/**
	 * Parameter signature used to look up startForeground(int, Notification) by reflection on SDK
	 * level 5 and later.
	 */
	private static final Class<?>[] mStartFgSign = new Class[] {
		int.class, Notification.class
	};

	/**
	 * Parameter signature used to look up stopForeground(boolean) together with startForeground.
	 */
	private static final Class<?>[] mStopFgSign = new Class[] {
		boolean.class
	};
	
	/**
	 * Null unless the SDK level is below 5 and the lookup succeeded. startForegroundCompat and
	 * stopForegroundCompat fall back to it only when the newer methods are null.
	 */
	private Method mSetForeground;

	/**
	 * Null when the lookup fails or the SDK level is below 5. startForegroundCompat then posts the
	 * notification through notifyWrapper instead.
	 */
	private Method mStartForeground;

	private Method mStopForeground;

	/**
	 * Argument arrays reused on every reflective call. Their slots are overwritten just before
	 * each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];

	private Object[] mStartForegroundArgs = new Object[2];

	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Set by onResetNotify. When it is true, forms_event_shutdown also finishes the activity and
	 * stops the service right away.
	 */
	public boolean resetUploadPending;

	IntentFilter packageChangedFilter;

	/**
	 * Registered in onCreate for ACTION_PACKAGE_CHANGED with the "package" data scheme. It
	 * refreshes the notification 100 ms later on mHandler's thread.
	 */
	BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.postDelayed(package_changed_runnable, 100); // execute in main thread
		}
	};

	/**
	 * Refreshes only after forms_create, because update_notif reads the forms counters, the banner
	 * and localized_texts.
	 */
	private Runnable package_changed_runnable = new Runnable() {
		@Override
		public void run() {
			if (forms != null)
				update_notif();
		}
	};

	IntentFilter ringerChangedFilter;

	/**
	 * Stores the new ringer mode, or RINGER_MODE_NORMAL when the extra is missing. updateVibrator
	 * then starts, changes or cancels the ringing vibration to match.
	 */
	BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
			updateVibrator();
		}
	};

	//---------------------------------------------------------------------------
	// JNI methods for interaction with the forms JRE
	//---------------------------------------------------------------------------
	
	public static boolean isReady() {
		// True from the end of onCreate until the start of onDestroy.
		return instance != null;
	}
	
	/**
	 * Throws instead of returning null, so callers must check isReady first when the service may
	 * not exist yet.
	 */
	public static PhoneAndroidService instance() {
		if (!isReady())
			throw new RuntimeException("PhoneAndroidService not created yet");
		return instance;
	}

	/**
	 * Reads the active network. Nothing happens while there is no active network or forms has not
	 * been created, and connectivityUp keeps its value. forms_create replays connectivityUp later
	 * for that reason. States other than CONNECTED and DISCONNECTED, such as CONNECTING, leave the
	 * flag unchanged.
	 */
	public void connectivityChanged() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && forms != null) {
			boolean prevConnectivityUp = connectivityUp;
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				connectivityUp = true;
				connectivity(true);
			}
			else
			if (info.getState() == NetworkInfo.State.DISCONNECTED) {
				connectivityUp = false;
				connectivity(false);
			}
			// The notification is redrawn only when the up/down state actually flips, not on every
			// callback.
			if (connectivityUp != prevConnectivityUp && forms != null)
				update_notif();
			// shut down when connected only via a network type that does not allow autostart
			if (cpu_autostart == 0 && info.getState() == NetworkInfo.State.CONNECTED &&
				info.getType() != ConnectivityManager.TYPE_WIFI && info.getType() != ConnectivityManager.TYPE_WIMAX && info.getType() != ConnectivityManager.TYPE_DUMMY && info.getType() != ConnectivityManager.TYPE_ETHERNET)
				forms_event_shutdown(false);
		}
	}
	
	/**
	 * Indexed by the IC_LEVEL_* constants below, so the order of the entries must match those
	 * values exactly.
	 */
	private static final int [] status_icons = new int [] {
			R.drawable.status_wait_reg, // IC_LEVEL_WAIT_REG
			R.drawable.status_no_reg, // IC_LEVEL_NO_REG
			R.drawable.status_registered, // IC_LEVEL_REGISTERED
			R.drawable.status_upload_pending, // IC_LEVEL_UPLOAD_PENDING
			R.drawable.status_missed_calls, // IC_LEVEL_MISSED_CALLS
			R.drawable.status_missed_msgs, // IC_LEVEL_MISSED_MSGS
			R.drawable.status_missed_calls_msgs, // IC_LEVEL_MISSED_CALLS_MSGS
			R.drawable.status_communication, // IC_LEVEL_COMMUNICATION
			R.drawable.status_no_connectivity, // IC_LEVEL_NO_CONNECTIVITY
	};

	/**
	 * Icon levels 0 to 8 that update_notif uses to pick an entry from status_icons.
	 */
	private static final int IC_LEVEL_WAIT_REG = 0;
	private static final int IC_LEVEL_NO_REG = 1;
	private static final int IC_LEVEL_REGISTERED = 2;
	private static final int IC_LEVEL_UPLOAD_PENDING = 3;
	private static final int IC_LEVEL_MISSED_CALLS = 4;
	private static final int IC_LEVEL_MISSED_MSGS = 5;
	private static final int IC_LEVEL_MISSED_CALLS_MSGS = 6;
	private static final int IC_LEVEL_COMMUNICATION = 7;
	private static final int IC_LEVEL_NO_CONNECTIVITY = 8;

	/**
	 * pollWifiInfo maps Wi-Fi RSSI onto 11 levels, 0 to 10. Each level is RSSI_STEP (3) wide,
	 * starting at RSSI_BASE (-81). For example, -70 gives (−70+81)/3 = 3, and anything at or above
	 * -81+3·10 = -51 is clamped to level 10.
	 */
	private static final int IC_LEVEL_RSSI_COUNT = 11;
	private static final int IC_LEVEL_RSSI_0 = 0;

	/**
	 * Readings below -81 all map to level 0.
	 */
	private static final int RSSI_BASE = -81;
	private static final int RSSI_STEP = 3;	

	/**
	 * Stays null until forms_create. Some methods check for null (trc,
	 * forms_event_headset_plugged, connectivityChanged), but most forms_* callbacks dereference it
	 * directly and so must not run before forms_create.
	 */
	public Forms forms; // the forms container
	private IntentFilter batteryChangedFilter;

	/**
	 * NOTIF_ID is the ongoing status notification used for the foreground state. INCALL_NOTIF_ID
	 * is only cancelled here, in onCreate and onDestroy.
	 */
	private static final int NOTIF_ID = 1; // status notification of the service
	private static final int INCALL_NOTIF_ID = 2;
	private static final int CUSTOM_NOTIF_ID = 3;
	private String notificationTitle; 
	private String notificationText; 
	/**
	 * A single mutable Notification. update_notif, onResetNotify and setCallPresentationActivity
	 * change it in place and post it again under NOTIF_ID.
	 */
	private Notification notif; // global notif object used in forms to update notification action and status bar icon
	private PendingIntent notifContentIntent; 

	private NotificationManager notificationManager;
	
	private AudioManager audioManager;
	
	/**
	 * forms_event_phonelist_import sends at most this many call-log rows per call before it
	 * reports whether more rows remain.
	 */
	private static final int phonelist_import_chunk_size = 100;
	/**
	 * Stays open between import chunks so each chunk continues where the last one stopped. The
	 * column indexes below are cached when the cursor is opened in forms_phonelist_import.
	 */
	Cursor phonelist_cursor;
	int phonelist_date_column;
	int phonelist_type_column;
	int phonelist_number_column;
	int phonelist_duration_column;
	int phonelist_cached_name_column;
	int phonelist_is_new_column;
	int phonelist_is_read_column;
	/**
	 * Registered in onCreate on mHandler, so its onChange runs on the service thread. Unregistered
	 * in onDestroy.
	 */
	private PhonelistContentObserver phonelist_content_observer;
	/**
	 * Set by ANDROID/DOCKING-SWITCHES-HOOK. When true, a change in power state brings the call
	 * presentation activity to the front.
	 */
	public boolean docking_switches_hook;
	
	/**
	 * Starts as normal and is updated only by ringerChangedReceiver. It is not read from
	 * AudioManager at startup.
	 */
	int ringerMode = AudioManager.RINGER_MODE_NORMAL;
	
	/**
	 * The last power state that was handled. newPlugged is written by the poll thread and
	 * prevPlugged only by onPowerConnectedRunnable on mHandler's thread.
	 */
	public boolean powerPlugged;
	private boolean newPlugged, prevPlugged;
	
	public boolean connectivityUp;

	private TelephonyManager telephonyManager;

	private WifiManager wifiManager;

	/**
	 * DialIntentActivity. update_dial_intent_enabled enables or disables it, and onDestroy
	 * disables it.
	 */
	private ComponentName dial_intent_activity_component;
	public boolean dirDialMode, dirDialModeSoftKeyboard, orientation_adaptation, headsetPresent;
	/**
	 * dirDomain and dirDomainInit use local numbering. The forms side uses a different numbering,
	 * and the two are translated in forms_set_forms_property and forms_event_current_dir_domain.
	 * cpu_autostart follows the same 0/1/2 meaning as read_cpu_autostart.
	 */
	public int dirDomain, dirDomainInit, display_on_if_charging, dialer_claim, gsm_use, cpu_autostart;
	public boolean initDirDomain;
	public Editable dirSearchText = new SpannableStringBuilder();
	/**
	 * Filled by parsing the PHONE/DIAL-LOCATION property. A key missing from a later string keeps
	 * its earlier value.
	 */
	public String dial_location, dial_location_country_code, dial_location_area_code, dial_location_national_prefix, dial_location_international_prefix, dial_location_subscriber_numbers;
	public boolean registrationStateUp, dialingGSM, cpu_shutdown;

	/**
	 * Set by forms_event_shutdown. When it is true, onDestroy does not schedule the reset alarm
	 * that would start the service again.
	 */
	private boolean isShutdown;

	public String new_contact_name, new_contact_h323, new_contact_e164, browse_uri;
	
	/**
	 * The activity brought to the front for call presentation, communication, reset notification
	 * and power changes. It is replaced through setCallPresentationActivity.
	 */
	private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;
	public boolean callPresentation, callPresentationExtended, bluetoothHeadsetHangup, handsetMode, communicationUp, speakerphoneMode, speakerphoneSwitched, speakerphoneEnabled,
		headsetMode, headsetSwitched, headsetEnabled, uploadStart, uploadComplete;
	/**
	 * Set by the Bluetooth state and connection callbacks. A connection that is still being set up
	 * already counts as connected.
	 */
	private boolean headsetConnected;
	private BluetoothProfile.ServiceListener bluetoothHeadsetServiceListener, bluetoothA2dpServiceListener;
	private BluetoothHeadset bluetoothHeadsetProxy;
	private BluetoothA2dp bluetoothA2dpProxy;
	public int registrationStateValue;
	public boolean dtmfActive, microphoneMuted, microphoneDisabled;
	/**
	 * Ring volume to restore after a call. It is first read in onCreate and saved again in
	 * onCommunicationStart.
	 */
	public int savedRingVolume;
	public boolean hookstateOffhook, outgoingCallIntentChecked, serviceStartInitialized;
	/**
	 * The last key sent or recorded, kept so forms_event_key_release can send a matching release.
	 */
	public int last_key_code, last_key_flag;
	public FormsObject last_key_obj;

	// forms callbacks

	public void forms_create(int new_id) {
		// Must run only once per service instance, because pollThread.start() would throw
		// IllegalThreadStateException on a second call.
		forms = new Forms(new_id);
		pollThread.start();
		// Replays the current connectivity to native code, because connectivityChanged ignored
		// updates while forms was still null.
		if (connectivityUp)
			connectivity(true);
		// On SDK level 11 and later the current headsetEnabled flag is reported as the plugged
		// state.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11)
			forms_event_headset_plugged(headsetEnabled);
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().set_language();
	    // Call-state listening starts only now, because the listener sends events that native code
	    // handles through forms.
	    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Reads index 13, so at least 14 texts must have been added through
		// forms_add_localized_text before this call.
		notificationText = localized_texts.get(13);
		notif.setLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		notifyWrapper(NOTIF_ID, notif);
	}
	
	/**
	 * Event 10 carries only the id of the root forms object.
	 */
	public void forms_event_packet_processed() {
		Object[] params = new Object[] { forms.obj_id };
		enqueueEvent(10, params); // AEE_PACKET_PROCESSED 
	}

	/**
	 * Sends two config changes in order: the no-connectivity-autostart flag, then CPU/SHUTDOWN.
	 * The flag is "1" only for a shutdown the user asked for while connected over a network the
	 * autostart setting accepts. cpu_autostart 1 accepts any connected network; cpu_autostart 0
	 * accepts only Ethernet, WiMAX, Wi-Fi or dummy. For example, a user shutdown on mobile data
	 * with cpu_autostart 0 sends "0". connectivity_autostart later refuses to start when the
	 * commands file holds this variable set to 1.
	 */
	public void forms_event_shutdown(boolean user_shutdown) {

		// shutdown sequence	
	
		Object[] params = new Object[2];
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();	

		params[0] = "CPU/NO-CONNECTIVITY-AUTOSTART";
		if (user_shutdown && info != null && info.getState() == NetworkInfo.State.CONNECTED &&
			(cpu_autostart == 1 || (cpu_autostart == 0 && (info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX || info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_DUMMY))))
			params[1] = "1";
		else
			params[1] = "0";
		enqueueEvent(22, params); // AEE_CONFIG_CHANGE

		// Set before CPU/SHUTDOWN is queued, so that onDestroy skips the restart alarm even if the
		// native side tears the service down right away.
		isShutdown = true;
		
		params[0] = "CPU/SHUTDOWN";
		params[1] = "";
		enqueueEvent(22, params); // AEE_CONFIG_CHANGE
		
		// Only a shutdown requested while a reset with pending upload is active finishes the
		// activity and stops the service directly.
		if (resetUploadPending) {
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().finish();
			stopSelf();
		}
	}

	/**
	 * Does nothing before forms_create. Afterwards it sends "1" or "0" under DSP/HEADSET-PLUGGED.
	 */
	public void forms_event_headset_plugged(boolean headset_plugged) {
		if (forms != null) {
			Object[] params = new Object[2];
			params[0] = "DSP/HEADSET-PLUGGED";
			params[1] = headset_plugged ? "1" : "0";
			enqueueEvent(22, params); // AEE_CONFIG_CHANGE
		}
	}

	/**
	 * The number is passed as given, without the normalisation that contactNumber applies.
	 */
	public void forms_event_dial_number(String number) {
		Object[] params = new Object[2];
		params[0] = "PHONE/DIAL-NUMBER";
		params[1] = number;
		enqueueEvent(22, params); // AEE_CONFIG_CHANGE
	}

	public void forms_event_diversion_menu() {
		Object[] params = new Object[2];
		params[0] = "PHONE/DIVERSION-MENU";
		params[1] = "";
		enqueueEvent(22, params); // AEE_CONFIG_CHANGE
	}

	public void forms_event_fav_list_menu() {
		Object[] params = new Object[2];
		params[0] = "PHONE/FAV-LIST-MENU";
		params[1] = "";
		enqueueEvent(22, params); // AEE_CONFIG_CHANGE
	}

	/**
	 * Event 17 carries the command's source id and the reply text. forms_module_cmd uses it to
	 * reject unknown commands.
	 */
	public void forms_event_cmd_result(int src_id, String result) {
		Object[] params = new Object[2];
		params[0] = src_id;
		params[1] = result;
		enqueueEvent(17, params); // AEE_FORMS_CMD_RESULT
	}

	/**
	 * Trace messages sent before forms_create are dropped.
	 */
	public void trc(String msg) {
		if (forms != null) {
			Object[] params = new Object[1];
			params[0] = msg;
			enqueueEvent(18, params); // AEE_FORMS_TRC
		}
	}

	/**
	 * Records the key without sending it, so that a later forms_event_key_release can still
	 * release it.
	 */
	public void forms_set_key_input(FormsObject obj, int key_code, int key_flag) {
		last_key_obj = obj;
		last_key_code = key_code;
		last_key_flag = key_flag;
	}
	
	/**
	 * Records the key before sending event 8, so forms_event_key_release can refer back to it.
	 */
	public void forms_event_key_input(FormsObject obj, int key_code, int key_flag) {
		last_key_obj = obj;
		last_key_code = key_code;
		last_key_flag = key_flag;
		Object[] params = new Object[3];
		params[0] = obj.obj_id;
		params[1] = key_code;
		params[2] = key_flag;
		enqueueEvent(8, params); // AEE_FORMS_KEY_INPUT
	}

	/**
	 * Looks only at the low two bits of the flag: 1 is a press and 2 a release. For example, after
	 * a press with flag 1 this sends the same key with flag 2. After a release with flag 2,
	 * nothing is sent.
	 */
	public void forms_event_key_release() {
		// send a release if the last key event was a press
		if ((last_key_flag & 3) == 1) 
			forms_event_key_input(last_key_obj, last_key_code, 2);
	}

	/**
	 * Sends a press (flag 1) and then a release (flag 2) for the key to forms.apps[2]. Afterwards
	 * last_key_flag is 2, so forms_event_key_release will not send another release.
	 */
	public void forms_event_keypress(int key_code) {
		forms_event_key_input(forms.apps[2], key_code, 1);
		forms_event_key_input(forms.apps[2], key_code, 2);
	}

	public void forms_event_new_message() {
		 Object[] params = new Object[1];
		 params[0] = forms.obj_id;
		 enqueueEvent(19, params); // AEE_FORMS_NEW_MESSAGE
	}
	
	/**
	 * Filled in order by forms_add_localized_text. Other code reads fixed indexes such as 12–18,
	 * 25, 36 and 37, so the order in which texts arrive decides their meaning.
	 */
	public List<String> localized_texts;
	
	public void forms_add_localized_text(String localized_text) {
		localized_texts.add(localized_text);
	}

	private int change_localized_texts_index;

	/**
	 * Replaces entries in turn, starting at index 0 and counting up. When the last entry has been
	 * replaced the counter goes back to 0, and, if the activity exists, the notification and the
	 * activity language are refreshed. For a list of 40 texts, the 40th call triggers the refresh.
	 * The list must not be empty.
	 */
	public void forms_change_localized_text(String localized_text) {
		localized_texts.set(change_localized_texts_index, localized_text);
		change_localized_texts_index += 1;
		if (change_localized_texts_index == localized_texts.size()) {
			change_localized_texts_index = 0;
			if (PhoneAndroidActivity.instance() != null) {
				update_notif();
				PhoneAndroidActivity.instance().set_language();
			}
		}
	}
	
	/**
	 * Picks the icon first and then the text, then posts the notification. Needs forms and
	 * localized_texts to be set, because the counters, the banner and text indexes up to 37 are
	 * read.
	 */
	public void update_notif() {
		notif.when = System.currentTimeMillis(); // change when-time so that the new text is applied in the notification

		// ANDing with FLAG_ONGOING_EVENT keeps only the ongoing bit and clears every other flag
		// from an earlier post.
		notif.flags &= Notification.FLAG_ONGOING_EVENT; // reset flags
		notif.defaults = 0; // reset defaults
		notif.audioStreamType = Notification.STREAM_DEFAULT;
		
		// Loss of connectivity always takes priority over the registration state.
		if (!connectivityUp) {
			notif.icon = status_icons[IC_LEVEL_NO_CONNECTIVITY];
		} else
		switch (registrationStateValue) {
		// Covers every registration value other than 0 and 1.
		default:
			if (uploadComplete)
				notif.icon = status_icons[IC_LEVEL_UPLOAD_PENDING];
			else
				notif.icon = status_icons[IC_LEVEL_NO_REG];
			break;
		// Priority while registered: active communication, then missed calls (with messages or
		// without), then missed messages, then a pending upload, then plain registered. Voice
		// messages count as messages.
		case 1: {
			if (communicationUp)
				notif.icon = status_icons[IC_LEVEL_COMMUNICATION];
			else
			if (forms.missed_calls != 0) {
				if (forms.missed_msgs != 0 || forms.voice_msgs != 0)
					notif.icon = status_icons[IC_LEVEL_MISSED_CALLS_MSGS];
				else
					notif.icon = status_icons[IC_LEVEL_MISSED_CALLS];
			} else {
				if (forms.missed_msgs != 0 || forms.voice_msgs != 0)
					notif.icon = status_icons[IC_LEVEL_MISSED_MSGS];
				else {
					if (uploadComplete)
						notif.icon = status_icons[IC_LEVEL_UPLOAD_PENDING];
					else
						notif.icon = status_icons[IC_LEVEL_REGISTERED];
				}
			}
		} break;
		// Not yet registered: the upload-pending icon wins over the wait icon.
		case 0:
			if (uploadComplete)
				notif.icon = status_icons[IC_LEVEL_UPLOAD_PENDING];
			else
				notif.icon = status_icons[IC_LEVEL_WAIT_REG];
			break;	
		}

		// Text priority: index 13 when there is no connectivity, then a non-empty banner unless an
		// upload is complete, and otherwise a base text chosen by registration state with counters
		// appended.
		if (!connectivityUp)
			notificationText = localized_texts.get(13);
		else 
		if (!uploadComplete && forms.banner.length() != 0)
			notificationText = forms.banner; // the forms module banner is shown only if we are not in "Upload pending" or "No connectivity" state
		else {
			switch (registrationStateValue) {
			default:
				notificationText = localized_texts.get(13);
				break;
			case 1:
				if (communicationUp)
					notificationText = localized_texts.get(14);
				else
					notificationText = localized_texts.get(12);
				break;
			}
			// Counters use the singular text index for exactly 1 and the plural otherwise. For
			// example, registered with 2 missed calls and 1 voice message gives text 12 + ", 2 " +
			// text 15 + ", 1 " + text 36.
			if (forms.missed_calls != 0)
				notificationText += ", " + String.valueOf(forms.missed_calls) + " " + localized_texts.get(forms.missed_calls == 1 ? 14 : 15);
			if (forms.missed_msgs != 0)
				notificationText += ", " + String.valueOf(forms.missed_msgs) + " " + localized_texts.get(forms.missed_msgs == 1 ? 16 : 17);
			if (forms.voice_msgs != 0)
				notificationText += ", " + String.valueOf(forms.voice_msgs) + " " + localized_texts.get(forms.voice_msgs == 1 ? 36 : 37);
			if (uploadComplete)
				notificationText += ", 1 " + localized_texts.get(18);  
		}

		// setLatestEventInfo has to be refreshed here, because only notifyWrapper actually shows
		// the new content.
		notif.setLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		notifyWrapper(NOTIF_ID, notif);
	}

	/**
	 * The incoming values are compared with the root forms object before the update is applied.
	 * Only changes to banner, upload progress or the three counters redraw the notification. The
	 * registration state arrives separately, as PHONE/ACTIVE-USER-REGSTATE.
	 */
	public void forms_set_phone_properties(int obj_id, String banner, int banner_style, 
			int upload_progress_percent, String name, String e164, int reg_state, 
			String afe_mode, int headset, boolean clir, boolean mute, boolean locked, boolean dnd, boolean mic_off, boolean div, boolean div_cond,
			boolean reg_down, boolean reg_standby, int missed_msgs, int missed_calls, int active_calls, int queued_calls, int voice_msgs) {
	
		boolean notif_update = false;

		if (!banner.equals(forms.banner) ||
			upload_progress_percent != forms.upload_progress_percent ||
			missed_calls != forms.missed_calls ||
			missed_msgs != forms.missed_msgs ||
			voice_msgs != forms.voice_msgs)
			notif_update = true;

		((Forms)forms.get_id_obj(obj_id)).set_phone_properties(banner, banner_style, 
			upload_progress_percent, name, e164, reg_state, 
			afe_mode, headset, clir, mute, locked, dnd, mic_off, div,
			div_cond, reg_down, reg_standby, missed_msgs, missed_calls, active_calls, queued_calls, voice_msgs);

		if (notif_update) // upload progress and banner are reported often, so the notification is only updated on changes
			update_notif();
	}
	
	public void forms_set_clock_format(int obj_id, boolean am_pm) {
		((Forms)forms.get_id_obj(obj_id)).set_clock_format(am_pm);
	}

	public void forms_set_lamp(int obj_id, int lamp_mode) {
		((Forms)forms.get_id_obj(obj_id)).set_lamp(lamp_mode);
	}
	
	/**
	 * Dispatches on the property name and ignores unknown names. Keys parsed as integers need
	 * numeric values, or the parse throws NumberFormatException.
	 */
	public void forms_set_forms_property(int obj_id, final String name, final String value) {
		if (name.equals("FORMS/ORIENTATION-ADAPTATION")) { 
			orientation_adaptation = !value.equals("0");
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_orientation_adaptation(); // apply orientation adaptation asap
		}
		else
		if (name.equals("FORMS/DISPLAY-ON-IF-CHARGING")) {
			display_on_if_charging = Integer.parseInt(value);
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_display_on_if_charging();
		}
		else
		if (name.equals("FORMS/NEW-CONTACT-NAME")) {
			new_contact_name = value;
		}
		else
		if (name.equals("FORMS/NEW-CONTACT-H323")) {
			new_contact_h323 = value;
		}
		else
		if (name.equals("FORMS/NEW-CONTACT-E164")) {
			new_contact_e164 = value;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_new_contact();
		}
		else
		if (name.equals("FORMS/BROWSE-URI")) {
			browse_uri = value;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_browse_uri();
		}
		else 
		if (name.equals("FORMS/CURRENT-DIR-DOMAIN")) {
			int dir_domain = Integer.valueOf(value);
			// map the forms dir domain to the local dir domain
			dirDomainInit = dir_domain == 4 ? 2 : (dir_domain == 3 ? 1 : (dir_domain == 2 ? 3 : (dir_domain == 1 ? 4 : 0)));
			initDirDomain = true;
		}
		else
		if (name.equals("CPU/SAVE-LOG")) {
			save_log();
		}
		else
		if (name.equals("CPU/AUTOSTART")) {
			cpu_autostart = Integer.valueOf(value);
		}
		else
		if (name.equals("ANDROID/DIALER-CLAIM")) {
			int prev_dialer_claim = dialer_claim;
			dialer_claim = Integer.valueOf(value);

			// The XOR is true only when dialer_claim moves into or out of the value 1. A change
			// from 0 to 2 leaves the component alone, while 0 to 1 updates it.
			if (registrationStateUp && ((prev_dialer_claim == 1) ^ (dialer_claim == 1)) && !dialingGSM)
				update_dial_intent_enabled(); 
		}
		else
		if (name.equals("ANDROID/GSM-USE")) {
			gsm_use = Integer.valueOf(value);
		}
		else
		if (name.equals("ANDROID/DOCKING-SWITCHES-HOOK")) {
			docking_switches_hook = !value.equals("0");
		}
		else
		if (name.equals("CPU/SHUTDOWN")) {
			cpu_shutdown = !value.equals("0");
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_cpu_shutdown();
		}
		else
		if (name.equals("PHONE/DIAL-LOCATION")) {
			// Parses whitespace-separated name/value pairs. The names cc, ac, ntp, itp and pbx are
			// matched without regard to case. Unknown names are skipped together with their value,
			// and a final name with no value is ignored. For example, "cc 49 ac 30 ntp 0 itp 00
			// pbx 1234" fills all five fields.
			dial_location = value;

            // parse dial location string

            int i;

            // Skips leading spaces. Only the space character counts as a separator.
            for (i = 0; i < dial_location.length() && dial_location.charAt(i) == ' '; i += 1);
            while (i < dial_location.length()) {
                int n = i;
                // The do-while takes at least one character, so the token starting at position n
                // is never empty.
                do i += 1; while (i < dial_location.length() && dial_location.charAt(i) != ' ');
                String arg_name = dial_location.substring(n, i);
                for (; i < dial_location.length() && dial_location.charAt(i) == ' '; i += 1);
                // A name at the very end of the string has no value and is dropped.
                if (i < dial_location.length()) {
                    n = i;
                    do i += 1; while (i < dial_location.length() && dial_location.charAt(i) != ' ');
                    String arg_value = dial_location.substring(n, i);

            		if (arg_name.equalsIgnoreCase("cc"))
            			dial_location_country_code = arg_value;
            		else if (arg_name.equalsIgnoreCase("ac"))
            			dial_location_area_code = arg_value;
                    else if (arg_name.equalsIgnoreCase("ntp"))
                    	dial_location_national_prefix = arg_value;
                    else if (arg_name.equalsIgnoreCase("itp"))
                    	dial_location_international_prefix = arg_value;
                    else if (arg_name.equalsIgnoreCase("pbx"))
                    	dial_location_subscriber_numbers = arg_value;

                    // Skips the spaces after the value, so the outer loop starts at the next name
                    // or at the end of the string.
                    for (; i < dial_location.length() && dial_location.charAt(i) == ' '; i += 1);
                }
            }
		}
		else
		if (name.equals("PHONE/ACTIVE-USER-REGSTATE")) {
			// Updates registrationStateUp and the dialer component, then redraws the notification
			// for the new state.
			registrationStateValue = Integer.valueOf(value);
			registrationState(registrationStateValue);
			update_notif();
		}
		else
		if (name.equals("PHONE/DIAL-GSM")) {
			dialGSM(value);
		}
	}

	/**
	 * Stores the local domain and reports the forms numbering. For example, local 3 is sent as
	 * "2", and any value outside 1–4 is sent as "0".
	 */
	public void forms_event_current_dir_domain(int dir_domain) {
		dirDomain = dir_domain;
		Object[] params = new Object[2];
		params[0] = "FORMS/CURRENT-DIR-DOMAIN";
		// map the local dir domain back to the forms dir domain
		params[1] = String.valueOf(dir_domain == 2 ? 4 : (dir_domain == 1 ? 3 : (dir_domain == 3 ? 2 : (dir_domain == 4 ? 1 : 0))));
		enqueueEvent(22, params); // AEE_CONFIG_CHANGE
	}	
	
	/**
	 * Key events are dropped when no activity exists.
	 */
	public void forms_key_recv(int obj_id, int key_set, int key_code, int key_flag) {
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().on_key_recv(key_set, key_code, key_flag);
		}
	}

	/**
	 * Only "xml_dump" is recognised, without regard to case. Every other command gets the reply
	 * "?\r\n".
	 */
	public void forms_module_cmd(int obj_id, int src_id, String arg0, String arg1, String arg2, String arg3) {
		if (arg0.equalsIgnoreCase("xml_dump")) {
			forms.xml_dump(src_id);
			return;
		}

		forms_event_cmd_result(src_id, "?\r\n");
	}

	/**
	 * Like the other forms_* delegations, this looks up obj_id in the forms tree and casts the
	 * result to the expected type. An id of the wrong kind throws ClassCastException.
	 */
	public void forms_create_app(int obj_id, int new_id, int app_type, int position) {
		((Forms)forms.get_id_obj(obj_id)).create_app(new_id, app_type, position);
	}

	public void forms_activate_app(int obj_id, int app_obj_id) {
		((Forms)forms.get_id_obj(obj_id)).activate_app(app_obj_id);
	}
	
	public void forms_show_app(int obj_id, int app_obj_id) {
		((Forms)forms.get_id_obj(obj_id)).show_app(app_obj_id);
	}
	
	public void forms_destroy_app(int obj_id, int destroy_id) {
		((Forms)forms.get_id_obj(obj_id)).destroy_app(destroy_id);
	}

	
	public void forms_create_popup(int obj_id, int new_id, String title) {
		((Forms)forms.get_id_obj(obj_id)).create_popup(new_id, title);
	}

	public void forms_destroy_popup(int obj_id, int destroy_id) {
		((Forms)forms.get_id_obj(obj_id)).destroy_popup(destroy_id);
	}

	public void forms_show_toast(int obj_id, String message) {
		((Forms)forms.get_id_obj(obj_id)).show_toast(message);
	}

	/**
	 * Forwarded only when the activity exists.
	 */
	public void forms_looped_ok(int obj_id) {
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().looped_ok();
	}

	/**
	 * obj_id must refer to a FormsApp. Screens are always created under an app.
	 */
	public void forms_create_screen(int obj_id, int new_id, int options, String title) {
		FormsApp forms_app = (FormsApp)forms.get_id_obj(obj_id);
		forms_app.create_screen(new_id, options, title);
	}

	public void forms_destroy_screen(int obj_id, int destroy_id) {
		FormsApp forms_app = (FormsApp)forms.get_id_obj(obj_id);
		forms_app.destroy_screen(destroy_id);
	}

	/**
	 * Passes on only the slice of data given by offset and length.
	 */
	public void forms_set_background(int obj_id, byte [] data, int offset, int length) {
		FormsApp forms_app = (FormsApp)forms.get_id_obj(obj_id);
		forms_app.set_background(data, offset, length);
	}
	
	/**
	 * Event 16 sends back the caller's obj_id, unlike forms_phonelist_loop, which always sends the
	 * root id.
	 */
	public void forms_loop_forms_request(int obj_id) {
		Object[] params = new Object[1];
		params[0] = obj_id;
		enqueueEvent(16, params); // AEE_FORMS_LOOP_REQUEST 
	}

	/**
	 * obj_id must refer to a FormsScreen. The screen and page calls below follow the same
	 * lookup-and-cast pattern.
	 */
	public void forms_screen_change_options(int obj_id, int options) {
		FormsScreen screen = (FormsScreen)forms.get_id_obj(obj_id);
		screen.change_options(options);
	}

	public void forms_screen_change_title(int obj_id, String title) {
		FormsScreen screen = (FormsScreen)forms.get_id_obj(obj_id);
		screen.change_title(title);
	}

	public void forms_create_page(int obj_id, int new_id, int options, String title) {
		FormsScreen screen = (FormsScreen)forms.get_id_obj(obj_id);
		screen.create_page(new_id, options, title);
	}

	public void forms_activate_page(int obj_id, int page_obj_id) {
		FormsScreen screen = (FormsScreen)forms.get_id_obj(obj_id);
		screen.activate_page(page_obj_id);
	}

	public void forms_destroy_page(int obj_id, int page_obj_id) {
		FormsScreen screen = (FormsScreen)forms.get_id_obj(obj_id);
		screen.destroy_page(page_obj_id);
	}
	
	/**
	 * obj_id must refer to a FormsPage, which owns calls, function keys, buttons, inputs and
	 * switches.
	 */
	public void forms_page_set_readonly(int obj_id, boolean readonly) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.set_readonly(readonly);
	}

	public void forms_page_change_title(int obj_id, String title) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.change_title(title);		
	}
	
	public void forms_create_call(int obj_id, int new_id, int options) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.create_call(new_id, options);
	}

	public void forms_create_fkey(int obj_id, int new_id, int options, int call_id) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.create_fkey(new_id, options, call_id);
	}

	public void forms_create_button(int obj_id, int new_id, int options, String title) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.create_button(new_id, options, title);
	}

	public void forms_create_input(int obj_id, int new_id, int options, String title, String value) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.create_input(new_id, options, title, value);		
	}
	
	public void forms_create_switch(int obj_id, int new_id, int options, String title, int idx) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.create_switch(new_id, options, title, idx);		
	}

	/**
	 * Values are appended in call order to the switch named by obj_id.
	 */
	public void forms_switch_add_value(int obj_id, String value) {
		FormsSwitch sw = (FormsSwitch)forms.get_id_obj(obj_id);
		sw.add_value(value);		
	}

	public void forms_destroy_control(int obj_id, int destroy_id) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.destroy_control(destroy_id);
	}

	public void forms_destroy_controls(int obj_id) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.destroy_controls();
	}

	public void forms_page_show_message_text(int obj_id, String message_text) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.show_message_text(message_text);
	}
	
	public void forms_activate_control(int obj_id, int activate_id) {
		FormsPage page = (FormsPage)forms.get_id_obj(obj_id);
		page.activate_control(activate_id);
	}

	/**
	 * All call fields are passed to FormsCall.update unchanged and in the same order.
	 */
	public void forms_call_update(int obj_id, 
			int icon, int call_state, int call_mode, 
			int actionX, int actionY, int actionZ, int actionF,
			int info,
			int call_id, int start_time, int stop_time, 
			int A_icon, int A_info, String A_name, String A_uri, String A_h323, String A_e164, 
			int B_icon, int B_info, String B_name, String B_uri, String B_h323, String B_e164,
			int X_icon, int X_info, String X_name, String X_uri, String X_h323, String X_e164, 
			String X_display, String X_uri_display, String X_h323_display, String X_e164_display,
			int T_icon, int T_info, String T_name, String T_uri, String T_h323, String T_e164, 
			int active_calls, String message_center_uri) {
		FormsCall call = (FormsCall)forms.get_id_obj(obj_id);
		call.update(
			icon, call_state, call_mode, 
			actionX, actionY, actionZ, actionF, 
			info, 
			call_id, start_time, stop_time, 
			A_icon, A_info, A_name, A_uri, A_h323, A_e164, 
			B_icon, B_info, B_name, B_uri, B_h323, B_e164, 
			X_icon, X_info, X_name, X_uri, X_h323, X_e164, 
			X_display, X_uri_display, X_h323_display, X_e164_display,
			T_icon, T_info, T_name, T_uri, T_h323, T_e164, 
			active_calls, message_center_uri);
	}
	
	/**
	 * Passes all five call slots and the profile data to FormsFKey.update unchanged.
	 */
	public void forms_fkey_update(int obj_id, 
			int label_icon, int label_lamp_mode, String label_text, String label_text_select, String label_trans, 
			int user_icon, boolean user_flash_mute, String user_name, String user_uri, 
			int user_blf_view, String user_blf_text, 
			String call_0_name, String call_0_src, String call_0_dst,
			String call_1_name, String call_1_src, String call_1_dst,
			String call_2_name, String call_2_src, String call_2_dst,
			String call_3_name, String call_3_src, String call_3_dst,
			String call_4_name, String call_4_src, String call_4_dst,
			int call_profile, String call_profile_title, int call_profile_blf_view) {
		FormsFKey fkey = (FormsFKey)forms.get_id_obj(obj_id);
		fkey.update(
			label_icon, label_lamp_mode, label_text, label_text_select, label_trans,
			user_icon, user_flash_mute, user_name, user_uri, user_blf_view, user_blf_text,
			call_0_name, call_0_src, call_0_dst,
			call_1_name, call_1_src, call_1_dst,
			call_2_name, call_2_src, call_2_dst,
			call_3_name, call_3_src, call_3_dst,
			call_4_name, call_4_src, call_4_dst,
			call_profile, call_profile_title, call_profile_blf_view);
	}

	public void forms_button_set_title(int obj_id, String title) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_title(title);
	}

	public void forms_button_set_subtitle(int obj_id, String subtitle) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_subtitle(subtitle);
	}

	public void forms_button_set_symbol(int obj_id, int symbol, int color) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_symbol(symbol, color);
	}
	
	public void forms_button_set_timestamp(int obj_id, String timestamp) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_timestamp(timestamp);
	}

	public void forms_button_set_visited(int obj_id, boolean visited) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_visited(visited);
	}

	public void forms_button_set_highlight(int obj_id, boolean highlight) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_highlight(highlight);
	}

	public void forms_button_set_contact_number(int obj_id, String contact_number) {
		FormsButton button = (FormsButton)forms.get_id_obj(obj_id);
		button.set_contact_number(contact_number);
	}

	public void forms_input_set_title(int obj_id, String title) {
		FormsInput input = (FormsInput)forms.get_id_obj(obj_id);
		input.set_title(title);		
	}

	public void forms_input_set_value(int obj_id, String value) {
		FormsInput input = (FormsInput)forms.get_id_obj(obj_id);
		input.set_value(value);		
	}
		
	public void forms_switch_set_title(int obj_id, String title) {
		FormsSwitch sw = (FormsSwitch)forms.get_id_obj(obj_id);
		sw.set_title(title);		
	}

	public void forms_switch_set_value(int obj_id, int value) {
		FormsSwitch sw = (FormsSwitch)forms.get_id_obj(obj_id);
		sw.set_value(value);		
	}

	public void forms_switch_change_text(int obj_id, String text) {
		FormsSwitch sw = (FormsSwitch)forms.get_id_obj(obj_id);
		sw.change_text(text);		
	}
	
	public void forms_switch_set_symbol(int obj_id, int symbol) {
		FormsSwitch sw = (FormsSwitch)forms.get_id_obj(obj_id);
		sw.set_symbol(symbol);		
	}

	/**
	 * Presence controls are created on a screen, not on a page.
	 */
	public void forms_create_presence_control(int obj_id, int new_id, int idx) {
		FormsScreen screen = (FormsScreen)forms.get_id_obj(obj_id);
		screen.create_presence_control(new_id, idx);		
	}

	public void forms_presence_change_value(int obj_id, int idx, int symbol, String text) {
		FormsPresence presence = (FormsPresence)forms.get_id_obj(obj_id);
		presence.change_value(idx, symbol, text);
	}

	public void forms_presence_set_mask(int obj_id, int mask) {
		FormsPresence presence = (FormsPresence)forms.get_id_obj(obj_id);
		presence.set_mask(mask);
	}

	public void forms_presence_set_value(int obj_id, int idx, String note) {
		FormsPresence presence = (FormsPresence)forms.get_id_obj(obj_id);
		presence.set_value(idx, note);
	}
	
	//---------------------------------------------------------------------------
	// PollThread
	//---------------------------------------------------------------------------

	private class PollThread extends Thread {

		/**
		 * Every second it reads Wi-Fi state on this thread, and it posts the battery and headset
		 * checks to mHandler. The loop ends when onDestroy sets stopPolling; onDestroy then joins,
		 * which can take up to one sleep period.
		 */
		@Override
		public void run() {
			while (!stopPolling) {
				try {
					// Sleeps before the first poll, so the first sample comes about one second
					// after forms_create.
					sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt ends the thread by throwing, and the exception reaches the
					// default uncaught-exception handler installed by the constructor.
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
				pollWifiInfo();
				pollBattery();
				pollHeadset();
			}
		}
	}
	
	private boolean stopPolling;

	//---------------------------------------------------------------------------
	// pollWifiInfo
	//---------------------------------------------------------------------------
	
	private String wifiSSID = "";
	/**
	 * These start values make the first poll report as soon as any real value differs from them.
	 */
	private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
	private int wifiRssiLevel = IC_LEVEL_RSSI_0;
	private int wifiIpAddress = 0;

	/**
	 * Turns RSSI into a level with hysteresis and calls native code only when something it reports
	 * has changed.
	 */
	private void pollWifiInfo() {
		WifiInfo wifi_info = wifiManager.getConnectionInfo();
		int rssi = wifi_info.getRssi();

		int rssi_level;
				
		// For example, -70 becomes level (−70+81)/3 = 3, -90 becomes 0, and -40 is clamped to 10.
		if (rssi < RSSI_BASE)
			rssi_level = IC_LEVEL_RSSI_0;
		else
		if (rssi >= RSSI_BASE + RSSI_STEP * (IC_LEVEL_RSSI_COUNT - 1))
			rssi_level = IC_LEVEL_RSSI_COUNT - 1;
		else
			rssi_level = IC_LEVEL_RSSI_0 + (rssi - RSSI_BASE) / RSSI_STEP;

		// only when the rssi value is in the range of the previous rssi value...
		
		int delta = RSSI_STEP;
		// The middle of the previous level's band is base + step·level + 1 (3/2 is 1 in integer
		// arithmetic), and readings within ±3 of it keep the old level. With previous level 3 the
		// middle is -71 and the window is [-74, -68). So -74, which alone would give level 2,
		// stays at 3, while -68 becomes level 4.
		int prev_rssi_level_mid = RSSI_BASE + (RSSI_STEP * wifiRssiLevel) + RSSI_STEP / 2;
		if (rssi >= prev_rssi_level_mid - delta && rssi < prev_rssi_level_mid + delta)
			rssi_level = wifiRssiLevel; // then we ensure that it stays in the previous range.
		
		String wifi_ssid = wifi_info.getSSID(); // SSID maybe surrounded by quotes
		// A missing SSID is treated as "", so it matches the initial wifiSSID and does not cause a
		// report.
		if (wifi_ssid == null)
			wifi_ssid = "";
		
		if (!wifi_ssid.equals(wifiSSID) ||
			wifi_info.getSupplicantState() != wifiSupplicantState ||
			rssi_level != wifiRssiLevel ||
			wifi_info.getIpAddress() != wifiIpAddress)
		{
			wifiSSID = wifi_ssid; 
			wifiSupplicantState = wifi_info.getSupplicantState();
			wifiRssiLevel = rssi_level;
			wifiIpAddress = wifi_info.getIpAddress();
			
			String wifi_supplicant_state = wifiSupplicantState.toString();

			// The raw RSSI is passed here, not the level. The level only decides whether a report
			// is sent.
			wifiInfoChange(wifiSSID, wifi_supplicant_state, rssi, wifiIpAddress);
		}
	}
	
	//---------------------------------------------------------------------------
	// dialing gsm using intent
	//---------------------------------------------------------------------------

	public void update_dial_intent_enabled() {
		// DialIntentActivity is enabled only while registered, while dialer_claim is not 1 and
		// while no GSM dial is in progress. DONT_KILL_APP keeps the process running across the
		// change.
		getPackageManager().setComponentEnabledSetting(dial_intent_activity_component,
				registrationStateUp && dialer_claim != 1 && !dialingGSM ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * State 1 means registered; every other value, including unknown ones, means not registered.
	 * The activity is told every time, but the dialer component is updated only when the state
	 * flips.
	 */
	public void registrationState(int state) {
		boolean prev_regup = registrationStateUp;
		
		switch (state) {
		default:
		case 0:
			registrationStateUp = false;
			break;
		case 1:	
			registrationStateUp = true; 
			break;
		}

		if ((registrationStateUp ^ prev_regup) && dialer_claim != 1 && !dialingGSM)
			update_dial_intent_enabled();

		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().registrationState();
	}

	//---------------------------------------------------------------------------
	// utilities
	//---------------------------------------------------------------------------

	private void updateVibrator() {
		// Vibrates only during call presentation. Silent mode, and any time outside call
		// presentation, cancels vibration.
		Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
		
		if (callPresentation && ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			// The pattern alternates off and on times in milliseconds, starting with off. A repeat
			// index of 2 loops 500 off and 500 on after the first on pulse.
			vibrator.vibrate(new long [] {
					0L,
					500,
					500,
					500
				}, 2);
		}
		else
		if (callPresentation && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			// In normal ringer mode the loop is 3000 ms off and 1000 ms on after an immediate
			// first 1000 ms pulse.
			vibrator.vibrate(new long [] {
					0L,
					1000,
					3000,
					1000,
				}, 2);
		}
		else
			vibrator.cancel();
	}
	
	/**
	 * Builds a new content intent for the chosen activity but does not post the notification
	 * again. The change becomes visible at the next notifyWrapper.
	 */
	public void setCallPresentationActivity(Class<? extends Activity> new_activity) {		
		callPresentationActivity = new_activity;
		Intent intent = new Intent(this, callPresentationActivity);
		notifContentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notif.setLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
	}
	
	/**
	 * clearPhoneModes may post the end runnable if a presentation was already running.
	 * removeCallbacks comes last so that runnable is cancelled and callPresentationExtended stays
	 * true for the new presentation.
	 */
	public void onCallPresentationStart() {
		clearPhoneModes();
		callPresentation = true;
		callPresentationExtended = true;

		updateVibrator();
		
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationStart();
		mHandler.removeCallbacks(call_presentation_end_runnable);
	}
	
	/**
	 * callPresentationExtended stays true for one more second. During that time a Bluetooth audio
	 * drop is recorded as a deferred hangup instead of being delivered at once.
	 */
	public void onCallPresentationEnd() {
		callPresentation = false;

		updateVibrator();

		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationEnd();
		mHandler.postDelayed(call_presentation_end_runnable, 1000);
	}

	public void onCommunicationStart() {
		communicationUp = true;
		// Lowers the ring volume to a quarter of the maximum. For example, with maximum 7 the low
		// value is 1: a volume of 5 drops to 1, while 1 or 0 is left as it is.
		savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int low_ring_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 4;
		if (savedRingVolume > low_ring_volume) // only if not already low and not muted (i.e. silent mode)
			audioManager.setStreamVolume(AudioManager.STREAM_RING, low_ring_volume, 0); // during communication we ramp down the ring volume

		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCommunicationStart();
		update_notif();
	}
	
	public void onCommunicationEnd() {
		communicationUp = false;
		int ring_volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int low_ring_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 4;
		// Restores the saved volume only if the ring volume still equals the low value. If the
		// user changed it during the call, for example to 3, it is left alone.
		if (ring_volume == low_ring_volume) // no need to reset the ring volume if it has changed in the meantime
			audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);

		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCommunicationEnd();
		
		update_notif();
	}
	
	
	/**
	 * Handset, speakerphone and headset modes exclude each other, because each start calls
	 * clearPhoneModes first.
	 */
	public void onHandsetStart() {
		clearPhoneModes();
		handsetMode = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHandsetStart();
	}

	public void onHandsetEnd() {
		handsetMode = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHandsetEnd();
	}

	public void onSpeakerphoneStart() {
		clearPhoneModes();
		speakerphoneMode = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onSpeakerphoneStart();
	}

	public void onSpeakerphoneEnd() {
		speakerphoneMode = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onSpeakerphoneEnd();
	}
	
	public void onHeadsetStart() {
		clearPhoneModes();
		headsetMode = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetStart();
	}

	public void onHeadsetEnd() {
		headsetMode = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetEnd();
	}

	/**
	 * Ending call presentation here does not clear callPresentationExtended. The posted runnable
	 * does that one second later.
	 */
	private void clearPhoneModes() {
		if (callPresentation) {
			callPresentation = false;
			mHandler.postDelayed(call_presentation_end_runnable, 1000); // ends the extended call presentation after a delay
		}
		
		handsetMode = false;
		speakerphoneMode = false;
		headsetMode = false;
		
		updateVibrator();
	}

	public void onUploadStart() {
		uploadStart = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}

	/**
	 * Clears uploadStart in every case. The notification is redrawn only for a completed upload
	 * and only once forms exists.
	 */
	public void onUploadComplete(boolean upload_complete) {
		uploadStart = false;
		uploadComplete = upload_complete;
		if (upload_complete)
			if (forms != null)
				update_notif();
		
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}

	/**
	 * Both this method and onDestroy are synchronized on the service. A notify therefore either
	 * finishes before onDestroy clears instance, or sees null and is skipped.
	 */
	private synchronized void notifyWrapper(int notif_id, Notification notif) {
		if (instance != null) // when called from onDestroy() it may be too late to call the function
			notificationManager.notify(notif_id, notif);
	}

	/**
	 * With a request, it brings the activity forward and posts the notification with DEFAULT_ALL
	 * and the no-registration icon. The service keeps running until forms_event_shutdown stops it.
	 * Without a request, the service stops at once.
	 */
	public void onResetNotify(boolean resetUploadPendingRequest) {
		resetUploadPending = resetUploadPendingRequest;
		
		if (resetUploadPendingRequest) {

			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onResetNotify();

			notif.when = System.currentTimeMillis(); // change when-time so that the new text is applied in the notification
			
			notif.flags &= Notification.FLAG_ONGOING_EVENT; // reset flags
			notif.defaults = Notification.DEFAULT_ALL;
			notif.audioStreamType = Notification.STREAM_DEFAULT;
			// The icon is set directly here instead of through update_notif, so connectivity and
			// counters do not affect it.
			notif.icon = status_icons[IC_LEVEL_NO_REG]; 
			notif.number = 0;
			notificationText = forms != null ? localized_texts.get(13) : ""; // without forms there is no translation table
			notif.setLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
			notifyWrapper(NOTIF_ID, notif);
		}
		else {
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onResetNotify();
			stopSelf();
		}
	}
	
	public void onResetCompleted() {
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onResetCompleted();
	}
	
	//---------------------------------------------------------------------------
	// pollBattery
	//---------------------------------------------------------------------------
	
	private static final String BatteryManager_EXTRA_PLUGGED = "plugged"; // 0 for unplugged, 1 for ac power and 2 for usb power

	/**
	 * The check against powerPlugged makes repeated calls harmless. Only a real transition brings
	 * the activity forward and informs it.
	 */
	public void onPowerConnected() { // only executes if status changes	
		if (!powerPlugged) {
			powerPlugged = true;
			if (docking_switches_hook || display_on_if_charging != 0)
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onPowerConnected();
		}
	}

	private void pollBattery() {
		// registerReceiver with a null receiver returns the last sticky battery intent without
		// registering anything.
		Intent intent = registerReceiver(null, batteryChangedFilter);
		int plugged = intent.getIntExtra(BatteryManager_EXTRA_PLUGGED, -1);		
		boolean new_plugged = plugged != 0;
		
		// Runs on the poll thread and posts only when the reading differs from the last one seen,
		// so unchanged seconds post nothing.
		if (new_plugged ^ newPlugged) {
			newPlugged = new_plugged;
			mHandler.post(onPowerConnectedRunnable); // execute in mHandler thread		
		}
	}

	private Runnable onPowerConnectedRunnable = new Runnable() {
		public void run() {
			// Flips prevPlugged on each change it sees. Only the change to plugged calls
			// onPowerConnected, and the change to unplugged is only traced; powerPlugged is
			// cleared only by onPowerDisconnected.
			if (newPlugged ^ prevPlugged) {
				prevPlugged = !prevPlugged;
				trc("onPowerConnected " + String.valueOf(powerPlugged) + " " + String.valueOf(prevPlugged));
				if (prevPlugged)
					onPowerConnected();
			}
		}
	};
	
	/**
	 * The trace is sent before the check, so every call is logged even when the state does not
	 * change.
	 */
	public void onPowerDisconnected() { // only executes if status changes
		trc("onPowerDisconnected " + String.valueOf(powerPlugged));
		if (powerPlugged) {
			powerPlugged = false;
			if (docking_switches_hook || display_on_if_charging != 0)
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onPowerDisconnected();
		}
	}
	
	public void onHeadsetChange() {
		// Before SDK level 11 the headset counts as present when the headset is connected or A2DP
		// audio is on. From level 11 on, the next statement replaces this with the
		// connected-device lists of the two profile proxies, and a missing proxy counts as no
		// devices.
		headsetPresent = headsetConnected || audioManager.isBluetoothA2dpOn();
		
		if (Integer.parseInt(Build.VERSION.SDK) >= 11)
			headsetPresent = !((bluetoothHeadsetProxy == null || bluetoothHeadsetProxy.getConnectedDevices().isEmpty()) &&
					(bluetoothA2dpProxy == null || bluetoothA2dpProxy.getConnectedDevices().isEmpty()));
		
		// Acts only on a change. With an activity present, the activity handles it. Without one,
		// on SDK level 11 and later, a removed headset disables headset use and is reported to
		// native code.
		if (headsetPresent ^ prevHeadset) {
			prevHeadset = headsetPresent;

			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onHeadsetChange();
			else
			if (Integer.parseInt(Build.VERSION.SDK) >= 11)
				if (!headsetPresent) {
					headsetEnabled = false;
					forms_event_headset_plugged(false);
				}
		}
	}

	private boolean prevHeadset = false;

	/**
	 * Runs every second from the poll thread, so headset presence is re-evaluated once a second on
	 * mHandler's thread even when there is no Bluetooth callback.
	 */
	private void pollHeadset() {
		mHandler.post(onHeadsetChangeRunnable); // execute in mHandler thread
	}

	private Runnable onHeadsetChangeRunnable = new Runnable() {
		public void run() {
			onHeadsetChange();
		}
	};
		
	public void onBluetoothStateChange(int state) {
		// Connecting and connected both count as present, so headsetPresent can turn true before
		// the link is complete.
		headsetConnected = state == BluetoothHeadset.STATE_CONNECTING || state == BluetoothHeadset.STATE_CONNECTED;
		onHeadsetChange();
	}
	
	public void onBluetoothConnectionChange(Parcelable device, int state, int prevState) {
		headsetConnected = state == BluetoothHeadset.STATE_CONNECTING || state == BluetoothHeadset.STATE_CONNECTED;
		onHeadsetChange();
	}

	public void onBluetoothAudioChange(Parcelable device, int state, int prevState) {
		bluetoothHeadsetHangup = false;
		
		// Reacts only to audio going from connected to disconnected. While ringing it is treated
		// as pick-up. Within a second after presentation ends it is stored as a deferred hangup,
		// and at any other time it is delivered as a hangup at once.
		if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && prevState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
			if (PhoneAndroidActivity.instance() != null) {
				if (callPresentation)
					PhoneAndroidActivity.instance().onHeadsetPickup(); // when ringing and bluetooth headset sends hangup command
				else
				if (callPresentationExtended)
					bluetoothHeadsetHangup = true; // when hangup occurs immediately after a call is accepted via Bluetooth headset
				else
					PhoneAndroidActivity.instance().onHeadsetHangup(); // when bluetooth headset sends hangup command
			}
	}

	public void onBluetoothPlayingChange(Parcelable device, int state, int prevState) {
		if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && prevState == BluetoothHeadset.STATE_AUDIO_CONNECTING)
			if (PhoneAndroidActivity.instance() != null) {
			}
	}

	/**
	 * Only the event code is forwarded. The integer value and the parcelable argument are dropped.
	 */
	public void onBluetoothVendorEvent(Parcelable device, String vendor_event_code, int vendor_event_integer_value, Parcelable vendor_event_parcelable_arg) {
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetVendorEvent(vendor_event_code);
	}

	/**
	 * Ends the extended presentation window and delivers a hangup that onBluetoothAudioChange
	 * deferred during it.
	 */
	private Runnable call_presentation_end_runnable = new Runnable() {
		public void run() {
			callPresentationExtended = false;
			if (bluetoothHeadsetHangup) {
				bluetoothHeadsetHangup = false;
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().onHeadsetHangup();
			}
		}
	};

	public void scheduleResetAlarm() {
		// onDestroy schedules this broadcast unless a shutdown was requested. The alarm wakes the
		// device one second after the current elapsed realtime.
		Intent myIntent = new Intent("com.pridebex.phoneandroid.RESET_ALARM");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, myIntent, 0);
		final long RESET_DELAY = 1 * 1000; // msec
		long timeout = SystemClock.elapsedRealtime() + RESET_DELAY; 
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout, pendingIntent);
	}

	//---------------------------------------------------------------------------
	// telephony and dialer functions
	//---------------------------------------------------------------------------

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	Object[] params = new Object[2];
        	params[0] = "PHONE/EXTERNAL-CALL";
        	// Encodes the state as R (ringing), O (off-hook) or I (idle), followed by the number
        	// or "". For example, ringing from 123 sends "R123".
        	params[1] = (state == TelephonyManager.CALL_STATE_RINGING ? "R" : state == TelephonyManager.CALL_STATE_OFFHOOK ? "O" : "I") + (incomingNumber != null ? incomingNumber : "");
			enqueueEvent(22, params); // AEE_CONFIG_CHANGE

			// Any non-idle state means the GSM call has started. The timeout is cancelled and the
			// dialing flag cleared, so the dialer component can be enabled again.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				// a gsm call is in progress, so the dialing mutex can be reset
				mHandler.removeCallbacks(dialing_gsm_runnable);
				if (dialingGSM) {
					dialingGSM = false;
					if (registrationStateUp && dialer_claim != 1)
						update_dial_intent_enabled();
				}
			}
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().doCallStateChanged(state, incomingNumber);
        }
    };

	/**
	 * Runs 10 s after dialGSM if no call-state change cleared the flag first, so the dialer
	 * component is not left disabled.
	 */
	private Runnable dialing_gsm_runnable = new Runnable() {
		public void run() {
			if (dialingGSM) {
				dialingGSM = false;
				if (registrationStateUp && dialer_claim != 1)
					update_dial_intent_enabled();
			}
		}
	};

	public void dialGSM(String number_string) {
		// Ignored when there is no activity, when the number is empty, or while a GSM dial is
		// already running.
		if (PhoneAndroidActivity.instance() != null && !number_string.equals("") && !dialingGSM) {
			dialingGSM = true;
			// dialingGSM is already true at this point, so update_dial_intent_enabled disables
			// DialIntentActivity before the ACTION_CALL intent is sent.
			if (registrationStateUp && dialer_claim != 1)
				update_dial_intent_enabled();
			Uri number = Uri.parse("tel:" + number_string);
			Intent dial = new Intent(Intent.ACTION_CALL, number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dial);
			mHandler.postDelayed(dialing_gsm_runnable, 10000); // release the dialing mutex if no call state change follows
		}
	}

	public String contactNumber(String phoneNumber) {
		// Removes separators, then rewrites to "+" form when a country code and both prefixes are
		// known. With cc 49, ntp 0 and itp 00: "00 49 30 1234" becomes "+49301234", and "030 1234"
		// becomes "+49301234". An empty international prefix skips that check. An empty national
		// prefix matches every number, so the country code is put in front of all of them.
		String number = PhoneNumberUtils.stripSeparators(phoneNumber);
		if (!number.startsWith("+") && dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null) {
			if (dial_location_international_prefix.length() != 0 && number.startsWith(dial_location_international_prefix))
				number = "+" + number.substring(dial_location_international_prefix.length());
			else
			if (number.startsWith(dial_location_national_prefix))
				number = "+" + dial_location_country_code + number.substring(dial_location_national_prefix.length());
		}
		return number;
	}

	/**
	 * Sends emergency numbers, and in NANP locales any three-digit number whose last two digits
	 * are "11", straight to GSM without normalising.
	 */
	public void dialContact(String phoneNumber) {
		// emergency numbers and N11 service numbers in NANP locales are always dialed via GSM
		if (PhoneNumberUtils.isEmergencyNumber(phoneNumber) ||
			(phoneNumber.length() == 3 && PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP && phoneNumber.charAt(1) == '1' && phoneNumber.charAt(2) == '1')) {
			dialGSM(phoneNumber);
			return;
		}

		String number = contactNumber(phoneNumber);
		boolean call_is_internal = false;
		// Numbers of three digits or fewer are treated as internal extensions.
		if (number.length() <= 3)
			call_is_internal = true;
		else
		if (dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null && dial_location_subscriber_numbers != null && dial_location_subscriber_numbers.length() != 0) {
			String [] msns = dial_location_subscriber_numbers.split("\\,");
			for (String msn : msns) {
				// Subscriber numbers are comma-separated. An entry starting with "+" is compared
				// as given; any other entry is prefixed with "+", the country code and the area
				// code. For example, cc 49, ac 30 and entry 1234 match numbers that start with
				// "+49301234".
				if (msn.startsWith("+") ? number.startsWith(msn) : number.startsWith("+" + dial_location_country_code + (dial_location_area_code != null ? dial_location_area_code : "") + msn)) {
					call_is_internal = true;
					break;
				}
			}
		}

		// gsm_use 3 always uses GSM. gsm_use 0 always uses the own path. gsm_use 2 uses the own
		// path only for internal calls while registered. Any other value uses the own path while
		// registered. The GSM branch dials the original string, not the normalised one.
		if (gsm_use != 3 && (gsm_use != 2 || call_is_internal) && (gsm_use == 0 || registrationStateUp)) {
			if (number.startsWith("+"))
				dialNormalizedNumber(number);
			else
				PhoneAndroidActivity.instance().dialNumber(number);
		}
		else
			dialGSM(phoneNumber);
	}

	public void dialNumber(String number) {
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().dialNumber(number);
	}

	public void forms_event_phonelist_import(Cursor c, boolean more) {
		// The loop moves the cursor forward after each row and stops after 100 rows or at the end
		// of the cursor. 'more' then tells whether rows remain after this chunk.
		for (int i = 0; i < phonelist_import_chunk_size && more; i++, more = phonelist_cursor.moveToNext()) {
			Object[] params = new Object[7];
        	params[0] = forms.obj_id;
        	
        	int type = phonelist_cursor.getInt(phonelist_type_column);
        	// Missed calls map to 2, incoming calls to 1, and everything else, outgoing included,
        	// to 16.
        	params[1] = type == CallLog.Calls.MISSED_TYPE ? 2 : (type == CallLog.Calls.INCOMING_TYPE ? 1 : 16);
        	// Call-log time is in milliseconds. It is sent as whole seconds cast to int.
        	params[2] = (int)(phonelist_cursor.getLong(phonelist_date_column) / 1000);
        	
        	String number = phonelist_cursor.getString(phonelist_number_column);
        	// Applies the same "+" rewriting as contactNumber, but separators are not removed
        	// first.
        	if (!number.startsWith("+") && dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null) {
        		if (dial_location_international_prefix.length() != 0 && number.startsWith(dial_location_international_prefix))
        			params[3] = "+" + number.substring(dial_location_international_prefix.length());
        		else 
        		if (number.startsWith(dial_location_national_prefix))
        			params[3] = "+" + dial_location_country_code + number.substring(dial_location_national_prefix.length());
        		else
        			params[3] = number;
        	}
        	else
        		params[3] = number;
        	params[4] = (int)phonelist_cursor.getLong(phonelist_duration_column);
        	params[5] = phonelist_cursor.getString(phonelist_cached_name_column);
			// From SDK level 14 the is_read column decides (0 means unread); below that, a
			// non-zero NEW column means unread.
			if (Integer.parseInt(Build.VERSION.SDK) >= 14)
		    	params[6] = phonelist_cursor.getInt(phonelist_is_read_column) == 0; // 1 == already read
			else
		    	params[6] = phonelist_cursor.getInt(phonelist_is_new_column) != 0;
			enqueueEvent(23, params); // AEE_FORMS_CONTACT_CALL_UPDATE
        }

		Object[] params = new Object[2];
    	params[0] = forms.obj_id;
    	params[1] = more;
	    // Event 24 tells native code whether another chunk can be requested. When none remains,
	    // the cursor is closed and cleared.
	    enqueueEvent(24, params); // AEE_FORMS_CONTACT_CALL_LOOP

	    if (!more) {
			phonelist_cursor.close();
			phonelist_cursor = null;
		}
	}
	
	/**
	 * With start set, any previous import is discarded and the call log is reopened newest first.
	 * Without start, the import continues from the open cursor. That requires an earlier chunk to
	 * have left rows, because the cursor is null after the last one.
	 */
	public void forms_phonelist_import(int obj_id, boolean start) {
		if (start) {
			if (phonelist_cursor != null) {
				phonelist_cursor.close();
		    	phonelist_cursor = null;
		    }
		    
	    	String sort_order = CallLog.Calls.DEFAULT_SORT_ORDER; // date DESC
			phonelist_cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, sort_order);
	    	phonelist_type_column = phonelist_cursor.getColumnIndex(CallLog.Calls.TYPE);
	    	phonelist_date_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DATE);
	    	phonelist_duration_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DURATION);
	    	phonelist_number_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NUMBER);
	    	phonelist_cached_name_column = phonelist_cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
	    	phonelist_is_new_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NEW);
			if (Integer.parseInt(Build.VERSION.SDK) >= 14)
		    	phonelist_is_read_column = phonelist_cursor.getColumnIndex("is_read");
	    	
	    	forms_event_phonelist_import(phonelist_cursor, phonelist_cursor.moveToFirst());
		}
		else {
			forms_event_phonelist_import(phonelist_cursor, !phonelist_cursor.isAfterLast());
		}
	}
	
	/**
	 * Looks up the number as given and takes the first matching contact. On no match, a "+" number
	 * is tried again with the international prefix in place of "+", and then, if it carries the
	 * home country code, in national form. For example, "+49301234" is tried as "0049301234" and
	 * then "0301234". Below SDK level 5 it returns null.
	 */
	public String getContactDisplayNameByNumber(String number) {
		String ret = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			Uri uri;
			String displayName = ContactsContract.PhoneLookup.DISPLAY_NAME;
			String id = ContactsContract.PhoneLookup._ID;
		
			uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = getContentResolver();
			Cursor contactLookup = contentResolver.query(uri, new String[] {id, displayName}, null, null, null);

	        try {
	            if (contactLookup != null && contactLookup.getCount() > 0) {
	            	contactLookup.moveToNext();
	        		ret = contactLookup.getString(contactLookup.getColumnIndex(displayName));
	            }
	        } finally {
	            if (contactLookup != null) {
	                contactLookup.close();
	            }
	        }
	        
	        // if there is no match in the given phone number format, try to match it in another format
			if (ret == null && dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null) {
				if (number.startsWith("+")) {
					if (dial_location_international_prefix.length() != 0) {
						uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dial_location_international_prefix + number.substring(1)));
						contactLookup = contentResolver.query(uri, new String[] {id, displayName}, null, null, null);
				        try {
				        	if (contactLookup != null && contactLookup.getCount() > 0) {
				            	contactLookup.moveToNext();
				        		ret = contactLookup.getString(contactLookup.getColumnIndex(displayName));
				            }
				        } finally {
				            if (contactLookup != null) {
				                contactLookup.close();
				            }
				        }
					}
					if (ret == null && number.startsWith("+" + dial_location_country_code)) {
			        	uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dial_location_national_prefix + number.substring(1 + dial_location_country_code.length())));
						contactLookup = contentResolver.query(uri, new String[] {id, displayName}, null, null, null);
			    		try {
			    			if (contactLookup != null && contactLookup.getCount() > 0) {
			    				contactLookup.moveToNext();
			            		ret = contactLookup.getString(contactLookup.getColumnIndex(displayName));
			            	}
			            } finally {
			            	if (contactLookup != null) {
			                    contactLookup.close();
			                }
			            }
		        	}
		    	}
			}
		}
		
		return ret;
	}

	public void forms_phonelist_export(int obj_id, int type, int date, String number, int duration, String name, final boolean is_new_unread) { // type also includes cancelled calls
		String selection = CallLog.Calls.NUMBER + " = ?";
		String [] selection_args = new String[] { number };

		// A "+" number is also matched in its international-prefix and national forms, adding one
		// OR clause and one argument per extra form. This uses the same conversions as
		// getContactDisplayNameByNumber.
		if (dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null && number.startsWith("+")) {
    		if (dial_location_international_prefix.length() != 0) {
    			selection += " OR " + CallLog.Calls.NUMBER + " = ?";
    			
    			String [] selection_args_expanded = new String[selection_args.length + 1];
    			int i;
    			for (i = 0; i < selection_args.length; i += 1)
    				selection_args_expanded[i] = selection_args[i];
    			selection_args_expanded[i] = dial_location_international_prefix + number.substring(1);
    			selection_args = selection_args_expanded;
    		}
			if (number.startsWith("+" + dial_location_country_code)) {
				selection += " OR " + CallLog.Calls.NUMBER + " = ?";
    			
    			String [] selection_args_expanded = new String[selection_args.length + 1];
    			int i;
    			for (i = 0; i < selection_args.length; i += 1)
    				selection_args_expanded[i] = selection_args[i];
    			selection_args_expanded[i] = dial_location_national_prefix + number.substring(1 + dial_location_country_code.length());
    			selection_args = selection_args_expanded;
			}
		}
		
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, selection_args, null);
		int date_column = c.getColumnIndex(CallLog.Calls.DATE);

		Boolean errorExists = false;
		if (c.moveToFirst()) {
			do {
				long contact_date = c.getLong(date_column);
				int contact_date_sec = (int)(contact_date / 1000);
				// Entries are matched by whole seconds, because the forms side keeps dates in
				// seconds and the call log keeps milliseconds.
				if (contact_date_sec == date) {
					errorExists = true;
					long duration0 = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
					boolean is_new_unread0 = Integer.parseInt(Build.VERSION.SDK) >= 14 ? c.getInt(c.getColumnIndex("is_read")) == 0 : c.getInt(c.getColumnIndex(CallLog.Calls.NEW)) != 0;
					// Rewrites an existing entry only when the duration or the unread state
					// differs. Both SDK checks compare the same unread flag. An entry that matches
					// and is unchanged is left alone, and no new one is inserted.
					if (duration != duration0 || (Integer.parseInt(Build.VERSION.SDK) >= 14 && is_new_unread != is_new_unread0) || (Integer.parseInt(Build.VERSION.SDK) < 14 && is_new_unread != is_new_unread0)) { // if duration or read status has changed, we update the existing call log entry
						ContentValues values = new ContentValues();
						values.put(CallLog.Calls.NUMBER, number);
						values.put(CallLog.Calls.DATE, contact_date);
						values.put(CallLog.Calls.DURATION, duration);
						values.put(CallLog.Calls.TYPE, c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)));
						if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
				        	values.put(CallLog.Calls.NEW, 0);
				        	values.put("is_read", is_new_unread ? 0 : 1);
				        }
				        else
				        	values.put(CallLog.Calls.NEW, is_new_unread ? 1 : 0);

				        values.put(CallLog.Calls.CACHED_NAME, c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)));
				        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, c.getInt(c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)));
				        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL)));
						String contact_number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
						// The cursor is closed before the update because the method returns right
						// after it. The update targets the stored number and the exact millisecond
						// date, so only that entry changes.
						c.close();
				        String selection2 = CallLog.Calls.NUMBER + " = ?" + " AND " + CallLog.Calls.DATE + " = ?";
						String [] selection_args2 = new String[] { contact_number, String.valueOf(contact_date) };
						getContentResolver().update(CallLog.Calls.CONTENT_URI, values, selection2, selection_args2);
						return;
				 	}
				}
			} while (c.moveToNext());
        }
		c.close();

		if (!errorExists)
		{
			// we add the new contact call log data
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, number);
			// Masking with 0xffffffffL treats the int seconds as unsigned 32-bit before converting
			// to milliseconds. For example, 1000 s is stored as 1000000 ms.
			values.put(CallLog.Calls.DATE, (date & 0xffffffffL) * 1000);
			values.put(CallLog.Calls.DURATION, duration);
			// Forms types 2 become missed, 1 or 4 become incoming, and every other value becomes
			// outgoing.
			values.put(CallLog.Calls.TYPE, type == 2 ? CallLog.Calls.MISSED_TYPE : type == 1 || type == 4 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
	        if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
	        	values.put(CallLog.Calls.NEW, 0);
	        	values.put("is_read", is_new_unread ? 0 : 1);
	        }
	        else
	        	values.put(CallLog.Calls.NEW, is_new_unread ? 1 : 0);

	        values.put(CallLog.Calls.CACHED_NAME, name);
	        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
	        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
			getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

			// When no name was supplied, a name found in contacts is sent back as event 23 with
			// the caller's own fields, so the forms list can show it.
			if (name == null) {
				// if a phone list entry does not specify a name, we try to get it from the contacts database 
				String display_name = getContactDisplayNameByNumber(number);
				if (display_name != null) {
					Object[] params = new Object[7];
					params[0] = forms.obj_id;
					params[1] = type;
					params[2] = date;
		            params[3] = number;
		            params[4] = duration;
		            params[5] = display_name;
		            params[6] = is_new_unread;
					enqueueEvent(23, params); // AEE_FORMS_CONTACT_CALL_UPDATE
				}
			}
		}
	}
	
	private class PhonelistContentObserver extends ContentObserver {

	    PhonelistContentObserver(Handler handler) {
	        super(handler);
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	    	// Changes the process reports as its own (selfChange) are not forwarded. Every other
	    	// call-log change sends event 27 with the root object id.
	    	if (!selfChange && forms != null) {
		    	Object[] params = new Object[1];
		    	params[0] = forms.obj_id;
	        	enqueueEvent(27, params); // AEE_FORMS_CONTACT_CALL_CHANGE
	    	}
	    }
	}
	
	public void forms_phonelist_loop(int obj_id) {
		Object[] params = new Object[1];
    	// Always sends the root forms id; the obj_id argument is not used.
    	params[0] = forms.obj_id;
        enqueueEvent(25, params); // AEE_FORMS_CONTACT_CALL_LOOP_REQUEST
	}
	
	/**
	 * Matches number forms in the same way as forms_phonelist_export and deletes only the first
	 * entry whose date falls in the given second. Event 26 echoes the caller's values. When
	 * nothing matches, nothing is sent.
	 */
	public void forms_phonelist_delete(int obj_id, int type, int date, String number) {
		String selection = CallLog.Calls.NUMBER + " = ?";
		String [] selection_args = new String[] { number };

		if (dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null && number.startsWith("+")) {
    		if (dial_location_international_prefix.length() != 0) {
    			selection += " OR " + CallLog.Calls.NUMBER + " = ?";
    			
    			String [] selection_args_expanded = new String[selection_args.length + 1];
    			int i;
    			for (i = 0; i < selection_args.length; i += 1)
    				selection_args_expanded[i] = selection_args[i];
    			selection_args_expanded[i] = dial_location_international_prefix + number.substring(1);
    			selection_args = selection_args_expanded;
    		}
			if (number.startsWith("+" + dial_location_country_code)) {
				selection += " OR " + CallLog.Calls.NUMBER + " = ?";
    			
    			String [] selection_args_expanded = new String[selection_args.length + 1];
    			int i;
    			for (i = 0; i < selection_args.length; i += 1)
    				selection_args_expanded[i] = selection_args[i];
    			selection_args_expanded[i] = dial_location_national_prefix + number.substring(1 + dial_location_country_code.length());
    			selection_args = selection_args_expanded;
			}
		}

		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, selection_args, null);
		int date_column = c.getColumnIndex(CallLog.Calls.DATE);

		if (c.moveToFirst()) {
			do {
				long contact_date = c.getLong(date_column);
				int contact_date_sec = (int)(contact_date / 1000);
	        	if (contact_date_sec == date) {
	        		String contact_number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
	        		c.close();
	        		String selection2 = CallLog.Calls.NUMBER + " = ?" + " AND " + CallLog.Calls.DATE + " = ?";
	        		String [] selection_args2 = new String[] { contact_number, String.valueOf(contact_date) };

	        		getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection2, selection_args2);
	        		Object[] params = new Object[4];
			    	params[0] = forms.obj_id;
			    	params[1] = type;
			    	params[2] = date;
			    	params[3] = number;
				    enqueueEvent(26, params); // AEE_FORMS_CONTACT_CALL_DELETE
	        		return;
				}
			} while (c.moveToNext());
        }
		c.close();
	}

	public void forms_phonelist_delete_list(int obj_id, int type, int date, String number, int type_mask) {
		// Covers the whole of the given second. For example, date 1000 gives a limit of 1000999
		// ms.
		long max_date = (date & 0xffffffffL) * 1000 + 999; // last msec of date sec

		// Bit 0x2 selects missed calls, bits 0x1 or 0x4 select incoming calls, and any bit in 0xF0
		// selects outgoing calls. For example, mask 0x12 deletes missed and outgoing entries up to
		// the limit, whatever their number.
		if ((type_mask & 2) != 0) {
			String selection = CallLog.Calls.DATE + " <= ?" + " AND " + CallLog.Calls.TYPE + " = ?"; 
			String [] selection_args = new String[] { String.valueOf(max_date), String.valueOf(CallLog.Calls.MISSED_TYPE) };
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, selection_args);
		}
		if ((type_mask & 5) != 0) {
			String selection = CallLog.Calls.DATE + " <= ?" + " AND " + CallLog.Calls.TYPE + " = ?";
			String [] selection_args = new String[] { String.valueOf(max_date), String.valueOf(CallLog.Calls.INCOMING_TYPE) };
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, selection_args);
		}
		if ((type_mask & 0xF0) != 0) {
			String selection = CallLog.Calls.DATE + " <= ?" + " AND " + CallLog.Calls.TYPE + " = ?";
			String [] selection_args = new String[] { String.valueOf(max_date), String.valueOf(CallLog.Calls.OUTGOING_TYPE) };
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, selection_args);
		}
	}

	//---------------------------------------------------------------------------
	// Auxiliary functions
	//---------------------------------------------------------------------------

	public void initFromExternal(final String file_name) {
		// Copies a file from the external app directory into internal storage if it exists there.
		// I/O errors are silently ignored. Needs appExternalDirectory to be set, and onCreate
		// calls it only then.
		final File inDir = new File(appExternalDirectory + "/");
		final File inFile = new File(inDir + "/" + file_name);
		final File outDir = new File(getFilesDir() + "/");
		final File outFile = new File(outDir + "/" + file_name);
		if (inFile.exists()) {
			try {
				byte [] buffer = new byte[1024];
				FileInputStream in_stream = new FileInputStream(inFile);
				FileOutputStream out_stream = new FileOutputStream(outFile);
				int l = in_stream.read(buffer);
				// read returns -1 at end of file, which ends the loop. 0 can only come from an
				// empty buffer.
				while (l > 0) {
					out_stream.write(buffer, 0, l);
					l = in_stream.read(buffer);
				}
				in_stream.close();
				out_stream.flush();
				out_stream.close();
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					// First clears read and write for everyone, then grants them to the owner
					// only, so the internal copy becomes private.
					outFile.setReadable(false, false);
					outFile.setReadable(true, true);
					outFile.setWritable(false, false);
					outFile.setWritable(true, true);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * The reverse of initFromExternal. The external copy is made readable and writable for
	 * everyone and then passed to the media scanner.
	 */
	public void copyToExternal(final String file_name) {
		final File inDir = new File(getFilesDir() + "/");
		final File inFile = new File(inDir + "/" + file_name);
		if (inFile.exists()) {
			try {
				final File outDir = new File(appExternalDirectory + "/");
				final File outFile = new File(outDir + "/" + file_name);
				byte [] buffer = new byte[1024];
				FileInputStream in_stream = new FileInputStream(inFile);
				FileOutputStream out_stream = new FileOutputStream(outFile);
				int l = in_stream.read(buffer);
				while (l > 0) {
					out_stream.write(buffer, 0, l);
					l = in_stream.read(buffer);
				}
				in_stream.close();
				out_stream.flush();
				out_stream.close();
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					outFile.setReadable(true, false);
					outFile.setWritable(true, false);
				}
				scanFile(outFile.getPath()); // make sure that file is displayed immediately to the user
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Fixed names shared by the log threads, initFromExternal, copyToExternal and the autostart
	 * checks.
	 */
	public static final String STARTLOG_FILE_NAME = "phone_startlog.txt"; // written at every app start
	public static final String LOGCAT_FILE_NAME = "phone_logcat.txt"; // written when a log is saved
	public static final String FIRMWARE_FILE_NAME = "mypbx.apk";
	public static final String CONFIG_FILE_NAME = "phone_config.cfg";
	public static final String COMMANDS_FILE_NAME = "phone_commands.cfg";

	/**
	 * Stays null when external storage is not mounted during onCreate. The copy and log helpers
	 * build their paths from it.
	 */
	public File appExternalDirectory;	

    /**
     * Scans one path. The connection must be set through setScanner before connect, because
     * onMediaScannerConnected uses it. It disconnects once the scan completes.
     */
    public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
    	
        MediaScannerConnection mediaScanner;
        String scanPath;

        public MyMediaConnectorClient(String path) {
        	scanPath = path;
	    }

        public void setScanner(MediaScannerConnection scanner) {
        	mediaScanner = scanner;
	    }

        @Override
        public void onMediaScannerConnected() {
            try {
				// scanFile throws IllegalStateException when the connection is not usable. That is
				// ignored, and the file simply stays unscanned.
				mediaScanner.scanFile(scanPath, null);
            } catch (IllegalStateException ise) {
            }
	    }

        @Override
        public void onScanCompleted(String path, Uri uri) {
        	mediaScanner.disconnect();
        }
    }

	/**
	 * Creates the client and connection, links them, then connects. The scan starts from the
	 * connected callback.
	 */
	public void scanFile(String path) {
		MyMediaConnectorClient scanner_client = new MyMediaConnectorClient(path);
		MediaScannerConnection mediaConnection = new MediaScannerConnection(this, scanner_client);
		scanner_client.setScanner(mediaConnection);
		mediaConnection.connect();
	}

	/**
	 * Dumps the current logcat buffer (-d) with timestamps into the external log file, then makes
	 * it readable for everyone and scans it.
	 */
	private class LogcatThread extends Thread {
		@Override
		public void run() {
			final int RUN_TIME = 1000; // msec
			byte [] buffer = new byte[1024];
			try {
				Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
				File file = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_NAME);
				InputStream stream = process.getInputStream();
				FileOutputStream out_stream = new FileOutputStream(file);
				int wait_time = 10; // msec
				// Drains the stream to the end, then sleeps 10 ms, for 100 rounds or about one
				// second in total. After the first end of file, every further read returns -1 at
				// once.
				for (int n = 0; n < RUN_TIME; ) {
					int l = stream.read(buffer);
					while (l >= 0) {
						out_stream.write(buffer, 0, l);
						l = stream.read(buffer);
					}
					try {
						sleep(wait_time);
						n += wait_time;
					} catch (InterruptedException e) {
						throw new RuntimeException("logcat thread sleep() has been interrupted");
					}
				}
				out_stream.flush();
				out_stream.close();
				process.destroy();
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					file.setReadable(true, false);
					file.setWritable(true, false);
				}
				scanFile(file.getPath());
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * The thread runs on its own. The toast, which puts the file path into localized text 25, is
	 * shown right away, before the log file is finished.
	 */
	public void save_log() {
		LogcatThread thread = new LogcatThread();
		thread.start();

		String msg = String.format(localized_texts.get(25), appExternalDirectory.getPath() + "/" + LOGCAT_FILE_NAME);
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().show_toast(msg);
	}
    
	/**
	 * Streams the file through a Knuth-Morris-Pratt matcher and returns whether match_string
	 * occurs. A missing file gives false. match_string must not be empty, because its first table
	 * slot is always written. Bytes are compared with chars, so only characters 0–127 can match.
	 */
	public static boolean match_in_file(File input_file, String match_string) {
		int mp = 0; // match pos
		if (input_file.exists()) {
			try {
				// mismatch table for a Knuth-Morris-Pratt search
				int [] mismatch_table = new int[match_string.length()];
				// For "abab" the table becomes [-1, 0, -1, 0]: on a mismatch at position j,
				// matching goes on from table[j], and -1 means move past the current byte.
				mismatch_table[0] = -1;
				for (int k = 0, j = 1; j < match_string.length(); k += 1, j += 1) {
					mismatch_table[j] = match_string.charAt(j) == match_string.charAt(k) ? mismatch_table[k] : k;
					for (; k != -1 && match_string.charAt(j) != match_string.charAt(k);)
						k = mismatch_table[k];
				}
				byte [] buffer = new byte[1024];
				FileInputStream in_stream = new FileInputStream(input_file);
				int l;
				do {
					l = in_stream.read(buffer);
					// mp carries over between buffer reads, so a match that crosses a 1024-byte
					// boundary is still found.
					for (int i = 0; i < l && mp < match_string.length();) {
						if (buffer[i] == match_string.charAt(mp)) {
							mp += 1;
							i += 1;
						}
						else {
			                mp = mismatch_table[mp];
			                if (mp == -1) {
			                	mp = 0;
			                	i += 1;
			                }
						}
					}
				} while (l > 0 && mp < match_string.length());

				in_stream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return mp >= match_string.length();
	}

	/**
	 * Searches the commands file for the values 3, 2 and 1, in that order, and returns the first
	 * found. When none is found the counter reaches 0, which is returned as the default. For
	 * example, a file with "p 1" returns 1 after checks for 3 and 2. The file can be read up to
	 * three times.
	 */
	public static int read_cpu_autostart(Context context) {
		int cpu_autostart = 4; // use 4 as not found value for now
		while (--cpu_autostart != 0 && !match_in_file(new File(context.getFilesDir() + "/" + COMMANDS_FILE_NAME), "vars create CPU/AUTOSTART p " + String.valueOf(cpu_autostart)))
			;
		return cpu_autostart;
	}
	
	/**
	 * cpu_autostart 2 always starts. 1 starts on any connected network. 0 starts only over
	 * Ethernet, WiMAX, Wi-Fi or dummy. 3 never starts.
	 */
	public static boolean boot_autostart(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		int cpu_autostart = read_cpu_autostart(context);

		return cpu_autostart == 2 || (info != null && info.getState() == NetworkInfo.State.CONNECTED &&		
			(cpu_autostart == 1 || (cpu_autostart == 0 && 
				(info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX || info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_DUMMY))));
	}

	/**
	 * Never starts when the commands file sets CPU/NO-CONNECTIVITY-AUTOSTART to 1, as
	 * forms_event_shutdown may request. Otherwise it uses the same network rules as
	 * boot_autostart, except that value 2 does not start here.
	 */
	public static boolean connectivity_autostart(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();	

		int cpu_autostart = read_cpu_autostart(context);
		
		return !match_in_file(new File(context.getFilesDir() + "/" + COMMANDS_FILE_NAME), "vars create CPU/NO-CONNECTIVITY-AUTOSTART p 1") && info != null && info.getState() == NetworkInfo.State.CONNECTED && 
			(cpu_autostart == 1 || (cpu_autostart == 0 && (info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX || info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_DUMMY)));
	}
    
    //---------------------------------------------------------------------------
    // generic Service implementation methods
    //---------------------------------------------------------------------------

	static {
		// The OpenSLES library is tried only from SDK level 9 on, and failure to load it is
		// tolerated. The main JNI library must load, or the class cannot initialise.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (sdk >= 9) {
			try {
				System.loadLibrary("phone_android_opensles");
				android_opensles_loaded = true;
			} catch (UnsatisfiedLinkError e) {
			}
		}
		
		System.loadLibrary("phone_android-jni");
	}

	/**
	 * Assigned in the static block above. It decides whether onCreate asks native code for the
	 * OpenSLES blob.
	 */
	private static boolean android_opensles_loaded;

	/**
	 * Installs MyUncaughtExceptionHandler as the default only when it is not already the default,
	 * so creating the service again does not stack a second handler.
	 */
	public PhoneAndroidService() {
		// prevent overwriting of default UncaughtExceptionHandler
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) { // we can write to external storage
	    	// Only a mounted external storage gives an app directory. Otherwise
	    	// appExternalDirectory stays null and the file copying below is skipped.
	    	appExternalDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files/");
			appExternalDirectory.mkdirs();
		}

		if (appExternalDirectory != null) {
			StartlogThread thread = new StartlogThread();
			thread.start();
			// Copies the config and commands files into internal storage, where read_cpu_autostart
			// and the autostart checks read the commands file.
			initFromExternal(CONFIG_FILE_NAME);
			initFromExternal(COMMANDS_FILE_NAME);

			File exceptionsFile = new File(appExternalDirectory + "/phone_exceptions.txt");
			// The exceptions file is created if missing and made readable and writable for
			// everyone. Either way it is passed to the media scanner and then copied into internal
			// storage.
			if (exceptionsFile.exists()) {
				scanFile(exceptionsFile.getPath()); // make sure that file is displayed immediately to the user
			} else {
				try {
					exceptionsFile.createNewFile();
					if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
						exceptionsFile.setReadable(true, false);
						exceptionsFile.setWritable(true, false);
					}
					scanFile(exceptionsFile.getPath()); // make sure that file is displayed immediately to the user
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			initFromExternal("phone_exceptions.txt");
		}
		
		// Created on the thread running onCreate, which is the thread every later post to mHandler
		// runs on.
		mHandler = new Handler();

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Gives onCommunicationEnd a value to restore even if the first call ends before
        // onCommunicationStart saved one.
        savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		dial_intent_activity_component = new ComponentName(this, DialIntentActivity.class);

        // notification for use in kernel and in forms

		notificationTitle = getString(R.string.app_name);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes an in-call notification that may still be showing from a previous process.
		notificationManager.cancel(INCALL_NOTIF_ID);
		notif = new Notification(); 
		// Ongoing from the start, with the wait-registration icon and empty text. The content
		// intent opens PhoneAndroidActivity until setCallPresentationActivity replaces it.
		notif.flags |= Notification.FLAG_ONGOING_EVENT;
		notif.defaults = 0;
		notif.audioStreamType = Notification.STREAM_DEFAULT;
		notif.icon = status_icons[IC_LEVEL_WAIT_REG]; // init to register
		notif.number = 0;
		notificationText = "";
		Intent intent = new Intent(this, PhoneAndroidActivity.class);
		notifContentIntent = PendingIntent.getActivity(this, 0, intent, 0); // for notification when start application via launcher
		notif.setLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);

		// Starts empty. Nothing that reads a fixed index may run before the texts have been added.
		localized_texts = new ArrayList<String>();
		
		// native tones
		
        RingtoneManager ringtone_manager = new RingtoneManager(this);
        // Builds "<tunes><tune tag='uri' title='title'/>...</tunes>" from all ringtones, DRM ones
        // included.
        ringtone_manager.setType(RingtoneManager.TYPE_RINGTONE);
        ringtone_manager.setIncludeDrm(true);
        Cursor ringtone_cursor = ringtone_manager.getCursor();
        ringtone_cursor.moveToFirst();
        String tune_string = "<tunes>";
        while (!ringtone_cursor.isAfterLast()) {
			String uri = ringtone_manager.getRingtoneUri(ringtone_cursor.getPosition()).toString();
			// & is replaced first so the entities added afterwards are not escaped twice. For
			// example, "Rock & Roll" becomes "Rock &amp; Roll". The uri is inserted without
			// escaping.
			String title = ringtone_cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
        	tune_string += "<tune tag='" + uri + "' title='" + title + "'/>";
        	ringtone_cursor.moveToNext();
        }
        ringtone_cursor.close();
		tune_string += "</tunes>";
		
        // init Android service variables
        setThis(this, this, android_opensles_loaded ? getDynOpenSLES() : null, mHandler, async_signal_runnable, tune_string);

        // Published only after setThis, so isReady() turning true means the native side has
        // already been set up.
        instance = this;

        // init battery power connection monitoring
        
		batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent intent_power_connected = registerReceiver(null, batteryChangedFilter);
		int plugged = intent_power_connected.getIntExtra(BatteryManager_EXTRA_PLUGGED, -1);
		// Initial state from the sticky battery intent. newPlugged and prevPlugged start false, so
		// when plugged in at start the first poll flips prevPlugged, and onPowerConnected then
		// finds powerPlugged already true and does nothing.
		powerPlugged = plugged != 0;
		ringerChangedFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(ringerChangedReceiver, ringerChangedFilter);

        // monitor package change for notification
        packageChangedFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED); // android.intent.action.PACKAGE_CHANGED
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packageChangedFilter.addDataScheme("package"); 
        registerReceiver(packageChangedReceiver, packageChangedFilter);
	
        // telephone service

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		
		phonelist_content_observer = new PhonelistContentObserver(mHandler);
        // With notifyForDescendants false, only changes reported for the call-log URI itself are
        // observed.
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, phonelist_content_observer);
	        
        // get initial connectivity status
        
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Only stored here. forms_create reports it to native code once forms exists.
		connectivityUp = info != null && info.getState() == NetworkInfo.State.CONNECTED;

		// Profile proxies exist only from SDK level 11 and only on devices with a Bluetooth
		// adapter. Each listener sets or clears its proxy and recomputes headset presence.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11 && BluetoothAdapter.getDefaultAdapter() != null) {
		
			bluetoothHeadsetServiceListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					bluetoothHeadsetProxy = (BluetoothHeadset)proxy;
					onHeadsetChange();
				}
		
				@Override
				public void onServiceDisconnected(int profile) {
					bluetoothHeadsetProxy = null;
					onHeadsetChange();
				}
			};
	
			bluetoothA2dpServiceListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					bluetoothA2dpProxy = (BluetoothA2dp)proxy;
					onHeadsetChange();
				}
		
				@Override
				public void onServiceDisconnected(int profile) {
					bluetoothA2dpProxy = null;
					onHeadsetChange();
				}
			};

			BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothHeadsetServiceListener, BluetoothProfile.HEADSET);
			BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothA2dpServiceListener, BluetoothProfile.A2DP);
		
		}

		// Created here but started only by forms_create, because polling sends results that need
		// the native side and forms.
		pollThread = new PollThread();
		
		// Below SDK level 5 only setForeground is looked up. From level 5 on, startForeground and
		// stopForeground are. A failed lookup leaves the Method null, and the compatibility
		// methods then fall back.
		if (Integer.parseInt(Build.VERSION.SDK) < 5) {
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetFgSign);
			} catch (NoSuchMethodException e) {
			}
		}	
		else {
			try {
				mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
				mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
			} catch (NoSuchMethodException e) {
			}
		}
		
		// Puts the service in the foreground, using the status notification under NOTIF_ID.
		startForegroundCompat(NOTIF_ID, notif);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind. The service is used only by being started.
		return null;		
	}

	/**
	 * Clears instance first, so notifyWrapper stops posting, then releases receivers, proxies,
	 * listeners and the cursor. It stops the poll thread before the native shutdown, and finally
	 * exits the process.
	 */
	@Override
	public synchronized void onDestroy() {		
		instance = null;

		stopForegroundCompat(NOTIF_ID);

		notificationManager.cancel(INCALL_NOTIF_ID);
		
		unregisterReceiver(ringerChangedReceiver);
		
		unregisterReceiver(packageChangedReceiver);
		
		// The component can only be enabled while registered, so it is disabled only in that case.
		if (registrationStateUp)
			getPackageManager().setComponentEnabledSetting(dial_intent_activity_component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		
		if (bluetoothHeadsetProxy != null)
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadsetProxy);
		if (bluetoothA2dpProxy != null)
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dpProxy);

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		getContentResolver().unregisterContentObserver(phonelist_content_observer);
		if (phonelist_cursor != null) {
			phonelist_cursor.close();
	    	phonelist_cursor = null;	
	    }
		
		// stopPolling ends the loop after the current sleep, and join waits for that, up to about
		// one second.
		if (pollThread != null) {
			stopPolling = true;
			try {
				pollThread.join();
			} catch (InterruptedException e) {
			}
		}

		doShutdown(); // shuts down the native part of the service
		
		super.onDestroy();

		// Without a requested shutdown, the reset alarm starts the service again one second later.
		if (!isShutdown)
			scheduleResetAlarm(); // have the service restarted after a short delay
		
		// Ends the whole process, which also ends any log or scanner threads still running.
		System.exit(0);
	}

	//---------------------------------------------------------------------------
	// foreground compatibility
	//---------------------------------------------------------------------------

	void invokeMethod(Method method, Object[] args) {
		// Exceptions from the reflective call are swallowed, so a failed foreground change goes
		// unreported.
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Uses startForeground when it was found. Otherwise it marks the service foreground through
	 * setForeground where available and posts the notification itself, because that older method
	 * does not show one.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}

		// Fall back on the old API.
		if (mSetForeground != null) {
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
		notifyWrapper(id, notification);
	}

	/**
	 * Uses stopForeground(true), which also removes the notification. Otherwise it cancels the
	 * notification itself before leaving the foreground state.
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		}

		// Fall back on the old API.  Note to cancel BEFORE changing the
		// foreground state, since we could be killed at that point.
		notificationManager.cancel(id);
		if (mSetForeground != null) {
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * Started once from onCreate. It writes the logcat dump at startup into the start log file in
	 * the same way as LogcatThread, with the same 100 rounds of 10 ms, and then scans it.
	 */
	private class StartlogThread extends Thread {
		@Override
		public void run() {
			final int RUN_TIME = 1000; // msec
			byte [] buffer = new byte[1024];
			try {
				Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
				File file = new File(appExternalDirectory.getPath() + "/" + STARTLOG_FILE_NAME);
				InputStream stream = process.getInputStream();
				FileOutputStream out_stream = new FileOutputStream(file);
				int wait_time = 10; // msec
				for (int n = 0; n < RUN_TIME; ) {
					int l = stream.read(buffer);
					while (l >= 0) {
						out_stream.write(buffer, 0, l);
						l = stream.read(buffer);
					}
					try {
						sleep(wait_time);
						n += wait_time;
					} catch (InterruptedException e) {
						throw new RuntimeException("startlog thread sleep() has been interrupted");
					}
				}
				out_stream.flush();
				out_stream.close();
				process.destroy();
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					file.setReadable(true, false);
					file.setWritable(true, false);
				}
				scanFile(file.getPath());
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
}
