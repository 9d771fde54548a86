/*
 * A two-handle slider view. A down event on a handle grabs it, and move events drag it toward the
 * opposite end. Once it has covered two thirds of the free distance, the listener's onTrigger
 * fires with 1 or 2. onInterceptTouchEvent grabs and onTouchEvent drags, triggers and releases,
 * sharing grabbedHandle and downPosition. Every grab and release also reports onGrabbedStateChange
 * with 1, 2 or 0.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Slider with a left and a right handle. Dragging a handle across the bar triggers it:
 * onTrigger(this, 1) for the left handle, onTrigger(this, 2) for the right one.
 */
public class SlidingTab extends ViewGroup {

	public interface OnTriggerListener {
		void onTrigger(View v, int whichHandle);
		void onGrabbedStateChange(View v, int grabbedState);
	}

	private static final int HORIZONTAL = 0;

	private final boolean horizontal;
	private final ImageView leftHandle;
	private final ImageView rightHandle;
	private ImageView grabbedHandle;
	/**
	 * Touch coordinate along the slider axis at the down event that grabbed the handle; the drag
	 * distance is measured from it.
	 */
	private float downPosition;
	private OnTriggerListener onTriggerListener;

	public SlidingTab(Context context) {
		this(context, null);
	}

	public SlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTab);
		horizontal = a.getInt(R.styleable.SlidingTab_orientation, HORIZONTAL) == HORIZONTAL;
		leftHandle = createHandle(R.drawable.jog_tab_left_selector, a.getResourceId(R.styleable.SlidingTab_iconLeft, 0));
		rightHandle = createHandle(R.drawable.jog_tab_right_selector, a.getResourceId(R.styleable.SlidingTab_iconRight, 0));
		a.recycle();
	}

	private ImageView createHandle(int background, int icon) {
		ImageView handle = new ImageView(getContext());
		handle.setBackgroundResource(background);
		if (icon != 0)
			handle.setImageResource(icon);
		addView(handle);
		return handle;
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		onTriggerListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// Both handles must fit end to end, so the wanted length along the axis is twice the
		// larger handle: 80x60 handles ask for 160x60 horizontally.
		int width = Math.max(leftHandle.getMeasuredWidth(), rightHandle.getMeasuredWidth());
		int height = Math.max(leftHandle.getMeasuredHeight(), rightHandle.getMeasuredHeight());
		if (horizontal)
			setMeasuredDimension(resolveSize(2 * width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
		else
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(2 * height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		// The left handle always sits at the top-left corner; the right one sits at the right
		// edge, or at the bottom edge when vertical.
		leftHandle.layout(0, 0, leftHandle.getMeasuredWidth(), leftHandle.getMeasuredHeight());
		if (horizontal)
			rightHandle.layout(width - rightHandle.getMeasuredWidth(), 0, width, rightHandle.getMeasuredHeight());
		else
			rightHandle.layout(0, height - rightHandle.getMeasuredHeight(), rightHandle.getMeasuredWidth(), height);
	}

	private float position(MotionEvent ev) {
		return horizontal ? ev.getX() : ev.getY();
	}

	/**
	 * Distance the grabbed handle must travel to trigger: two thirds of its way to the other end.
	 */
	private float triggerDistance() {
		// Example: a 300 px wide bar with a 60 px handle gives (300 - 60) * 2 / 3 = 160 px.
		return horizontal ? (getWidth() - grabbedHandle.getWidth()) * 2 / 3f : (getHeight() - grabbedHandle.getHeight()) * 2 / 3f;
	}

	private void setGrabbed(ImageView handle) {
		// Releasing a handle clears its pressed state and drag translation so it snaps back;
		// calling with null therefore means release.
		if (grabbedHandle != null) {
			grabbedHandle.setPressed(false);
			grabbedHandle.setTranslationX(0);
			grabbedHandle.setTranslationY(0);
		}
		grabbedHandle = handle;
		if (handle != null)
			handle.setPressed(true);
		if (onTriggerListener != null)
			onTriggerListener.onGrabbedStateChange(this, handle == leftHandle ? 1 : handle == rightHandle ? 2 : 0);
	}

	private static boolean hit(View handle, MotionEvent ev) {
		return ev.getX() >= handle.getLeft() && ev.getX() < handle.getRight() && ev.getY() >= handle.getTop() && ev.getY() < handle.getBottom();
	}

	/**
	 * Grabs a handle on a down event inside it, and intercepts touches while a handle is held.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ImageView handle = hit(leftHandle, ev) ? leftHandle : hit(rightHandle, ev) ? rightHandle : null;
			if (handle != null) {
				downPosition = position(ev);
				setGrabbed(handle);
			}
		}
		// Returning true while a handle is held takes the rest of the gesture from the children,
		// so moves and the up event reach onTouchEvent.
		return grabbedHandle != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (grabbedHandle == null)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Only movement toward the opposite end counts, clamped at 0, so a handle cannot be
			// dragged outward. For example, a right handle grabbed at x 250 and moved to x 80
			// travels 170, which passes the 160 above.
			float distance = grabbedHandle == leftHandle ? position(ev) - downPosition : downPosition - position(ev);
			distance = Math.max(0, distance);
			if (horizontal)
				grabbedHandle.setTranslationX(grabbedHandle == leftHandle ? distance : -distance);
			else
				grabbedHandle.setTranslationY(grabbedHandle == leftHandle ? distance : -distance);
			if (distance >= triggerDistance()) {
				// The handle is read before setGrabbed(null) clears it, so the listener sees the
				// grab state drop to 0 before onTrigger.
				int whichHandle = grabbedHandle == leftHandle ? 1 : 2;
				setGrabbed(null);
				if (onTriggerListener != null)
					onTriggerListener.onTrigger(this, whichHandle);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setGrabbed(null);
			break;
		}
		return true;
	}
}
