/*
 * Hands HMS push callbacks to PhoneAndroidService, and offers static helpers for the HMS token,
 * the AAID and the push switch. When push_autostart allows it, a new token or an incoming message
 * is packed into an Intent that starts PhoneAndroidService. The service is started in the
 * foreground on API 26+ while a timed partial wake lock is held. LauncherActivity is also opened
 * when no PhoneAndroidActivity instance exists and no calls were reported. The static helpers all
 * run against PhoneAndroidService.instance(), return early unless HMS availability reports
 * SUCCESS, and log results only while PhoneAndroidService.isReady() is true.
 */
package com.pridebex.androidhms;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.HmsMessaging;
import com.huawei.hms.push.RemoteMessage;
import com.huawei.hms.push.SendException;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class MyHmsMessageService extends HmsMessageService {
    /**
     * Codes returned by isHuaweiMobileServicesAvailable; the static helpers compare against
     * SUCCESS, and every other code makes them return without doing anything.
     */
    static final private int hms_api_ConnectionResult_SUCCESS = 0;
    static final private int hms_api_ConnectionResult_SERVICE_MISSING = 1;
    static final private int hms_api_ConnectionResult_SERVICE_VERSION_UPDATE_REQUIRED = 2;
    static final private int hms_api_ConnectionResult_SERVICE_DISABLED = 3;
    static final private int hms_api_ConnectionResult_SERVICE_INVALID = 9;
    static final private int hms_api_ConnectionResult_DEVICE_TOO_OLD = 21;

    /**
     * Created lazily by whichever callback runs first, then reused by both; each acquire uses a
     * 10000 ms timeout so the lock lapses by itself.
     */
    private PowerManager.WakeLock startupWakeLock;

    @Override
    public void onNewToken(String token) {
        // When push autostart is off, the token is only logged and nothing is started.
        boolean hms_enabled = PhoneAndroidService.push_autostart(this);
        Log.e(getString(R.string.app_name), "MyHmsMessageService::onNewToken " + String.valueOf(hms_enabled) );
        if (!hms_enabled) return;

        if (startupWakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
        }
        // Keeps the CPU awake for up to 10 s so the service start below can complete while the
        // device would otherwise sleep.
        startupWakeLock.acquire(10000);
        Intent intentService = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        // The token reaches PhoneAndroidService as the GcmInstanceIDHmsToken extra, next to an
        // empty GcmInstanceIDResult extra.
        intentService.putExtra("GcmInstanceIDResult", "");
        intentService.putExtra("GcmInstanceIDHmsToken", token);
        // From API 26, a service started from the background must be a foreground service; if the
        // system still refuses, the exception is swallowed and this token is not delivered through
        // this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(intentService);
            }
            catch (ForegroundServiceStartNotAllowedException ignored) {
                // App not in a valid state to start foreground service
                // (e.g. started from bg)
            }
        }
        else {
            startService(intentService);
        }

        // The launcher is opened only when no activity instance exists and no calls have been
        // reported; NEW_TASK is required because the start comes from a service context.
        if (PhoneAndroidActivity.instance() == null && !PhoneAndroidService.reported_calls(this)) {
            Intent intent = new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            this.startActivity(intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A null message is logged and dropped before any field is read.
        if (remoteMessage == null) {
            Log.e(getString(R.string.app_name), "MyHmsMessageService::onMessageReceived null");
            return;
        }
        String from = remoteMessage.getFrom();
        boolean hms_enabled = PhoneAndroidService.push_autostart(this);
        Log.e(getString(R.string.app_name), "MyHmsMessageService::onMessageReceived " + String.valueOf(hms_enabled) + " " + String.valueOf(PhoneAndroidActivity.instance() != null) + " " + String.valueOf(PhoneAndroidService.reported_calls(this)));
        if (!hms_enabled) return;

        Intent intentService = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        intentService.putExtra("GcmInstanceIDResult", "");
        intentService.putExtra("GcmMessageReceived", "");
        // The message's data map travels as the payloadData extra, alongside the
        // GcmMessageReceived marker.
        intentService.putExtra("payloadData", remoteMessage.getData());
        // Read before PhoneAndroidService.onMessageReceived runs, so the launcher decision below
        // uses the value from before that call.
        boolean already_reported_calls = PhoneAndroidService.reported_calls(this);
        // Only a true result leads to the wake lock, the service start and the launcher check; on
        // false nothing more happens here.
        if (PhoneAndroidService.onMessageReceived(this, intentService)) {
            if (startupWakeLock == null) {
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            }
            startupWakeLock.acquire(10000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForegroundService(intentService);
                }
                catch (ForegroundServiceStartNotAllowedException ignored) {
                    // App not in a valid state to start foreground service
                    // (e.g. started from bg)
                }
            }
            else {
                startService(intentService);
            }

            // Same launcher rule as in onNewToken, but it uses the reported_calls value saved
            // before the message was handed on.
            if (PhoneAndroidActivity.instance() == null && !already_reported_calls) {
                Intent intent = new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public void onMessageSent(String text) {
        Log.e(getString(R.string.app_name), "MyHmsMessageService::onMessageSent " + text);
    }

    @Override
    public void onSendError(String text, Exception e) {
        // Reads the error code by casting e to SendException, then appends the exception message.
        Log.e(getString(R.string.app_name), "MyHmsMessageService::onSendError " + text + ", ErrCode:"
                + ((SendException) e).getErrorCode() + ", description:" + e.getMessage());
    }

    @Override
    public void onTokenError(Exception e) {
        Log.e(getString(R.string.app_name), "MyHmsMessageService::onTokenError description:" + e.getMessage());
        // Logs first, then passes the error on to the base class.
        super.onTokenError(e);
    }

    /**
     * Requests the AAID through an asynchronous Task; the success and failure listeners only log,
     * and only while the service is ready, since they may fire after it is gone.
     */
    public static void hmsGetAAID() {
        // check
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PhoneAndroidService.instance()) != hms_api_ConnectionResult_SUCCESS) {
            return;
        }

        // get AAID
        Task<AAIDResult> idResult = HmsInstanceId.getInstance(PhoneAndroidService.instance()).getAAID();
        idResult.addOnSuccessListener(new OnSuccessListener<AAIDResult>() {
            @Override
            public void onSuccess(AAIDResult aaidResult) {
                String id = aaidResult.getId();
                if (PhoneAndroidService.isReady()) {
                    Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "getAAID " + id);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (PhoneAndroidService.isReady()) {
                    Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "getAAID", e);
                }
            }
        });
    }

    /**
     * deleteAAID is a blocking call, so it runs on a new thread; any exception is logged rather
     * than thrown to the caller.
     */
    public static void hmsDeleteAAID() {
        // check
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PhoneAndroidService.instance()) != hms_api_ConnectionResult_SUCCESS) {
            return;
        }
        // delete AAID
        new Thread() {
            @Override
            public void run() {
                if (PhoneAndroidService.isReady()) {
                    try {
                        // delete all tokens(AAID) under all the scope
                        HmsInstanceId.getInstance(PhoneAndroidService.instance()).deleteAAID();
                        Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "deleteAAID");
                    } catch (Exception e) {
                        Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "deleteAAID", e);
                    }
                }
            }
        }.start();
    }

    /**
     * getToken blocks, so it runs on its own thread, using the hms_appId string resource and the
     * HCM scope.
     */
    public static void hmsGetToken() {
        // check
        if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PhoneAndroidService.instance()) != hms_api_ConnectionResult_SUCCESS) {
            // if not found HMS
            return;
        }

        // get HMS Token (async)
        new Thread() {
            @Override
            public void run() {
                if(PhoneAndroidService.isReady()) {
                    try {
                        String appId = PhoneAndroidService.instance().getString(R.string.hms_appId);
                        String token = HmsInstanceId.getInstance(PhoneAndroidService.instance()).getToken(appId,"HCM");
                        // A null or empty token is ignored; only a non-empty one is handed to
                        // hmsGetTokenComplete.
                        if (token != null && !token.isEmpty()) {
                            PhoneAndroidService.instance().hmsGetTokenComplete(token);
                        }
                    } catch (Exception e) {
                        // Any failure from getToken or from hmsGetTokenComplete is logged here.
                        Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "getToken", e);
                    }
                }
            }
       }.start();
    }

    /**
     * Mirrors hmsGetToken: the same availability check, the same app id and HCM scope, and a
     * background thread for the blocking deleteToken.
     */
    public static void hmsDeleteToken() {
        if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PhoneAndroidService.instance()) != hms_api_ConnectionResult_SUCCESS) {
            // if not found HMS
            return;
        }

        new Thread() {
            @Override
            public void run() {
                if(PhoneAndroidService.isReady()) {
                    try {
                        String appId  = PhoneAndroidService.instance().getString(R.string.hms_appId);
                        HmsInstanceId.getInstance(PhoneAndroidService.instance()).deleteToken(appId,"HCM");
                        Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "deleteToken success");
                    } catch (Exception e) {
                        Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "deleteToken", e);
                    }
                }
            }
        }.start();
    }

    /**
     * isOn selects turnOnPush or turnOffPush; the result arrives asynchronously in the completion
     * listener, which logs success or the exception message.
     */
    public static void hmsSetReceiveNotifyMsg(boolean isOn) {
        // check
        if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PhoneAndroidService.instance()) != hms_api_ConnectionResult_SUCCESS) {
            return;
        }

        if(isOn) {
            HmsMessaging.getInstance(PhoneAndroidService.instance()).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (PhoneAndroidService.isReady()) {
                        if (task.isSuccessful()) {
                            Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "turnOnPush complete");
                        } else {
                            Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "turnOnPush failed: cause=" + task.getException().getMessage());
                        }
                    }
                }
            });
        } else {
            HmsMessaging.getInstance(PhoneAndroidService.instance()).turnOffPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (PhoneAndroidService.isReady()) {
                        if (task.isSuccessful()) {
                            Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "turnOffPush complete");
                        } else {
                            Log.e(PhoneAndroidService.instance().getString(R.string.app_name), "turnOffPush failed: cause =" + task.getException().getMessage());
                        }
                    }
                }
            });
        }
    }
}
