/*
 * ImageView whose measured height is half the width the parent offers, whatever height was
 * requested.
 */
package com.evnotor.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RectLayout extends ImageView {

	public RectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division: 720 gives 360, and 721 also gives 360.
		int height = width / 2;
		setMeasuredDimension(width, height);//这一句是关键
	}

}
