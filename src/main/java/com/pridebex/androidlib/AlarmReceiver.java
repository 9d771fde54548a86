/*
 * On any alarm broadcast, starts the phone service, as a foreground service from API 26 on, and
 * then brings the launcher activity up in a new task.
 */
package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(context.getString(R.string.app_name), "AlarmReceiver::onReceive");
        Intent service_intent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service_intent);
        else
            context.startService(service_intent);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
        // NO_USER_ACTION marks the launch as not started by the user.
        context.startActivity(new Intent().setClass(context, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
    }
}
