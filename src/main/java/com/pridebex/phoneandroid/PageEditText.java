/*
 * An EditText that, while a finger is on it, calls the activity's
 * app_disallow_intercept_touch_events with true, and calls it with false on UP or CANCEL.
 * grabbing_state makes each change send only one call even though MOVE events repeat, and the
 * activity instance is checked for null first. The touch result from EditText is returned
 * unchanged.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class PageEditText extends EditText {

	public PageEditText(Context context) {
		super(context);
	}
	
	public PageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean grabbing_state;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean grabbing = super.onTouchEvent(ev); 
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			if (!grabbing_state) {
				grabbing_state = true;
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().app_disallow_intercept_touch_events(true);
			}
			break;  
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

}
