/*
 * TextureView that takes its size from the screen dimensions in Util rather than from the parent
 * when the aspect code is 1 (4:3) or 2 (16:9). Other codes fall back to the incoming specs. It
 * also applies a cumulative scale to both axes and a rotation that tracks whether the view lies
 * sideways. Exceptions thrown while measuring are printed and not rethrown.
 */
package com.evnotor.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.evnotor.camera.util.Util;
import com.serenegiant.widget.CameraViewInterface;

public class UVCCameraTextureView extends TextureView
		implements AspectRatioViewInterface, CameraViewInterface {

	/**
	 * Holds a code, 1 or 2, rather than a ratio; -1 means none is set, and negatives are not
	 * rejected here.
	 */
	private double mRequestedAspect = -1.0;

	private int px, py;
	/**
	 * Running product of every factor given to setScalerate.
	 */
	private float scalerate = 1.0f;

	private int degree = 0;
	private boolean isresize;

	private Context mContext;

	public UVCCameraTextureView(Context context) {
		this(context, null, 0);
	}

	public UVCCameraTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	public void setAspectRatio(double aspectRatio) {
		if (mRequestedAspect != aspectRatio) {
			mRequestedAspect = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRequestedAspect > 0) {
			try {
				double screenWidth = Util.SCREENWIDTH;
				double screenHeight = Util.SCREENHEIGHT;
				double imageWidth, imageHeight;
				float ratio = 0;
				if (mRequestedAspect == 1 || mRequestedAspect == 2) {
					if (mRequestedAspect == 1) {// w ：h=4 ：3
						ratio = 4f / 3f;
						imageWidth = screenWidth;
						// The sign of 3H - 4W (or 9H - 16W) tells whether the screen is narrower
						// than the ratio: it is positive when W/H < 4/3.
						imageHeight = 3 * screenHeight - screenWidth * 4;
					} else {// w ：h=16 ： 9
						ratio = 16f / 9f;
						imageWidth = screenWidth;
						imageHeight = 9 * screenHeight - screenWidth * 16;
					}

					// An exact match passes the incoming values on unchanged.
					if (imageHeight == 0) {
						setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
					} else if (imageHeight > 0) {// 宽等于高拉伸
						// Example: a 1080x1920 screen at 4:3 gives 5760 - 4320 > 0, so the view
						// becomes 1440 wide and 1080 high.
						imageHeight = imageWidth;
						imageWidth = imageHeight * ratio;

						int width = MeasureSpec.makeMeasureSpec((int) (imageWidth),
								MeasureSpec.EXACTLY);
						int height = MeasureSpec.makeMeasureSpec((int) imageHeight,
								MeasureSpec.EXACTLY);
						setMeasuredDimension(width, height);
					} else if (imageHeight < 0) {// 高等于宽拉伸
						// Example: with a width of 1920, a height of 1080 and a ratio of 4/3, the
						// value here is 3240 - 7680 < 0, so the view measures 1440 wide and 1080
						// high.
						imageWidth = screenHeight * ratio;

						int width = MeasureSpec.makeMeasureSpec((int) imageWidth,
								MeasureSpec.EXACTLY);
						int height = MeasureSpec.makeMeasureSpec((int) screenHeight,
								MeasureSpec.EXACTLY);
						setMeasuredDimension(width, height);
					}
				} else {
					setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setScalerate(float scalerate) {
		// Multiplies, not sets: 1.5 twice gives 2.25.
		this.scalerate *= scalerate;
		setScaleX(this.scalerate);
		setScaleY(this.scalerate);
	}

	/**
	 * Rotates by the given degrees and records whether the view is now
	 * turned sideways (90 or 270 degrees).
	 * 
	 * @param d
	 */
	public void Rotation(int d) {
		// Java's % keeps the sign, so degree can be negative, and abs maps -90 to 90. Angles that
		// are not multiples of 90 leave isresize unchanged.
		degree = (degree + d) % 360;
		d = Math.abs(degree);
		if (d == 0 || d == 180) {
			isresize = false;
		}
		if (d == 90 || d == 270) {
			isresize = true;
		}
		setRotation(degree);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}
}
