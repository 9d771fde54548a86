/*
 * Touches are intercepted only for contexts in PhoneAndroidActivity.sProximityDependentActivities,
 * and then only when proximityTouch() reports true. Outside full screen the view records its size
 * and screen offset, and in full screen it measures to that size with the offset added to the
 * height.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * custom layout for main screen that allows for ignoring touches based on proximity sensor readout
 * and implements full screen padding
 */
public class MainLinearLayout extends LinearLayout {
	boolean grabbing;
	int last_width, last_height;
	int[] last_location = new int[2];
	
	public MainLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MainLinearLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!PhoneAndroidActivity.sProximityDependentActivities.contains(getContext())) {
			return false;
		} else {
			// Once set, grabbing holds until ACTION_UP or ACTION_CANCEL, and onTouchEvent()
			// consumes every event meanwhile.
			grabbing = PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().proximityTouch();
		}
		return grabbing;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (grabbing) {
				grabbing = false;
			}
		}
		return grabbing || super.onTouchEvent(ev);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!PhoneAndroidActivity.isFullScreen) {
			// remember the screen offset used as padding in full screen mode
			getLocationOnScreen(last_location);
			// The view's top y offset on screen becomes the full screen padding.
			PhoneAndroidActivity.fullScreenPadding = last_location[1];
			last_width = w;
			last_height = h;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (PhoneAndroidActivity.isFullScreen) {
			// With a last height of 1000 and padding of 50, the view measures exactly 1050 high at
			// the last width.
			super.onMeasure(MeasureSpec.makeMeasureSpec(last_width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(last_height+PhoneAndroidActivity.fullScreenPadding, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
