package com.evnotor.camera.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView whose loop thread redraws into a fresh bitmap every 50 ms while the surface exists.
 */
public class TestSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private Bitmap bitmap = null;
	private SurfaceHolder holder;
	private float scalerate = 1.0f;
	LoopThread thread;
	private int degree = 0;
	private boolean isresize;
	private int px;
	private int py;

	@SuppressWarnings("deprecation")
	private void init() {
		// getHolder() is overridden to return the field, so take the real holder from the superclass
		holder = super.getHolder();
		holder.addCallback(this);
		thread = new LoopThread(holder, getContext());
	}

	public TestSurfaceView(Context context) {
		this(context, null);
	}

	public TestSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TestSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// LoopThread is created once in init, and a Thread can be started only once.
		thread.isRunning = true;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Clearing the flag ends the loop after its current pass. Joining waits so the holder is
		// not used after the surface is gone.
		thread.isRunning = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public Bitmap getBitmap() {
		if (bitmap == null) {
			return null;
		}
		return bitmap;
	}

	class LoopThread extends Thread {
		float radius = 10.0f;
		SurfaceHolder surfaceHolder;
		Paint paint;
		boolean isRunning;
		Context context;

		public LoopThread(SurfaceHolder surfaceHolder, Context context) {
			this.surfaceHolder = surfaceHolder;
			this.context = context;
			this.isRunning = false;
			paint = new Paint();
			paint.setColor(Color.YELLOW);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void run() {
			Canvas canvas = null;
			while (isRunning) {
				try {
					synchronized (surfaceHolder) {
							// 锁定整个画布，在内存要求比较高情况下，建议参数为一个Rect对象
						canvas = surfaceHolder.lockCanvas();
						// Allocates a new ARGB_8888 bitmap every pass at 4 bytes per pixel, e.g.
						// 1280x720 = 3,686,400 bytes.
						bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
								Bitmap.Config.ARGB_8888);
						new Canvas(bitmap);
						// The sleep happens inside the lock, so the holder stays locked about 50
						// ms per frame.
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (canvas != null) {
						// 释放当前画布
						try {
							surfaceHolder.unlockCanvasAndPost(canvas);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void setScalerate(float scalerate) {
		// Scaling compounds: 2 and then 0.5 gives 1.0 again.
		this.scalerate *= scalerate;
	}

	public void rotate(int degree) {
		this.degree += degree;
		// Java's remainder keeps the sign, so -90 stays -90 and 450 becomes 90. That is why the
		// checks use Math.abs.
		this.degree %= 360;
		if (Math.abs(this.degree) == 0 || Math.abs(this.degree) == 180)
			isresize = false;
		if (Math.abs(this.degree) == 90 || Math.abs(this.degree) == 270)
			isresize = true;
		isresize = isresize;

	}

}
