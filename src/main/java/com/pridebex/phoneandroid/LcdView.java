package com.pridebex.phoneandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view which provides rendering the LCD screen of a pridebex phone device on the Android platform.
 */
public class LcdView extends View {
	
	/**
	 * Width of this view.
	 */
	private int myWidth;
	
	/**
	 * Height of this view.
	 */
	private int myHeight;
	
	/**
	 * X scaling factor of the LCD bitmap.
	 */	
	private float myScaleX;
	
	/**
	 * Y scaling factor of the LCD bitmap.
	 */	
	private float myScaleY;
	
	/**
	 * X pivot point used for scaling this view.
	 */
	private float myPivotX;
	
	/**
	 * Y pivot point used for scaling this view.
	 */
	private float myPivotY;
	
	/**
	 * Bitmap to render the LCD screen into.
	 */
	private Bitmap mBitmap;
	
	
	/**
	 * Constructor
	 */
	public LcdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// determine width/height, default is 320x240 times the scaling factors
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LcdView);
		
		// Indices are positions in R.styleable.LcdView and must match its attribute order.
		myScaleX = a.getFloat(4, 1f);
		myScaleY = a.getFloat(5, 1f);
		
		myWidth = a.getDimensionPixelSize(0, (int)(320 * myScaleX));
		myHeight = a.getDimensionPixelSize(1, (int)(240 * myScaleY));
		
		myPivotX = a.getDimension(2, myWidth / 2f);
		myPivotY = a.getDimension(3, myHeight / 2f);
		
		// setPivot and setScale exist only from API level 11 on.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) { // Android 3.0 or later
		
			// The bitmap keeps the unscaled size and the view scaling stretches it, e.g. scale 2
			// gives a 640x480 view over a 320x240 bitmap.
			mBitmap = Bitmap.createBitmap((int)(myWidth / myScaleX), (int)(myHeight / myScaleY), Bitmap.Config.RGB_565);
			super.setPivotX(myPivotX);
			super.setPivotY(myPivotY);
			super.setScaleX(myScaleX);
			super.setScaleY(myScaleY);
		
		} else {
			
			// view scaling is not available here, so the bitmap covers the full view size
			
			mBitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.RGB_565);
		}
	}
	
	
	/**
	 * Determine measured dimensions of this view.
	 * See Android/Java API documentation.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout's size constraints are ignored; the size is always the one fixed in the
		// constructor.
		setMeasuredDimension(myWidth, myHeight);
	}


	
	/**
	 * Renders this view.
	 * See Android/Java API documentation.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	
		// While the service is not ready, the bitmap's previous content is drawn again.
		if (PhoneAndroidService.isReady()) {
			
			// render the LCD screen into the bitmap
			PhoneAndroidService.instance().doRenderLcd(mBitmap);
		}
		
		// blit the LCD bitmap onto the canvas
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}	
}
