/*
 * A ScrollView that tells the activity through app_disallow_intercept_touch_events when it takes
 * over a gesture and when the gesture ends. A change in the result of the superclass
 * onInterceptTouchEvent is passed on at once, and UP or CANCEL in onTouchEvent clears it.
 * grabbing_state keeps repeated events from sending the same value twice.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class PageScrollView extends ScrollView {

	public PageScrollView(Context context) {
		super(context);
	}
	
	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void doAwakenScrollBars() {
		// Build.VERSION.SDK is the API level as a string; the scroll bars are woken only when the
		// view is visible and that level is at least 5.
		if (getVisibility() == View.VISIBLE)
			if (Integer.parseInt(Build.VERSION.SDK) >= 5)
				awakenScrollBars();
	}

	boolean grabbing_state;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean grabbing = super.onTouchEvent(ev); 
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (grabbing_state) {
				grabbing_state = false;
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().app_disallow_intercept_touch_events(false);
			}
			break;  
		}
		return grabbing; 
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	final boolean grabbing = super.onInterceptTouchEvent(ev);
		if (grabbing_state ^ grabbing) {
			grabbing_state = grabbing;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().app_disallow_intercept_touch_events(grabbing);
		}
		return grabbing;
    }

}
