/*
 * Forwards media button broadcasts to the running PhoneAndroidActivity's onRemoteControl, passing
 * the key event from the intent; when no activity instance exists the press is dropped.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media button receiver; hands the key event to the activity's onRemoteControl.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onRemoteControl((KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
	}
}
