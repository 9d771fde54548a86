package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FilterQueryProvider;
import java.util.HashSet;
import java.util.Set;

public class PhoneAndroidActivity extends Activity implements
		FilterQueryProvider {
	/* Statics */
	static PhoneAndroidActivity instance;
	
	public static Set<Activity> sProximityDependentActivities = 
			new HashSet<Activity>();
	
	// Remember last proximity sensor event
	public static boolean sLastProximitySensorValueNearby;

	/** Members */
	private PowerManager.WakeLock chargingWakeLock;
	private PowerManager.WakeLock brightWakeLock;
	private PowerManager.WakeLock dimmedWakeLock;
	private int activeApp = 0;
	private boolean app_fav_selected = false;
	
	public static int[] app_to_tab_app;
	
	/**
	 * Back is handled on key up so that a long press, tracked from onKeyDown, can still be told
	 * apart. When the service is not ready, false is returned and the default handling applies.
	 */
	public boolean onKeyUp(int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
	 * Returns true if the back press was consumed. Outside tab app 1 it returns to tab app 1. In
	 * tab app 1 it clears the favourite selection and returns false, so the caller falls back to
	 * the default back action.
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
		if (app_to_tab_app[activeApp] != 1) {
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
	
	private class FormsQueueElement implements Runnable {
		FormsObject forms_object;
		View view;
		FormsQueueElement (FormsObject o, View v) {
			forms_object = o;
			view = v;
		}
		/**
		 * Does nothing by default. Queued instances override run.
		 */
		public void run() {}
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
}
