/*
 * TextureView that trims one side of the space it is offered so its content area matches a
 * requested width-to-height ratio. setAspectRatio rejects negatives and asks for a new layout only
 * when the value changes. A ratio of 0 is accepted, but onMeasure only acts on values above 0, so
 * 0 and the initial -1 leave measuring to TextureView. onPause and onResume do nothing.
 */
package com.evnotor.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class SimpleUVCCameraTextureView extends TextureView
		implements AspectRatioViewInterface {

	private double mRequestedAspect = -1.0;

	public SimpleUVCCameraTextureView(Context context) {
		this(context, null, 0);
	}

	public SimpleUVCCameraTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleUVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAspectRatio(double aspectRatio) {
		if (aspectRatio < 0) {
			throw new IllegalArgumentException();
		}

		if (mRequestedAspect != aspectRatio) {
			mRequestedAspect = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRequestedAspect > 0) {
			int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
			int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

			final int horizontalPadding = getPaddingLeft() + getPaddingRight();
			final int verticalPadding = getPaddingTop() + getPaddingBottom();

			initialWidth -= horizontalPadding;
			initialHeight -= verticalPadding;

			final double viewAspectRatio = (double) initialWidth / initialHeight;
			// Positive when the requested ratio is wider than the space, so the height is cut.
			// Example: 1000x1000 with 16:9 gives 0.778, and the height becomes 562.
			final double aspectDifference = mRequestedAspect / viewAspectRatio - 1;

			// Differences of up to 1% keep the offered specs.
			if (Math.abs(aspectDifference) > 0.01) {
				if (aspectDifference > 0) {//高过宽
					// height is higher than width
					initialHeight = (int) (initialWidth / mRequestedAspect);
				} else {
					// width is higher than height
					initialWidth = (int) (initialHeight * mRequestedAspect);
				}
				// Padding is added back so the ratio holds for the content area; EXACTLY makes
				// TextureView use these sizes.
				initialWidth += horizontalPadding;
				initialHeight += verticalPadding;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth,
						MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight,
						MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}


}
