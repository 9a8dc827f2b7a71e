/*
 * Shows one bitmap fitted inside the view, lets a single finger pan it and two fingers pinch-zoom
 * it, and lets callers zoom, rotate or reset it from code. The picture's state is its centre (cx,
 * cy) in view coordinates, its fitted size picw by pich, the zoom multiplier rate and the canvas
 * angle degree; onDraw turns these into one rectangle. draw() fits the bitmap using cx and cy, so
 * configAfterLoading must run first, or the fit is skipped while cy is still 0. Panning and
 * zooming only accept positions where the picture still covers both view midlines.
 */
package com.evnotor.camera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PicView extends View {

	private Bitmap bm;
	// 原始中心点坐标
	private float cx, cy, vl, vt, vb, vr;
	/**
	 * Last and current single-finger positions; each move shifts the centre by their difference.
	 */
	private float moveX, moveY, movePreX, movePreY;
	/**
	 * Finger spacing of the current and previous pinch move; their ratio is the zoom step.
	 */
	private float zoomLength, zoomPreLength;
	private float rotateDegree, rotatePreDegree;
	// 原始图片高宽
	private float picw = 0, pich = 0;
	/**
	 * Zoom multiplier on top of the fitted size; reset and resize set it back to 1.
	 */
	private float rate = 1;
	private float degree = 0;
	/**
	 * mvable turns false on the first two-finger move and back to true on ACTION_UP, so panning
	 * stops after a pinch and zoom(MotionEvent) knows a pinch is running; rotateFlag marks that
	 * the next rotation move only sets a baseline.
	 */
	private boolean isDown = true, mvable = true, rotateFlag = true;

	public PicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PicView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
	}

	/**
	 * Call after layout, since the view's size is 0 before it. The bounds are kept in local
	 * coordinates (left and top 0), as touches and drawing are, so vr/2 and vb/2 are the view's
	 * midlines and cx and cy become half the view size.
	 */
	public void configAfterLoading() {
		vl = 0;
		vt = 0;
		vr = this.getWidth();
		vb = this.getHeight();
		cx = (vr - vl) / 2;
		cy = (vb - vt) / 2;
		invalidate();
	}

	/**
	 * Casts truncate toward zero, so cx 540, cy 960, w 1080, h 607.5 gives (0, 656, 1080, 1263).
	 */
	private Rect genRect(float cx, float cy, float w, float h) {
		return new Rect((int) (cx - w / 2), (int) (cy - h / 2),
				(int) (cx + w / 2), (int) (cy + h / 2));
	}

	/**
	 * Does not invalidate or refit, so the change shows only on the next redraw.
	 */
	public void reset() {
		cx = (vr - vl) / 2;
		cy = (vb - vt) / 2;
		rate = 1;
		degree = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (null == canvas) {
			return;
		}
		super.onDraw(canvas);
		Paint pt = new Paint();
		// Rotating first turns both the white fill and the bitmap about the picture centre.
		canvas.rotate(degree, cx, cy);
		canvas.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
		Rect rect = genRect(cx, cy, picw * rate, pich * rate);
		if (null == bm) {
			return;
		} else {
			canvas.drawBitmap(bm, null, rect, pt);
		}
	}

	/**
	 * The previous bitmap is recycled here, so callers must not use it afterwards; a null bitmap
	 * fails at getWidth. rate and degree are left as they were.
	 */
	public void draw(Bitmap bitmap) {
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
		bm = bitmap;
		picw = bm.getWidth();
		pich = bm.getHeight();
		initSize();
		invalidate();
	}

	/**
	 * Fits the picture inside a 2cx by 2cy box, which is the view size while centred, keeping its
	 * ratio. Example: view 1080x1920 and bitmap 4000x3000 give 1.333 > 0.5625, so width fills:
	 * 1080 by 810.
	 */
	private void initSize() {
		if (pich == 0 || cy == 0) {
			return;
		} else if (picw / pich > cx / cy) {
			adjustSizeWithWidth();
		} else {
			adjustSizeWithHeight();
		}
	}

	private void adjustSizeWithWidth() {
		if (pich == 0) {
			return;
		}
		// The ratio is taken before picw is overwritten; pich is then derived from it.
		float r = picw / pich;
		picw = cx * 2;
		pich = picw / r;
	}

	private void adjustSizeWithHeight() {
		if (pich == 0) {
			return;
		}
		float r = picw / pich;
		pich = cy * 2;
		picw = pich * r;
	}

	/**
	 * Used when the picture is turned 90 or 270 degrees, so its width lies along the view's height
	 * and the box is swapped. Example: view 1080x1920 and bitmap 4000x3000 give 1.333 < 1.778, so
	 * height becomes 1080 and width 1440.
	 */
	private void initSizeLand() {
		if (pich == 0 || cy == 0) {
			return;
		} else if (picw / pich > cy / cx) {
			adjustSizeWithWidthLand();
		} else {
			adjustSizeWithHeightLand();
		}
	}

	private void adjustSizeWithWidthLand() {
		if (pich == 0) {
			return;
		}
		float r = picw / pich;
		picw = cy * 2;
		pich = picw / r;
	}

	private void adjustSizeWithHeightLand() {
		if (pich == 0) {
			return;
		}
		float r = picw / pich;
		pich = cx * 2;
		picw = pich * r;
	}

	public void zoom(float factor) {
		// Factors accumulate: 1.1 twice gives a rate of 1.21.
		rate *= factor;
		adjustCenterWhenZoomIn();
		invalidate();
	}

	public void rotate(float d) {
		// The int cast drops fractions and Java's % keeps the sign, so -90 stays -90; resize uses
		// the absolute value, so both ±90 fit sideways. Example: 270 + 180 gives 90.
		degree = ((int) (degree + d)) % 360;
		resize();
		invalidate();
	}

	/**
	 * Recentres, clears zoom and refits for the new orientation from the current picw and pich,
	 * whose ratio is kept.
	 */
	private void resize() {
		cx = (vr - vl) / 2;
		cy = (vb - vt) / 2;
		rate = 1;
		if ((int) Math.abs((degree % 180)) == 0) {
			initSize();
		} else {
			initSizeLand();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both handlers see every event; each returns early on the pointer count it does not
		// handle.
		move(event);
		zoom(event);
		// Consumed, so the moves of the gesture that follow the down reach this view.
		super.onTouchEvent(event);
		return true;
	}

	private void move(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			return;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			movePreX = event.getX();
			movePreY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mvable) {
				break;
			}
			moveX = event.getX();
			moveY = event.getY();
			// Axes are tested separately, so a blocked horizontal step still lets the vertical
			// part through.
			if (isMoveable(moveX - movePreX, 0)) {
				cx += moveX - movePreX;
			}
			if (isMoveable(0, moveY - movePreY)) {
				cy += moveY - movePreY;
			}
			movePreX = moveX;
			movePreY = moveY;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mvable = true;
			break;
		}
	}

	/**
	 * Example: spacing going from 200 to 220 zooms by 1.1. On the first pinch move mvable is still
	 * true, so the baseline is the current spacing and the step is 1.
	 */
	private void zoom(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			zoomLength = spacing(event);
			if (mvable) {
				zoomPreLength = zoomLength;
			}
			// Skips the division when the fingers were at the same point.
			if (zoomPreLength != 0) {
				zoom(zoomLength / zoomPreLength);
			}
			zoomPreLength = zoomLength;
			mvable = false;
		}
	}

	/**
	 * Turns by the change of calDegree between consecutive two-finger moves; after a pointer goes
	 * down or up the first move only records the angle.
	 */
	private void rotate(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			rotateFlag = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			rotateFlag = true;
			break;
		case MotionEvent.ACTION_MOVE:
			rotateDegree = calDegree(event);
			if (rotateFlag) {
				rotatePreDegree = rotateDegree;
			}
			rotate(rotateDegree - rotatePreDegree);
			rotatePreDegree = rotateDegree;
			rotateFlag = false;
			break;
		}
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Angle of the second pointer around (cx, cy) in degrees from 0 to 360, clockwise on screen
	 * because y grows downward. Offsets (10, 10) give 45 and (-10, 10) give 135; the axis cases
	 * avoid dividing by zero.
	 */
	private float calDegree(MotionEvent event) {
		float x1 = event.getX(0);
		float y1 = event.getY(0);
		float x2 = event.getX(1);
		float y2 = event.getY(1);
		float rotate_x = x2 - cx;
		float rotate_y = y2 - cy;
		if (rotate_y == 0) {
			if (rotate_x > 0) {
				return 0;
			} else if (rotate_x < 0) {
				return 180;
			}
		}
		if (rotate_x == 0) {
			if (rotate_y > 0) {
				return 90;
			} else if (rotate_y < 0) {
				return 270;
			}
		}
		if (rotate_x > 0) {
			if (rotate_y > 0) {
				return (float) (Math.atan(Math.abs(rotate_y / rotate_x)) * 180 / Math.PI);
			} else if (rotate_y < 0) {
				return 360 - (float) (Math.atan(Math.abs(rotate_y / rotate_x))
						* 180 / Math.PI);
			}
		} else if (rotate_x < 0) {
			if (rotate_y > 0) {
				return 180 - (float) (Math.atan(Math.abs(rotate_y / rotate_x))
						* 180 / Math.PI);
			} else if (rotate_y < 0) {
				return 180 + (float) (Math.atan(Math.abs(rotate_y / rotate_x))
						* 180 / Math.PI);
			}
		}
		// Reached when the pointer lies exactly on the centre.
		return 0;
	}

	/**
	 * Accepts the shift only if the moved rectangle still straddles both midlines vr/2 and vb/2.
	 * Example: midline 540 and left edge 500 moved by 50 gives 550, so it is refused.
	 */
	private boolean isMoveable(float dx, float dy) {
		Rect rect = genRect(cx + dx, cy + dy, picw * rate, pich * rate);
		if (rect.right - rect.left < vr - vl) {
			if (rect.left > vr / 2) {
				return false;
			}
			if (rect.right < vr / 2) {
				return false;
			}
		} else {
			if (rect.left > vr / 2) {
				return false;
			}
			if (rect.right < vr / 2) {
				return false;
			}
		}

		if (rect.bottom - rect.top < vb - vt) {
			if (rect.top > vb / 2) {
				return false;
			}
			if (rect.bottom < vb / 2) {
				return false;
			}
		} else {
			if (rect.top > vb / 2) {
				return false;
			}
			if (rect.bottom < vb / 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * After zooming, moves the centre so an edge that left a midline passes it by 2 px. Example:
	 * left edge 600 against midline 540 moves cx by 62, to left 538.
	 */
	private void adjustCenterWhenZoomIn() {
		Rect rect = genRect(cx, cy, picw * rate, pich * rate);
		if (rect.right - rect.left < vr - vl) {
			if (rect.left > vr / 2) {
				cx -= rect.left - vr / 2 + 2;
			}
			if (rect.right < vr / 2) {
				cx += vr / 2 - rect.right + 2;
			}
		} else {
			if (rect.left > vr / 2) {
				cx -= rect.left - vr / 2 + 2;
			}
			if (rect.right < vr / 2) {
				cx += vr / 2 - rect.right + 2;
			}
		}

		if (rect.bottom - rect.top < vb - vt) {
			if (rect.top > vb / 2) {
				cy -= rect.top - vb / 2 + 2;
			}
			if (rect.bottom < vb / 2) {
				cy += vb / 2 - rect.bottom + 2;
			}
		} else {
			if (rect.top > vb / 2) {
				cy -= rect.top - vb / 2 + 2;
			}
			if (rect.bottom < vb / 2) {
				cy += vb / 2 - rect.bottom + 2;
			}
		}
	}
}
