/*
 * Firebase push entry point that wakes the app's PhoneAndroidService. Both callbacks return early
 * unless push_autostart allows a start. Otherwise they hold a 10-second partial wake lock, start
 * the service with an Intent that carries the new token or the message's data fields, and open the
 * launcher when no PhoneAndroidActivity exists and reported_calls is false. A data message starts
 * the service only if PhoneAndroidService.onMessageReceived accepts the Intent.
 */
package com.pridebex.androidlib;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.Iterator;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {          
	/**
	 * Created on first use and reused by both callbacks. Because it is acquired with a timeout, it
	 * releases itself after 10 s, so no explicit release appears.
	 */
	private PowerManager.WakeLock startupWakeLock = null;
	  
	/**
	 * Called when FCM issues a new registration token, which is passed to the service as the
	 * GcmInstanceIDFcmToken extra.
	 */
	public void onNewToken(String token) {
		boolean autostart = PhoneAndroidService.push_autostart(this);
		Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onNewToken " + autostart);
        if (!autostart)
        	return;
		if (startupWakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	        startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
		}
        startupWakeLock.acquire(10000);
        Intent i = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        i.putExtra("GcmInstanceIDResult", "");
        i.putExtra("GcmInstanceIDFcmToken", token);
        // On API 26 and above a refused foreground start is caught and ignored, so the service is
        // then not started with this token.
        if (Build.VERSION.SDK_INT >= 26)
        	try {
        		startForegroundService(i);
        	} catch (ForegroundServiceStartNotAllowedException e) { 
        	} 
        else
        	startService(i);
		if (PhoneAndroidActivity.instance() == null && !PhoneAndroidService.reported_calls(this))
			startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Result is discarded; the call has no effect on the flow.
		remoteMessage.getFrom();
		Map<String,String> map = remoteMessage.getData();
		boolean autostart = PhoneAndroidService.push_autostart(this);
		Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onMessageReceived " + autostart + " " + (PhoneAndroidActivity.instance() != null) + " " + PhoneAndroidService.reported_calls(this) + " priority: " + remoteMessage.getPriority() + " original priority: " + remoteMessage.getOriginalPriority());
        if (!autostart)
        	return;
        Intent i = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        i.putExtra("GcmInstanceIDResult", "");
        i.putExtra("GcmMessageReceived", "");
	    // Copies each data key and value into the Intent as a string extra for the service to
	    // read.
	    Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
    	while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
	    	i.putExtra(pair.getKey(), pair.getValue());
	    }
		// Read before onMessageReceived runs, so the launcher decision below uses the state from
		// when the message arrived.
		boolean reported_calls = PhoneAndroidService.reported_calls(this);
		if (PhoneAndroidService.onMessageReceived(this, i)) {
			if (startupWakeLock == null) {
				PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		        startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
			}
	        startupWakeLock.acquire(10000);
			// A refused foreground start is caught only for a message sent at high priority but
			// delivered at a lower one. A message still at high priority, or one not sent at high
			// priority, calls startForegroundService without a guard.
			if (Build.VERSION.SDK_INT >= 26) {
		        if (remoteMessage.getOriginalPriority() == RemoteMessage.PRIORITY_HIGH)
					if (remoteMessage.getPriority() == RemoteMessage.PRIORITY_HIGH)
			        	startForegroundService(i);
					else
			        	try {
			        		startForegroundService(i);
			        	} catch (ForegroundServiceStartNotAllowedException e) { 
			        	} 
	            else
		        	startForegroundService(i);
		        	
			} else
	        	startService(i);
			if (PhoneAndroidActivity.instance() == null && !reported_calls)
				startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
