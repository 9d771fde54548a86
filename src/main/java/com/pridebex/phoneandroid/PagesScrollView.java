/*
 * A horizontal scroll view for paging that never scrolls by itself to show a child rectangle. It
 * delays children's pressed state, and it stops intercepting touches while the activity's
 * lockedPresentation is set.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class PagesScrollView extends HorizontalScrollView {

	public PagesScrollView(Context context) {
		super(context);
	}
 
	public PagesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	@Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 means requests to bring a focused or given child rectangle on screen never
        // move the scroll position.
        return 0;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true; 
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().lockedPresentation 
        		? false : super.onInterceptTouchEvent(ev);
    }

}
