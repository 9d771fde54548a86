/*
 * Adds to SlidingTab the same reporting used by the scroll views. When the superclass intercept
 * decision flips, the new value goes to app_disallow_intercept_touch_events, and UP or CANCEL
 * sends false if a grab was active. grabbing_state prevents duplicate calls, and the calls are
 * skipped while no activity instance exists.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PageSlidingTab extends SlidingTab {

	public PageSlidingTab(Context context) {
		super(context);
	}
	
	public PageSlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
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
