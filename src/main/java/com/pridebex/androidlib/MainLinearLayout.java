/*
 * A LinearLayout that records its screen offset and size while not full screen. Once
 * PhoneAndroidActivity.isFullScreen is set, it measures itself taller by that offset so its
 * content still covers the screen. On API 28+ with a display cutout whose top safe inset is
 * nonzero, the shared offset is forced to 0 and normal measuring applies. Inside a
 * proximity-dependent activity, children's touches are swallowed while proximityTouch() returns
 * true.
 */
package com.pridebex.androidlib;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pridebex.phoneandroid.PhoneAndroidActivity;

public class MainLinearLayout extends LinearLayout {

    /**
     * Marks a gesture currently being swallowed. It is set on intercept and cleared on ACTION_UP
     * or ACTION_CANCEL.
     */
    boolean grabbing;
    int[] last_location = new int[2];
    int last_width;
    int last_height;

    public MainLinearLayout(Context context) {
        super(context);
        // The cutout check also runs on every layout pass, so the shared padding is reset to 0
        // even without a size change.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (Build.VERSION.SDK_INT >= 28 && getRootWindowInsets() != null && getRootWindowInsets().getDisplayCutout() != null && getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0)
                    PhoneAndroidActivity.fullScreenPadding = 0;
            }
        });
    }

    public MainLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (Build.VERSION.SDK_INT >= 28 && getRootWindowInsets() != null && getRootWindowInsets().getDisplayCutout() != null && getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0)
                    PhoneAndroidActivity.fullScreenPadding = 0;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (PhoneAndroidActivity.sProximityDependentActivities.contains(getContext())) {
            // Evaluated again for each intercept call. A true result cancels the child's gesture,
            // and the remaining events arrive at onTouchEvent.
            grabbing = PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().proximityTouch();
            return grabbing;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (grabbing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    grabbing = false;
                    break;
                default:
                    break;
            }
        }
        // Every event is consumed while grabbing. The UP or CANCEL that ends the gesture goes to
        // super, since grabbing was just cleared.
        return grabbing || super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (Build.VERSION.SDK_INT >= 28 && getRootWindowInsets() != null && getRootWindowInsets().getDisplayCutout() != null && getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0)
            PhoneAndroidActivity.fullScreenPadding = 0;
        else if (!PhoneAndroidActivity.isFullScreen) {
            // The screen y of the view's top is stored as the padding; a view placed 80 px down
            // sets fullScreenPadding to 80.
            getLocationOnScreen(last_location);
            PhoneAndroidActivity.fullScreenPadding = last_location[1];
            last_width = w;
            last_height = h;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Full screen forces exact sizes from the last non-full-screen measurement, for example
        // 720 wide and 80 + 1100 = 1180 tall. Both values are 0 if onSizeChanged has not recorded
        // any yet.
        if (Build.VERSION.SDK_INT >= 28 && getRootWindowInsets() != null && getRootWindowInsets().getDisplayCutout() != null && getRootWindowInsets().getDisplayCutout().getSafeInsetTop() != 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else if (PhoneAndroidActivity.isFullScreen)
            super.onMeasure(MeasureSpec.makeMeasureSpec(last_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(PhoneAndroidActivity.fullScreenPadding + last_height, MeasureSpec.EXACTLY));
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
