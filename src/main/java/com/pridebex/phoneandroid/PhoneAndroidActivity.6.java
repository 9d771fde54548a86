package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {

	private EditText phone_edit_text_number;
	private HorizontalScrollView scroll_view_app;

	private int activeApp;
	private int phonePage;

	private Configuration config;

	private View requestRectangleOnScreenView;

	private List<FormsQueueElement> forms_queue;
	
	private boolean forms_queuing;
	
	static PhoneAndroidActivity instance;

	boolean isSoftKeyboardVisible;
	public boolean lockedPresentation;
	private Handler mHandler;

	// Needed for UncaughtExceptionHandler
	public PhoneAndroidActivity() {
		// The instanceof check keeps one handler per process instead of installing a new one for
		// every activity instance.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
				Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}

    private class FormsQueueElement implements Runnable {
		FormsObject forms_object;
		View view;
    	FormsQueueElement(FormsObject forms_object, View view) {
    		this.forms_object = forms_object;
    		this.view = view;
    	}
    	public void run() {
    	}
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

    private RemoteControlReceiver remoteControlReceiver = new RemoteControlReceiver();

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

  	private AudioManager audioManager;
	// Looked up through reflection, may be missing on older platforms
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;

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

	public static int[] app_to_tab_app;
	/**
	 * ready_to_scroll marks the first layout pass; app_event_after_scroll also holds back form
	 * dispatch like forms_queuing.
	 */
	private boolean ready_to_scroll, app_event_after_scroll;
	/**
	 * Width of one tab page in pixels, multiplied by a tab position to get the scroll offset.
	 */
	public static int scroll_page_width;
	
    private static int[] tab_app_resource_id_table;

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
    	for (int i = 0; i < 6; i++) ((ImageButton)findViewById(tab_app_resource_id_table[i])).setEnabled(!lockedPresentation);
		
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
	
	private PowerManager.WakeLock communicationWakeLock;
	private boolean communicationUp;
	private PowerManager.WakeLock presentationWakeLock;
	private boolean callPresentation;
	
	private Runnable callPresentationStartRunnable = new Runnable() {
		public void run() {
			setInfrontofKeyguard();
			update_phone_screen();
			stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
		}
	}; 
	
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
	
	private Runnable callPresentationEndRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			setBehindKeyguard();
		}
	}; 
	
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

	private Runnable handsetStartRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			startProximitySensorForActivity(PhoneAndroidActivity.instance());
		}
	}; 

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
	
	private Runnable speakerphoneStartRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			startProximitySensorForActivity(PhoneAndroidActivity.instance());
		}
	}; 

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

	private Runnable headsetHangupRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
		}
	}; 
	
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

	private Runnable headsetPickupRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
		}
	}; 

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

	String headset_cmd;
	
	private Runnable headsetVendorEventRunnable = new Runnable() {
		public void run() {
		}
	}; 
	
	public void onHeadsetVendorEvent(String cmd) {
		// Only the latest command is kept; one arriving before the posted runnable runs replaces
		// the earlier one.
		headset_cmd = cmd;
		mHandler.post(headsetVendorEventRunnable);
	}

	private Runnable headsetStartRunnable = new Runnable() {
		public void run() {
			update_phone_screen();
			stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
		}
	}; 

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
}
