/*
 * Stand-in for com.serenegiant.usb.UVCCamera of the UVC camera driver library, which is not
 * available here (the real one drives the camera through native code). This one opens a device
 * connected by USBMonitor and, while previewing, delivers a plain test frame (colour bars) of the
 * preview size a few times a second: to the frame callback in the pixel format asked for (RGBX
 * or RGB565, the ones the app uses), and drawn onto the preview Surface. Frames stop when the
 * device goes away.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class UVCCamera {
    private static final String TAG = "UVCCamera";

    /** Frame formats of setPreviewSize (how the camera sends its frames over USB). */
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    /** Pixel formats of setFrameCallback this stand-in delivers (the ones the app asks for). */
    public static final int PIXEL_FORMAT_RGBX = 3;     // R, G, B, 0xff
    public static final int PIXEL_FORMAT_RGB565 = 5;   // 16 bits a pixel, little endian (Bitmap RGB_565)

    /** Frames a second while previewing. */
    private static final int FRAME_RATE = 5;

    private static final int[][] SUPPORTED_SIZES = {
            {320, 240}, {640, 480}, {800, 600}, {1024, 768}, {1280, 720}, {1920, 1080}
    };

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mWidth = 640;
    private int mHeight = 480;
    private Surface mPreviewSurface;
    private IFrameCallback mFrameCallback;
    private int mPixelFormat = PIXEL_FORMAT_RGBX;
    private PreviewThread mPreviewThread;

    public UVCCamera() {
    }

    /** Opens the connected device; a closed or missing control block cannot be opened. */
    public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.isClosed()) {
            throw new IllegalStateException("device is not connected");
        }
        close();
        synchronized (this) {
            mCtrlBlock = ctrlBlock;
        }
        Log.d(TAG, "open: " + ctrlBlock.getDevice().getDeviceName());
    }

    /**
     * Sets the preview size and frame format (FRAME_FORMAT_*) of an opened camera. A size the
     * camera does not support (see SUPPORTED_SIZES) or an unknown frame format is refused with
     * IllegalArgumentException. A running preview restarts at the new size.
     */
    public void setPreviewSize(final int width, final int height, final int frameFormat) {
        if (frameFormat != FRAME_FORMAT_YUYV && frameFormat != FRAME_FORMAT_MJPEG) {
            throw new IllegalArgumentException("unsupported frame format " + frameFormat);
        }
        // Here a fixed list decides. The library's UVCCamera has the camera try the size and
        // throws IllegalArgumentException only when that fails.
        if (!isSupportedSize(width, height)) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
        }
        final boolean previewing;
        synchronized (this) {
            if (mCtrlBlock == null) {
                throw new IllegalStateException("camera is not open");
            }
            previewing = mPreviewThread != null;
        }
        if (previewing) {
            stopPreview();
        }
        synchronized (this) {
            mWidth = width;
            mHeight = height;
        }
        if (previewing) {
            startPreview();
        }
    }

    private static boolean isSupportedSize(final int width, final int height) {
        for (int[] size : SUPPORTED_SIZES) {
            if (size[0] == width && size[1] == height) {
                return true;
            }
        }
        return false;
    }

    /** The Surface the preview is drawn on; null draws nothing. */
    public synchronized void setPreviewDisplay(final Surface surface) {
        mPreviewSurface = surface;
    }

    /** Sets who gets the frames and in which PIXEL_FORMAT_*; null stops the calls. */
    public synchronized void setFrameCallback(final IFrameCallback callback, final int pixelFormat) {
        // This stub takes only these two formats and throws for the rest. The library's UVCCamera
        // passes any pixel format on to the camera without this check.
        if (pixelFormat != PIXEL_FORMAT_RGBX && pixelFormat != PIXEL_FORMAT_RGB565) {
            throw new IllegalArgumentException("unsupported pixel format " + pixelFormat);
        }
        mFrameCallback = callback;
        mPixelFormat = pixelFormat;
    }

    /** Starts delivering frames; does nothing when the camera is not open or already previews. */
    public synchronized void startPreview() {
        if (mCtrlBlock == null) {
            Log.w(TAG, "startPreview: camera is not open");
            return;
        }
        if (mPreviewThread != null) {
            return;
        }
        mPreviewThread = new PreviewThread(mCtrlBlock, mWidth, mHeight);
        mPreviewThread.start();
    }

    public void stopPreview() {
        final PreviewThread thread;
        synchronized (this) {
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        if (thread != null) {
            thread.finish();
        }
    }

    /** Stops the preview and lets the device go; the camera can be opened again. */
    public void close() {
        stopPreview();
        synchronized (this) {
            mCtrlBlock = null;
        }
    }

    /** Closes the camera and drops the callback and the preview display. */
    public void destroy() {
        close();
        synchronized (this) {
            mFrameCallback = null;
            mPreviewSurface = null;
        }
    }

    private final class PreviewThread extends Thread {
        private final USBMonitor.UsbControlBlock ctrlBlock;
        private final int width;
        private final int height;
        private volatile boolean running = true;

        PreviewThread(final USBMonitor.UsbControlBlock ctrlBlock, final int width, final int height) {
            super("UVCCamera-preview");
            this.ctrlBlock = ctrlBlock;
            this.width = width;
            this.height = height;
            setDaemon(true);
        }

        void finish() {
            running = false;
            interrupt();
            if (Thread.currentThread() != this) {
                try {
                    join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            final int[] argb = testFrame(width, height);
            Bitmap bitmap = null;
            boolean canDraw = true;
            boolean callbackFailed = false;
            ByteBuffer buffer = null;
            byte[] pixels = null;
            int pixelsFormat = -1;
            while (running && !ctrlBlock.isClosed()) {
                final IFrameCallback callback;
                final int pixelFormat;
                final Surface surface;
                synchronized (UVCCamera.this) {
                    callback = mFrameCallback;
                    pixelFormat = mPixelFormat;
                    surface = mPreviewSurface;
                }
                if (callback != null) {
                    if (pixels == null || pixelsFormat != pixelFormat) {
                        pixels = convert(argb, width, height, pixelFormat);
                        pixelsFormat = pixelFormat;
                        buffer = ByteBuffer.allocateDirect(pixels.length);
                    }
                    buffer.clear();
                    buffer.put(pixels);
                    buffer.flip();
                    try {
                        callback.onFrame(buffer);
                    } catch (Exception e) {
                        if (!callbackFailed) {
                            Log.w(TAG, "frame callback failed (logged once)", e);
                            callbackFailed = true;
                        }
                    }
                }
                if (surface != null && canDraw) {
                    try {
                        if (bitmap == null) {
                            bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
                        }
                        if (surface.isValid()) {
                            final Canvas canvas = surface.lockCanvas(null);
                            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                            surface.unlockCanvasAndPost(canvas);
                        }
                    } catch (Exception e) {
                        // the preview display cannot be drawn on here; frames still go to the callback
                        Log.w(TAG, "cannot draw on the preview display", e);
                        canDraw = false;
                    }
                }
                try {
                    Thread.sleep(1000 / FRAME_RATE);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** Eight vertical colour bars: white, yellow, cyan, green, magenta, red, blue, black. */
    private static int[] testFrame(final int width, final int height) {
        final int[] bars = {0xffffffff, 0xffffff00, 0xff00ffff, 0xff00ff00,
                0xffff00ff, 0xffff0000, 0xff0000ff, 0xff000000};
        final int[] row = new int[width];
        for (int x = 0; x < width; x++) {
            row[x] = bars[x * bars.length / width];
        }
        final int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(row, 0, argb, y * width, width);
        }
        return argb;
    }

    /** The frame in PIXEL_FORMAT_RGB565, or else PIXEL_FORMAT_RGBX. */
    private static byte[] convert(final int[] argb, final int width, final int height, final int pixelFormat) {
        if (pixelFormat == PIXEL_FORMAT_RGB565) {
            final byte[] out = new byte[width * height * 2];
            for (int i = 0, o = 0; i < argb.length; i++) {
                final int c = argb[i];
                final int v = ((c >> 19) & 0x1f) << 11 | ((c >> 10) & 0x3f) << 5 | ((c >> 3) & 0x1f);
                out[o++] = (byte) v;
                out[o++] = (byte) (v >> 8);
            }
            return out;
        }
        final byte[] out = new byte[width * height * 4];
        for (int i = 0, o = 0; i < argb.length; i++) {
            out[o++] = (byte) (argb[i] >> 16);
            out[o++] = (byte) (argb[i] >> 8);
            out[o++] = (byte) argb[i];
            out[o++] = (byte) 0xff;
        }
        return out;
    }
}
