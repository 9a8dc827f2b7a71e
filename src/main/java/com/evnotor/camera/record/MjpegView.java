/*
 * The reader and drawing threads share only the volatile bitmap field. ReadThread starts in
 * setSource, parses the HTTP multipart response and replaces bitmap with each decoded part.
 * LoopThread starts in surfaceCreated and is joined in surfaceDestroyed; it draws whatever bitmap
 * holds, sized through setDisplayMode, setScalerate and rotate. stopPlayback, also run on detach,
 * ends the reader. The listener's callbacks run on the reader thread, not the main thread.
 */
package com.evnotor.camera.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/**
 * SurfaceView that shows an MJPEG (multipart/x-mixed-replace) stream. A reader thread decodes
 * every part into the latest frame, and a loop thread draws that frame every 50 ms while the
 * surface exists.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	public final static int SIZE_STANDARD = 1;
	public final static int SIZE_BEST_FIT = 4;
	public final static int SIZE_FULLSCREEN = 8;
	// Written by the reader thread and read by the loop thread and by callers of getBitmap.
	private volatile Bitmap bitmap = null;
	private SurfaceHolder holder;
	private float scalerate = 1.0f;
	LoopThread thread;
	ReadThread readThread;
	private ImjpegViewListener listener = new MjpegViewListener();
	private int displayMode = SIZE_BEST_FIT;
	private int overlayBackgroundColor = Color.BLACK;
	private int degree = 0;
	/**
	 * True at ±90 and ±270 degrees, where drawFrame swaps the view's sides for the fit.
	 */
	private boolean isresize;
	private int px;
	private int py;

	@SuppressWarnings("deprecation")
	private void init() {
		// getHolder() is overridden to return the field, so take the real holder from the superclass
		holder = super.getHolder();
		holder.addCallback(this);
	}

	public MjpegView(Context context) {
		this(context, (AttributeSet) null);
	}

	public MjpegView(Context context, ImjpegViewListener listener) {
		this(context, (AttributeSet) null);
		this.listener = listener;
	}

	public MjpegView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MjpegView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// A Thread can be started only once, so each new surface gets its own loop thread.
		thread = new LoopThread(holder, getContext());
		thread.isRunning = true;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the flag ends the loop after its current pass. Joining waits so the holder is
		// not used after the surface is gone.
		thread.isRunning = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stopping here keeps the reader thread and its connection from outliving the view.
		stopPlayback();
	}

	public Bitmap getBitmap() {
		if (bitmap == null) {
			return null;
		}
		return bitmap;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void setOverlayBackgroundColor(int color) {
		this.overlayBackgroundColor = color;
	}

	/**
	 * Starts reading the stream at url in a new thread; a stream read before is stopped first.
	 */
	public void setSource(String url) {
		// Stopping first means only one reader at a time writes bitmap and calls the listener.
		stopPlayback();
		readThread = new ReadThread(url);
		readThread.start();
	}

	/**
	 * Ends the reader thread without an error callback. The last frame stays for getBitmap.
	 */
	public void stopPlayback() {
		if (readThread != null) {
			readThread.isRunning = false;
			// Disconnecting closes the connection under a read that may be blocked. Because
			// isRunning was cleared first, the reader's ending raises no error callback.
			readThread.close();
			readThread = null;
		}
	}

	class LoopThread extends Thread {
		float radius = 10.0f;
		SurfaceHolder surfaceHolder;
		Paint paint;
		volatile boolean isRunning;
		Context context;

		public LoopThread(SurfaceHolder surfaceHolder, Context context) {
			this.surfaceHolder = surfaceHolder;
			this.context = context;
			this.isRunning = false;
			paint = new Paint();
			paint.setFilterBitmap(true);
		}

		@Override
		public void run() {
			Canvas canvas = null;
			while (isRunning) {
				try {
					synchronized (surfaceHolder) {
							// 锁定整个画布，在内存要求比较高情况下，建议参数为一个Rect对象
						canvas = surfaceHolder.lockCanvas();
						// lockCanvas returns null while the surface is not ready; that pass then
						// only sleeps and tries again.
						if (canvas != null) {
							drawFrame(canvas, bitmap, paint);
						}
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
						canvas = null;
					}
				}
			}
		}
	}

	/**
	 * Fills the canvas with the overlay colour and draws the frame centred, sized by the display
	 * mode (the frame's own size, best fit keeping its aspect, or the whole view), multiplied by
	 * scalerate and turned by degree. At 90 and 270 degrees the fit uses the view's sides swapped.
	 */
	private void drawFrame(Canvas canvas, Bitmap frame, Paint paint) {
		// The fill runs on every pass, including before the first frame arrives, so the view shows
		// the overlay colour until a frame is decoded.
		canvas.drawColor(overlayBackgroundColor);
		if (frame == null) {
			return;
		}
		// Example at 90 degrees: a 1080x1920 view and a 640x480 frame give vw=1920 and vh=1080, so
		// fit=min(3, 2.25)=2.25 and the frame becomes 1440x1080. After the turn it covers 1080
		// across and 1440 down.
		float vw = isresize ? getHeight() : getWidth();
		float vh = isresize ? getWidth() : getHeight();
		float w = frame.getWidth();
		float h = frame.getHeight();
		if (displayMode == SIZE_BEST_FIT) {
			// Example without rotation: a 1080x1920 view and a 640x480 frame give fit=min(1.6875,
			// 4)=1.6875, so the frame becomes 1080x810. It is drawn from y=555 to y=1365 around
			// the centre 540,960.
			float fit = Math.min(vw / w, vh / h);
			w *= fit;
			h *= fit;
		} else if (displayMode == SIZE_FULLSCREEN) {
			w = vw;
			h = vh;
		}
		w *= scalerate;
		h *= scalerate;
		px = getWidth() / 2;
		py = getHeight() / 2;
		canvas.save();
		// Rotating about the view's centre keeps the frame centred at any angle; save and restore
		// limit the rotation to this one draw.
		canvas.rotate(degree, px, py);
		canvas.drawBitmap(frame, null, new RectF(px - w / 2, py - h / 2, px + w / 2, py + h / 2), paint);
		canvas.restore();
	}

	/**
	 * Reads the multipart stream: each part is a boundary line, header lines, an empty line and
	 * the JPEG. The body is Content-Length bytes when that header is given, else everything up to
	 * the next boundary. A part that does not decode is skipped. The listener hears sucess on the
	 * first frame, hasBitmap on every frame and error when the connection fails or the stream
	 * ends, unless stopPlayback ended it.
	 */
	class ReadThread extends Thread {
		volatile boolean isRunning = true;
		private final String url;
		private HttpURLConnection conn;
		private String boundary;
		private boolean more;

		ReadThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			boolean first = true;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// Five seconds are allowed to connect and ten without data. When either runs out,
				// the call throws and the thread ends with an error callback.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				// getContentType opens the connection, so a refused or timed-out connect throws
				// here. A missing Content-Type throws at indexOf. Both end in the error callback.
				String type = conn.getContentType();
				int i = type.indexOf("boundary=");
				if (i < 0) {
					throw new IOException("not a multipart stream: " + type);
				}
				// For "multipart/x-mixed-replace; boundary=frame", the text after the 9 characters
				// of "boundary=" is cut at the next ";", trimmed and unquoted to "frame", then
				// prefixed to "--frame". A value that already starts with "--" is kept as it is.
				boundary = type.substring(i + 9).split(";")[0].trim().replace("\"", "");
				if (!boundary.startsWith("--")) {
					boundary = "--" + boundary;
				}
				InputStream in = new BufferedInputStream(conn.getInputStream());
				// Skips any preamble up to the first boundary line. False here means no part
				// follows, and the loop never runs.
				more = nextBoundary(in);
				while (isRunning && more) {
					byte[] jpeg = readPart(in);
					if (jpeg == null) {
						break;
					}
					Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
					// A part that fails to decode is dropped and the last good frame stays. A
					// reader stopped meanwhile publishes nothing, and the loop condition then ends
					// it.
					if (frame == null || !isRunning) {
						continue;
					}
					bitmap = frame;
					if (first) {
						first = false;
						listener.sucess();
					}
					listener.hasBitmap(frame);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
			if (isRunning) {
				listener.error();
			}
		}

		void close() {
			if (conn != null) {
				conn.disconnect();
			}
		}

		/**
		 * Reads lines up to the next boundary line. False at the end of the stream or at the
		 * closing boundary.
		 */
		private boolean nextBoundary(InputStream in) throws IOException {
			String line;
			while ((line = readLine(in)) != null) {
				// Any line that begins with the boundary counts, whatever follows it. With
				// boundary "--frame", the line "--frame--" is the closing one and yields false.
				if (line.startsWith(boundary)) {
					return !line.startsWith(boundary + "--");
				}
			}
			return false;
		}

		/**
		 * Body of the part whose boundary line was just read, or null when the stream ends in its
		 * headers. Leaves the stream after the next boundary line; more tells whether a part
		 * follows.
		 */
		private byte[] readPart(InputStream in) throws IOException {
			int length = -1;
			String line;
			// Headers end at the first empty line. Only Content-Length is read, matched without
			// regard to case, taking the value after the 15 characters of its name. A value that
			// is not a number throws and ends the reader with an error callback.
			while ((line = readLine(in)) != null && line.length() > 0) {
				if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			if (line == null) {
				return null;
			}
			if (length >= 0) {
				byte[] data = new byte[length];
				// readFully waits for the whole body or throws when the stream ends first.
				// nextBoundary then skips the CRLF after the body and any lines before the next
				// boundary.
				new DataInputStream(in).readFully(data);
				more = nextBoundary(in);
				return data;
			}
			// No length: collect bytes until CRLF and the boundary. The delimiter starts with CR,
			// which occurs nowhere else in it, so a mismatch can only restart at the current byte.
			byte[] delimiter = ("\r\n" + boundary).getBytes("ISO-8859-1");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int match = 0;
			int b;
			// Example with boundary "--frame": the delimiter is 9 bytes, CR LF followed by the 7
			// boundary characters. Each matching byte advances match, a CR restarts it at 1, and
			// any other mismatch resets it to 0.
			while (match < delimiter.length && (b = in.read()) != -1) {
				out.write(b);
				match = b == delimiter[match] ? match + 1 : (b == delimiter[0] ? 1 : 0);
			}
			byte[] data = out.toByteArray();
			if (match < delimiter.length) {
				more = false;
				return data;
			}
			// Reads the rest of the boundary line: "" after an ordinary boundary, "--" after the
			// closing one.
			line = readLine(in);
			more = line != null && !line.startsWith("--");
			return Arrays.copyOf(data, data.length - delimiter.length);
		}

		private String readLine(InputStream in) throws IOException {
			StringBuilder sb = new StringBuilder();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				if (b != '\r') {
					sb.append((char) b);
				}
			}
			// Returns null only at the end of the stream with nothing read. A last line without LF
			// is still returned, and an empty line gives "".
			if (b == -1 && sb.length() == 0) {
				return null;
			}
			return sb.toString();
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

	}

}
