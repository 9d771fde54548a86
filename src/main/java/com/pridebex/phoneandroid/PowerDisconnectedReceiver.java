/*
 * Forwards a power-disconnected broadcast to the service's onPowerDisconnected when isReady() is
 * true; before that the broadcast is ignored.
 */
package com.pridebex.phoneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerDisconnectedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().onPowerDisconnected();
	}
}
