package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import java.util.HashSet;
import java.util.Set;

public class PhoneAndroidActivity extends Activity implements FilterQueryProvider {
    static PhoneAndroidActivity instance;

    /**
     * Locates a page's views: app index, screen, page and control positions, the layout holding
     * them, and the position within it.
     */
    public class config_view_info {
        public int app_id;
        public int screen_pos;
        public int page_pos;
        public int ctrl_pos;
        public ViewGroup parent;
        public int position;
        public config_view_info(int _app_id, int _screen_pos, int _page_pos, int _ctrl_pos, ViewGroup _parent, int _position) {
            app_id = _app_id;
            screen_pos = _screen_pos;
            page_pos = _page_pos;
            ctrl_pos = _ctrl_pos;
            parent = _parent;
            position = _position;
        }
    }
    private PowerManager.WakeLock presentationWakeLock;
    private Handler mHandler;

    private Runnable headsetEndRunnable = new Runnable() {
        public void run() {
            update_phone_screen();
        }
    };

    /**
     * Acts only when the headset was switched in and the phone is off hook. The redraw is posted
     * so it runs on the handler's thread after the queued events are waited for.
     */
    public void onHeadsetEnd(){
        if (PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().hookstateOffhook){
            PhoneAndroidService.instance().hookstateOffhook = false;
            PhoneAndroidService.instance().speakerphoneEnabled = false;
            PhoneAndroidService.instance().microphoneMuted = false;
            PhoneAndroidService.instance().headsetSwitched = false;
        trc("onHeadsetEnd: ONHOOK");
        PhoneAndroidService.instance().forms_event_keypress(148);
        PhoneAndroidService.instance().dtmfActive = false;
        forms_queue_wait();
        mHandler.post(headsetEndRunnable);
        }
    }

    public void onUploadChange() {
        mHandler.post(uploadChangeRunnable);
    }

