/*
 * Shows a splash image, picked by orientation, while PhoneAndroidService starts; a background
 * thread polls every 30 ms until the service is ready. Then, on the main thread, it opens
 * PhoneAndroidActivity with this intent's data and finishes. If the service is already ready, the
 * splash is skipped.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class LauncherActivity extends Activity {
	private Handler mHandler;
	private ServiceWaitThread serviceWaitThread;
	/**
	 * volatile so the waiting thread sees the flag set by onDestroy() on the main thread.
	 */
	private volatile boolean stopServiceWaiting;
	/** only used to be able to set correct image resource before displaying it */
	private Configuration config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		if (PhoneAndroidService.isReady()) {
			// the service is already running, skip splash screen
			onServiceReady();
		} else {
			config = getResources().getConfiguration();

			setContentView(R.layout.launcher);
			ImageView iv = (ImageView) findViewById(R.id.image_view_launcher);
			iv.setImageResource(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.splash_land : R.drawable.splash);
			
			startService(new Intent(Intent.ACTION_MAIN).
					setClass(LauncherActivity.this, PhoneAndroidService.class));
			serviceWaitThread = new ServiceWaitThread();
			serviceWaitThread.start();
		}
	}
	
	/** called when everything is ready to continue main setup. */ 
	protected void onServiceReady() {
		// Registers PhoneAndroidActivity for call presentation and resets
		// outgoingCallIntentChecked before handing the intent data on.
		PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
		PhoneAndroidService.instance().outgoingCallIntentChecked = false;
		startActivity(new Intent().setClass(LauncherActivity.this,
				PhoneAndroidActivity.class).setData(getIntent().getData()));
		finish();
	}
	
	@Override
	public synchronized void onDestroy() {
		// Stops the poller and joins it, so onServiceReady() is not posted after this activity is
		// destroyed.
		if (serviceWaitThread != null) {
			stopServiceWaiting = true;
			try {
				serviceWaitThread.join();
			} catch (InterruptedException e) {
				// ignore
			}
		}
		super.onDestroy();
	}
	
	private class ServiceWaitThread extends Thread {
		public void run() {
			while (!stopServiceWaiting && !PhoneAndroidService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			if (!stopServiceWaiting) {
				// mHandler was created on the main thread in onCreate(), so onServiceReady() runs
				// there.
				mHandler.post(new Runnable() {
					public void run() {
						onServiceReady();
					}
				});
			}
		}
	}
}
