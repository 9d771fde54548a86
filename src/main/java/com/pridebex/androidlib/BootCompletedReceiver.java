/*
 * After boot, starts the phone service only when the boot-autostart setting read through
 * PhoneAndroidService is true; otherwise the broadcast is only logged.
 */
package com.pridebex.androidlib;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The setting is read twice, once for the log and once for the decision.
        Log.e(context.getString(R.string.app_name), "BootCompletedReceiver::onReceive " + PhoneAndroidService.boot_autostart(context));
        if (PhoneAndroidService.boot_autostart(context)) {
            Intent service_intent = new Intent(Intent.ACTION_MAIN);
            service_intent.setClass(context, PhoneAndroidService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                try {
                    // The system can refuse a foreground start made from the background. The
                    // exception is swallowed so the receiver does not fail, and the service simply
                    // stays stopped.
                    context.startForegroundService(service_intent);
                } catch (ForegroundServiceStartNotAllowedException fssnae) {
                    // could not start the foreground service in the background
                }
            else
                context.startService(service_intent);
        }
    }
}
