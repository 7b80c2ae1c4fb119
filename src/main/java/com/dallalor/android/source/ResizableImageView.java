/*
 * Sizes its height from the picture's aspect ratio and the width it is offered.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** An ImageView that keeps its picture's aspect ratio at the width it is given. */
public class ResizableImageView extends ImageView
{
	public ResizableImageView(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable drawable = getDrawable();
		// Drawables with no intrinsic size, such as a ColorDrawable, report -1. The check keeps
		// them out of the division below and lets ImageView measure them.
		if (drawable != null && drawable.getIntrinsicWidth() > 0)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Multiplying before dividing keeps integer precision. A 720×360 picture offered 360
			// px gets 360*360/720 = 180 px, plus the top and bottom padding.
			int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
