/*
 * Handles connectivity broadcasts in one of two ways. When the service is not ready, it starts it
 * if the connectivity-autostart setting allows. When the service is ready, it forwards the change
 * to the running instance.
 */
package com.pridebex.androidlib;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridebex.phoneandroid.PhoneAndroidService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PhoneAndroidService.isReady()) {
            if (PhoneAndroidService.connectivity_autostart(context)) {
                Intent service_intent = new Intent(Intent.ACTION_MAIN);
                service_intent.setClass(context, PhoneAndroidService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // A refused foreground start is ignored, so the next connectivity
                        // broadcast tries again while the service is still not ready.
                        context.startForegroundService(service_intent);
                    } catch (ForegroundServiceStartNotAllowedException fssnae) {
                        // could not start the foreground service in the background
                    }
                } else
                    context.startService(service_intent);
            }
        } else {
            PhoneAndroidService.instance().connectivityChanged();
        }
    }
}
