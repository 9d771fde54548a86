/*
 * A Telecom connection that forwards call actions to PhoneAndroidService, keyed by uuid: answer,
 * hold, mute, speaker or Bluetooth routing, DTMF, reject and hang-up. Most actions run only on API
 * 23+ and reach the service only when it is ready. End actions use a static service call carrying
 * the id returned when the incoming UI was shown. The incoming UI is driven by a Handler-posted
 * runnable: below API 26 ringing schedules it, and when the service is not ready it is started and
 * the display is retried every 100 ms.
 */
package com.pridebex.androidlib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class MyConnection extends Connection {

    public Context context;
    public boolean connected;
    public boolean isShowingIncomingCallUi;
    public boolean incoming;
    private Handler handler;
    /**
     * True while showIncomingCallUiRunnable is posted and not yet cancelled, so the state and UI
     * paths remove it only once.
     */
    private boolean performShowIncomingCallUi;
    public int videoState;
    public boolean claimed;
    public boolean dialing;
    public String uuid;
    public CallAudioState audioState;
    public CallAudioState reportedAudioState;
    /**
     * Holds the value returned by performShowIncomingCallUi and stays 0 until then. It is passed
     * to performEndCallAction on reject, disconnect and abort.
     */
    public int id;

    private Runnable showIncomingCallUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks incoming at run time. While the service is still not ready,
            // onShowIncomingCallUi posts this runnable again, so it repeats every 100 ms until the
            // service is ready.
            if (incoming)
                onShowIncomingCallUi();
        }
    };

    public MyConnection(Context context, boolean incoming) {
        this.context = context;
        this.incoming = incoming;
        isShowingIncomingCallUi = false;
        id = 0;
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        Log.e(context.getString(R.string.app_name), "MyConnection::onStateChanged " + uuid + " state=" + Connection.stateToString(state));
        if (state == Connection.STATE_RINGING) {
            // Below API 26, the UI is triggered from the ringing state with a delay instead of
            // waiting for onShowIncomingCallUi.
            if (Build.VERSION.SDK_INT < 26) {
                if (handler == null)
                    handler = new Handler();
                isShowingIncomingCallUi = true;
                performShowIncomingCallUi = true;
                handler.postDelayed(showIncomingCallUiRunnable, 800); // show the incoming call UI later unless the state changes first
            }
        } else {
            if (isShowingIncomingCallUi) {
                // The showing flag stays set while the keyguard restricts input, so a call that
                // leaves ringing on a locked screen still counts as showing its UI.
                if (!((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                    isShowingIncomingCallUi = false;
                }
                if (performShowIncomingCallUi) {
                    performShowIncomingCallUi = false;
                    handler.removeCallbacks(showIncomingCallUiRunnable);
                }
            }
        }
    }

    /**
     * True from the immediate report of an audio change until the trailing runnable fires 1 s
     * after the last change.
     */
    public boolean debounceAudioState;
    private Runnable audioStateChangedRunnable = new Runnable() {
        @Override
        public void run() {
            audioStateChanged();
            debounceAudioState = false;
        }
    };

    private void audioStateChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only speaker-on and Bluetooth-on are compared, so a move from earpiece to wired
            // headset is not reported. With no earlier report, nothing is sent and the state is
            // only recorded.
            if (reportedAudioState != null && ((audioState.getRoute() == CallAudioState.ROUTE_SPEAKER) != (reportedAudioState.getRoute() == CallAudioState.ROUTE_SPEAKER) || (audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH) != (reportedAudioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH)) && PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performAudioRouteChanged(uuid, audioState.getRoute() == CallAudioState.ROUTE_SPEAKER, audioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH);
            if (reportedAudioState != null && audioState.isMuted() != reportedAudioState.isMuted() && PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performSetMutedCallAction(uuid, audioState.isMuted());
        }
        reportedAudioState = audioState;
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onCallAudioStateChanged " + uuid + " state=" + state.toString());
        audioState = state;
        // For example, changes at 0 ms, 300 ms and 600 ms give one report at 0 ms and one at 1600
        // ms carrying the 600 ms state, because each call posts the runnable again.
        if (!debounceAudioState) {
            audioStateChanged();
            debounceAudioState = true;
        }
        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(audioStateChangedRunnable);
        handler.postDelayed(audioStateChangedRunnable, 1000);
    }

    @Override
    public void onShowIncomingCallUi() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onShowIncomingCallUi " + uuid + " " + PhoneAndroidService.isReady());
        isShowingIncomingCallUi = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady()) {
                if (performShowIncomingCallUi) {
                    performShowIncomingCallUi = false;
                    handler.removeCallbacks(showIncomingCallUiRunnable);
                }
                // Cancels a pending retry first, so the service is asked once. The returned id is
                // kept for the end actions.
                id = PhoneAndroidService.instance().performShowIncomingCallUi(uuid, getAddress() != null ? getAddress().getSchemeSpecificPart() : null, getCallerDisplayName());
            } else {
                Intent service_intent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(service_intent);
                else
                    context.startService(service_intent);
                if (handler == null)
                    handler = new Handler();
                performShowIncomingCallUi = true;
                // Retries through the runnable after 100 ms, once the started service may be
                // ready.
                handler.postDelayed(showIncomingCallUiRunnable, 100);
            }
        }
    }

    @Override
    public void onHold() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performSetHeldCallAction(uuid, true);
            // The local hold state is set whether or not the service was told.
            setOnHold();
        }
    }

    @Override
    public void onUnhold() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performSetHeldCallAction(uuid, false);
            // The connection returns to active even when the service was not ready to hear about
            // it.
            setActive();
        }
    }

    @Override
    public void onStopDtmfTone() {

    }

    @Override
    public void onPlayDtmfTone(char c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the tone start is forwarded; onStopDtmfTone does nothing.
            if (PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performPlayDTMFCallAction(uuid, c);
        }
    }

    @Override
    public void onPostDialContinue(boolean proceed) {

    }

    @Override
    public void onAnswer(int videoState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performAnswerCallAction(uuid);
            // The connection becomes active after the answer is reported, or at once if the
            // service is not ready.
            setActive();
        }
    }

    @Override
    public void onAnswer() {
        // Treats the no-argument answer as audio-only, with video state 0.
        onAnswer(0);
    }

    @Override
    public void onReject(String replyMessage) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onReject " + uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 this does nothing. Otherwise the rejection is reported with the stored
            // id, then the cause is set, and destroy comes last.
            PhoneAndroidService.performEndCallAction(context, uuid, DisconnectCause.REJECTED, id);
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            destroy();
        }
    }

    @Override
    public void onReject() {
        onReject(null);
    }

    @Override
    public void onDisconnect() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onDisconnect " + uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A hang-up from the system reports LOCAL as the cause, the same as abort.
            PhoneAndroidService.performEndCallAction(context, uuid, DisconnectCause.LOCAL, id);
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }
    }

    @Override
    public void onAbort() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onAbort " + uuid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Follows the same end sequence as onDisconnect, with the LOCAL cause.
            PhoneAndroidService.performEndCallAction(context, uuid, DisconnectCause.LOCAL, id);
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        // The remaining callbacks only log the event together with the uuid.
        Log.e(context.getString(R.string.app_name), "MyConnection::onCallEvent " + uuid + " " + event);
    }

    @Override
    public void onHandoverComplete() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onHandoverComplete " + uuid);
    }

    @Override
    public void onDeflect(Uri address) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onDeflect " + uuid);
    }

    @Override
    public void onSeparate() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onSeparate " + uuid);
    }

    @Override
    public void onPullExternalCall() {
        Log.e(context.getString(R.string.app_name), "MyConnection::onPullExternalCall " + uuid);
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
        Log.e(context.getString(R.string.app_name), "MyConnection::onExtrasChanged " + uuid);
    }

}
