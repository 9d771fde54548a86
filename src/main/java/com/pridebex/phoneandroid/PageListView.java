/*
 * A ListView that reports to the activity, through app_disallow_intercept_touch_events, whether it
 * is taking the current gesture. onInterceptTouchEvent reports true when the list starts
 * intercepting and false if it stops; onTouchEvent reports false on UP or CANCEL. grabbing_state
 * holds the last value sent, so each change is reported once.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class PageListView extends ListView {

	public PageListView(Context context) {
		super(context);
	}
	
	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void doAwakenScrollBars() {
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
		// XOR is true only when the intercept decision differs from the last value sent; e.g.
		// state false and super true reports true, and later true results send nothing.
		if (grabbing_state ^ grabbing) {
			grabbing_state = grabbing;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().app_disallow_intercept_touch_events(grabbing);
		}
		return grabbing;
    }

}
