/*
 * Reacts to Firebase instance ID token refreshes by logging the event and starting the
 * registration intent service.
 */
package com.pridebex.phoneandroid;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Log.d(getString(R.string.app_name), "MyFirebaseInstanceIdService::onTokenRefresh");

        // An explicit intent starts GcmRegisterIntentService, which does the registration work
        // outside this callback.
        Intent gcmIntent = new Intent(this, GcmRegisterIntentService.class);
        startService(gcmIntent);
    }
}