    /**
     * With docking_switches_hook, connecting power while off hook clears the audio flags. It sends
     * the switch-back keypresses first, then keypress 148, waits for the queue, and only then
     * redraws.
     */
    public void onPowerConnected(){
        if (PhoneAndroidService.isReady()){
            on_display_on_if_charging();
            if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().hookstateOffhook){
                PhoneAndroidService.instance().hookstateOffhook = false;
                PhoneAndroidService.instance().speakerphoneEnabled = false;
                PhoneAndroidService.instance().microphoneMuted = false;
                if (PhoneAndroidService.instance().headsetSwitched){
                    PhoneAndroidService.instance().headsetSwitched = false;
                    PhoneAndroidService.instance().forms_event_keypress(149);
                }
                if (PhoneAndroidService.instance().speakerphoneSwitched){
                    PhoneAndroidService.instance().speakerphoneSwitched = false;
                    PhoneAndroidService.instance().forms_event_keypress(146);
                }
                trc("onPowerConnected: ONHOOK");
               PhoneAndroidService.instance().forms_event_keypress(148);
               PhoneAndroidService.instance().dtmfActive = false;
               forms_queue_wait();
               update_phone_screen();
               // Not forced, so if the sensor still reads near the activity stays dark until far.
               stopProximitySensorForActivity(this, false);
            }
        }
    }

    /**
     * Leaving the dock during call presentation goes off hook (147), then switches to the headset
     * if enabled. The queue is waited for once after both keypresses.
     */
    public void onPowerDisconnected(){
        if (PhoneAndroidService.isReady()){
            if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().hookstateOffhook){
                PhoneAndroidService.instance().hookstateOffhook = true;
                trc("onPowerDisconnected: OFFHOOK");
                PhoneAndroidService.instance().forms_event_keypress(147);
                update_phone_screen();
                if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched){
                    PhoneAndroidService.instance().headsetSwitched = true;
                    PhoneAndroidService.instance().forms_event_keypress(149);
                }
                forms_queue_wait();
            }
            on_display_on_if_charging();
        }
    }
    public void onResetNotify() {
        mHandler.post(onResetNotifyRunnable);
    }

    public void onResetCompleted(){
        // A timed acquire releases itself after 10 s, so no matching release is needed.
        presentationWakeLock.acquire(10000);
    }

    public static boolean isFullScreen = false;
    public static int fullScreenPadding;
    /**
     * Without a sensor this flag doubles as the lock state set by proximityLock and
     * proximityUnlock.
     */
    public static boolean sLastProximitySensorValueNearby;

    private static Sensor sProximitySensor = null;

    /**
     * An activity is in at most one of these sets. Dependent ones follow the sensor, and stopped
     * ones asked to stop while near and wait for far. With a sensor, the listener stays registered
     * while either set is non-empty.
     */
    public static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
    private static Set<Activity> sProximityStoppedActivities = new HashSet<Activity>();

    public static Boolean isProximitySensorNearby(SensorEvent event)
    {
        boolean nearby = false;
        float threshold = 4.001f; // <= 4 cm is near
        float distanceInCm = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();

        // Sensors that only report near or far often have a maximum range at or below 4 cm.
        // Clamping the threshold to that range keeps such readings usable: with a 1.0 cm maximum,
        // 0 is near and 1.0 is far; with a 5 cm maximum, 3 is near and 5 is far.
        if (maxDistance <= threshold)
        {
            threshold = maxDistance;
        }

        // The comparison is strict, so a reading equal to the clamped maximum range always counts
        // as far.
        nearby = distanceInCm < threshold;

        return nearby;
    }

    /**
     * Near darkens the window to 0.1 brightness, goes full screen and pads the content by
     * fullScreenPadding; far restores the default brightness (-1). The audio branches cast to
     * PhoneAndroidActivity, so only that class may be passed once the service is ready and off
     * hook.
     */
    private static void simulateProximitySensorNearby(Activity activity, boolean simulateNearby) {
        Window window = activity.getWindow();

        LayoutParams layoutParams = window.getAttributes();
        View v = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);

        if (simulateNearby) {
            layoutParams.flags |= LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = true;
            v.setPadding(0, fullScreenPadding, 0, 0);
            layoutParams.screenBrightness=0.1f;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(2);
            }
            if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().speakerphoneSwitched){
                PhoneAndroidService.instance().speakerphoneSwitched = false;
                PhoneAndroidService.instance().forms_event_keypress(147);
                ((PhoneAndroidActivity)activity).forms_queue_wait();
            }
        } else {
            layoutParams.flags &= ~LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = false;
            v.setPadding(0, 0, 0, 0);
            layoutParams.screenBrightness=-1;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            // Drops a lock still pending from proximityTouch so it cannot darken the screen again
            // after far.
            instance().mHandler.removeCallbacks(instance().proximityLockRunnable);
            if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().speakerphoneEnabled && !PhoneAndroidService.instance().speakerphoneSwitched){
                PhoneAndroidService.instance().speakerphoneSwitched = true;
                PhoneAndroidService.instance().forms_event_keypress(146);
                ((PhoneAndroidActivity)activity).forms_queue_wait();
            }
        }

        // Changes to the attributes take effect only once written back.
        window.setAttributes(layoutParams);
    }

    /**
     * Applies the latest sensor value to every dependent activity. Parked activities are restored
     * only on far, and the set is then cleared so each is restored once. The last activity seen
     * supplies the Context for unregistering when no dependents remain.
     */
    private static void proximityNearbyChanged() {
        boolean isNearby;
        Activity lastActivity = null;
        boolean nearby = sLastProximitySensorValueNearby;
        for (Activity activity : sProximityDependentActivities) {
            lastActivity = activity;
            isNearby = nearby;
            simulateProximitySensorNearby(activity, isNearby);
        }
        if (!nearby) {
            for (Activity activity : sProximityStoppedActivities) {
                lastActivity = activity;
                isNearby = nearby;
                simulateProximitySensorNearby(activity, isNearby);
            }
            sProximityStoppedActivities.clear();
            if (lastActivity != null && sProximityDependentActivities.isEmpty()) {
                SensorManager sm = (SensorManager) lastActivity.getSystemService(Context.SENSOR_SERVICE);
                sm.unregisterListener(sProximitySensorListener);
                sLastProximitySensorValueNearby = false;
            }
        }
    }

    /**
     * The flag check makes repeated locks no-ops. Only this activity's window is changed, and no
     * audio keypress is sent, unlike simulateProximitySensorNearby.
     */
    public static synchronized void proximityLock(Activity forActivity){
        if (!sLastProximitySensorValueNearby){
            sLastProximitySensorValueNearby = true;
            Window window = forActivity.getWindow();
            LayoutParams layoutParams = window.getAttributes();
            View v = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            layoutParams.flags |= LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = true;
            v.setPadding(0, fullScreenPadding, 0, 0);
            layoutParams.screenBrightness=0.1f;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                forActivity.getWindow().getDecorView().setSystemUiVisibility(2);
            }
            window.setAttributes(layoutParams);
        }
    }

    public static synchronized void proximityUnlock(Activity forActivity){
        if (sLastProximitySensorValueNearby){
            sLastProximitySensorValueNearby = false;
            Window window = forActivity.getWindow();
            LayoutParams layoutParams = window.getAttributes();
            View v = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            layoutParams.flags &= ~LayoutParams.FLAG_FULLSCREEN;
            isFullScreen = false;
            v.setPadding(0, 0, 0, 0);
            layoutParams.screenBrightness=-1;
            if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
                forActivity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            window.setAttributes(layoutParams);
        }
    }

    /**
     * The first activity registers the listener. Later ones join the running listener and are
     * darkened at once if the last value was near. An activity already dependent is left alone,
     * and a parked one is moved back to the dependent set.
     */
    public static synchronized void startProximitySensorForActivity(Activity activity) {
        if (!sProximityDependentActivities.contains(activity)) {
            if (sProximityStoppedActivities.contains(activity)) {
                sProximityStoppedActivities.remove(activity);
            }

            if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) {
                // add this activity as a proximity dependent
                sProximityDependentActivities.add(activity);

                SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                sProximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if(sProximitySensor != null){
                    sm.registerListener(sProximitySensorListener, sProximitySensor, SensorManager.SENSOR_DELAY_UI);
                }
            } else {
                sProximityDependentActivities.add(activity);
                if (sLastProximitySensorValueNearby) {
                    simulateProximitySensorNearby(activity, true);
                }
            }

            // Without a proximity sensor the screen is locked immediately; proximityTouch unlocks
            // it temporarily.
            if(sProximitySensor == null){
                proximityLock(activity);
            }

        }
    }

    /**
     * While the sensor reports near and force is false, the window is not restored. The activity
     * is parked in the stopped set so its screen does not light up until the sensor reports far.
     * With force, it is restored at once. The listener is unregistered only when both sets are
     * empty.
     */
    public static synchronized void stopProximitySensorForActivity(Activity activity, boolean force) {
        if (sProximityDependentActivities.contains(activity)) {
            sProximityDependentActivities.remove(activity);
        } else {
            if (sProximityStoppedActivities.contains(activity)) {
                sProximityStoppedActivities.remove(activity);
            }
        }
        // Uses the current instance's handler, so instance must be set before this is called.
        instance().mHandler.removeCallbacks(instance().proximityLockRunnable);
        if(sProximitySensor != null) {
            if (!sLastProximitySensorValueNearby || force) {
                // reset activity back to non proximity-depended
                simulateProximitySensorNearby(activity, false);

                if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) {
                    SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                    sm.unregisterListener(sProximitySensorListener);
                    sLastProximitySensorValueNearby = false;
                }
            } else {
                // remember the no longer proximity dependent activity,
                // so it is reset when the sensor reports far again.
                sProximityStoppedActivities.add(activity);
            }
        } else {
            proximityUnlock(activity);
        }
    }

    /**
     * Returns the near state as it was before this touch. With a sensor, a touch while near
     * re-arms the lock for 1 s later. Without one, every touch unlocks the screen and re-arms the
     * lock 3 s later, so the screen stays lit only while touches keep coming.
     */
    public boolean proximityTouch(){
        if(sProximitySensor != null) {
            if(sLastProximitySensorValueNearby){
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 1000);
            }
            return sLastProximitySensorValueNearby;
        } else {
            boolean retVal;
            if (sLastProximitySensorValueNearby) {
                proximityUnlock(this);
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 3000);
                retVal = true;
            } else {
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 3000);
                retVal = false;
            }
            return retVal;
        }
    }
    //-------------------------------------------------------
    // Dialing numbers and handling incoming call intents
    //-------------------------------------------------------
    private String new_outgoing_call_address;
    public void dialNumber(String number){
        if (PhoneAndroidService.isReady()){
            PhoneAndroidService.instance().forms_event_dial_number(number);
        }
    }
    private Runnable new_outgoing_call_runnable = new Runnable() {
        public void run() {
            if (PhoneAndroidService.isReady()){
                PhoneAndroidService.instance().dialContact(new_outgoing_call_address);
            }
        }
    };
    public void new_outgoing_call(Intent intent){
        // Marking the intent checked and cancelling the 3 s failure timer before dialing keeps a
        // later registration update from handling the same intent again.
        PhoneAndroidService.instance().outgoingCallIntentChecked = true;
        mHandler.removeCallbacks(outgoingCallIntentRunnable);
        // Any scheme starting with "imto" dials "sip:" plus the last path segment, so a path
        // ending in "alice" dials "sip:alice". Otherwise the scheme-specific part is used, so
        // "tel:1234" dials "1234". getData must be non-null, which both callers check.
        if (intent.getData().getScheme().startsWith("imto")) {
            new_outgoing_call_address = "sip:" + intent.getData().getLastPathSegment();
        }
        else {
            new_outgoing_call_address = intent.getData().getSchemeSpecificPart();
        }
        mHandler.post(new_outgoing_call_runnable);
    }
    private Runnable outgoingCallIntentRunnable = new Runnable() {
        public void run() {
            new_outgoing_call_failed();
        }
    };
    private void new_outgoing_call_failed(){
        PhoneAndroidService.instance().outgoingCallIntentChecked = true;
        mHandler.removeCallbacks(outgoingCallIntentRunnable);
        show_toast(PhoneAndroidService.instance().localized_texts.get(22));
    }
    /**
     * Retries only the launch intent, and only once registration is up; while a call is active or
     * presented it is reported as failed instead. registrationStateRunnable is posted in every
     * case.
     */
    public void registrationState(){
        if (getIntent().getData() != null){
            if (!PhoneAndroidService.instance().outgoingCallIntentChecked){
                if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation){
                    new_outgoing_call_failed();
                } else {
                    if (PhoneAndroidService.instance().registrationStateUp){
                        new_outgoing_call(getIntent());
                    }
                }
            }
        }
        mHandler.post(registrationStateRunnable);
    }
    protected void onNewIntent(Intent newIntent){
       super.onNewIntent(newIntent);
       if (newIntent.getData() != null){
           if (PhoneAndroidService.isReady() && !PhoneAndroidService.instance().outgoingCallIntentChecked){
               if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation){
                   new_outgoing_call_failed();
               } else {
                   if (PhoneAndroidService.instance().registrationStateUp){
                       new_outgoing_call(newIntent);
                   } else {
                       // Gives registration 3 s to come up; if new_outgoing_call does not cancel
                       // this first, failure is reported.
                       mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
                   }
               }
           }
       }
    }
    //------------------------------------------------
    // GET ITEMS
    //------------------------------------------------
    private FormsApp get_forms_app(int appidx){
    // appidx must be a valid index into forms.apps; only a missing service, forms or apps array
    // yields null.
    FormsApp app = null;
    if (PhoneAndroidService.isReady()){
        Forms forms = PhoneAndroidService.instance().forms;
        if (forms != null) {
            if (forms.apps != null) {
                app = forms.apps[appidx];
            }
        }
    }
    return app;
}

    /**
     * Any missing level or a position past the end yields null rather than an exception; positions
     * must be non-negative.
     */
    private FormsScreen get_forms_screen(int appidx, int screenpos){
        FormsScreen screen = null;
        if (PhoneAndroidService.isReady() &&
                PhoneAndroidService.instance().forms != null &&
                PhoneAndroidService.instance().forms.apps != null &&
                PhoneAndroidService.instance().forms.apps[appidx] != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.size() > screenpos){
            screen = PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos);
        }
        return screen;
    }

    private FormsPage get_forms_page(int appidx, int screenpos, int pagepos){
        FormsPage page = null;
        if (PhoneAndroidService.isReady() &&
                PhoneAndroidService.instance().forms != null &&
                PhoneAndroidService.instance().forms.apps != null &&
                PhoneAndroidService.instance().forms.apps[appidx] != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.size() > screenpos &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos) != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.size() > pagepos){
            page = PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos);
        }
        return page;
    }

    private FormsControl get_forms_control(int appidx, int screenpos, int pagepos, int ctrlpos){
        FormsControl ctrl = null;
        if (PhoneAndroidService.isReady() &&
                PhoneAndroidService.instance().forms != null &&
                PhoneAndroidService.instance().forms.apps != null &&
                PhoneAndroidService.instance().forms.apps[appidx] != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.size() > screenpos &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos) != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.size() > pagepos &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos) != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos).controls != null &&
                PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos).controls.size() > ctrlpos){
            ctrl = (FormsControl)PhoneAndroidService.instance().forms.apps[appidx].screens.get(screenpos).pages.get(pagepos).controls.get(ctrlpos);
        }
        return ctrl;
    }

    /**
     * Walks the view tree to find where a page's views live. For screen_pos n, each step p
     * (1..n-1) goes to the child at the index of screen p+1's subdir_parent among screen p's page
     * 0 controls, then to that child's child 1. A page on screen 3 takes two such hops, while
     * screens 0 and 1 resolve to the root itself. Requires forms to be set whenever the service is
     * ready. Returns null if no screen holds the page.
     */
    public config_view_info find_config_page_view(FormsPage page){
        if (PhoneAndroidService.isReady()){
            Forms forms = PhoneAndroidService.instance().forms;
            // contacts
            if (forms.apps[5] != null && forms.apps[5].screens != null){
                for (int screen_pos = 1; screen_pos < forms.apps[5].screens.size(); screen_pos++){
                    if (forms.apps[5].screens.get(screen_pos).pages != null){
                        int page_pos = forms.apps[5].screens.get(screen_pos).pages.indexOf(page);
                        if (page_pos >= 0){
                            LinearLayout root = (LinearLayout)this.findViewById(R.id.tree_direntry_details);
                            LinearLayout root_found = root;
                            for (int p=1; p < screen_pos; p++){
                                int ctrl_pos = forms.apps[5].screens.get(p).pages.get(0).controls.indexOf(forms.apps[5].screens.get(p+1).subdir_parent);
                                root_found = (LinearLayout)root_found.getChildAt(ctrl_pos);
                                root_found = (LinearLayout)root_found.getChildAt(1);
                            }
                            return new config_view_info(5, screen_pos, page_pos, 0, root_found, 0);
                        }
                    }
                }
            }
            // cfg
            if (forms.apps[6] != null && forms.apps[6].screens != null){
                for (int screen_pos = 0; screen_pos < forms.apps[6].screens.size(); screen_pos++){
                    if (forms.apps[6].screens.get(screen_pos).pages != null){
                        int page_pos = forms.apps[6].screens.get(screen_pos).pages.indexOf(page);
                        if (page_pos >= 0){
                            LinearLayout root = (LinearLayout)this.findViewById(R.id.tree_config_details);
                            LinearLayout root_found = root;
                            for (int p=1; p < screen_pos; p++){
                                int ctrl_pos = forms.apps[6].screens.get(p).pages.get(0).controls.indexOf(forms.apps[6].screens.get(p+1).subdir_parent);
                                root_found = (LinearLayout)root_found.getChildAt(ctrl_pos);
                                root_found = (LinearLayout)root_found.getChildAt(1);
                            }
                            return new config_view_info(6, screen_pos, page_pos, 0, root_found, 0);
                        }
                    }
                }
            }
        }
        return null;
    }

}
