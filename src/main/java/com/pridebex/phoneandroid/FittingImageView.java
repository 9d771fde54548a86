/*
 * ImageView whose measured size keeps the drawable's aspect ratio while filling either the
 * available width or the available height.
 */
package com.pridebex.phoneandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FittingImageView extends ImageView 
{
	public FittingImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		Drawable drawable = getDrawable();

		if (drawable != null) 
		{
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			int measuredWidth = 0;
			int measuredHeight = 0;
			// Cross-multiplying compares the aspect ratios without division. A relatively wider
			// drawable fills the width. For example, a 200x100 drawable in a 300x300 spec gives
			// width 300 and height (100*300+199)/200 = 150, where the +199 rounds the division up.
			if (drawable.getIntrinsicWidth() * heightSize >= drawable.getIntrinsicHeight()
					* widthSize)
			{
				measuredWidth = widthSize;
				measuredHeight = (drawable.getIntrinsicHeight() * widthSize +
						drawable.getIntrinsicWidth() - 1) /
						drawable.getIntrinsicWidth();
			} 
			else 
			{
				measuredWidth = (drawable.getIntrinsicWidth() * heightSize +
						drawable.getIntrinsicHeight() - 1) /
						drawable.getIntrinsicHeight();
				measuredHeight = heightSize;
			}
			
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
		else
		{
			// Without a drawable there is no ratio to keep, so the default ImageView measuring
			// applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}				  
	}

}
