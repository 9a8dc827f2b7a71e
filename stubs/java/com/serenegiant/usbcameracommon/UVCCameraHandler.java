/*
 * Stand-in for com.serenegiant.usbcameracommon.UVCCameraHandler of the UVC camera driver library,
 * which is not available here. It drives one UVCCamera for a preview screen: open posts
 * OpenCameraCallBackEvent on the app's bus (main thread), startPreview shows the camera's frames
 * on a Surface, captureStill saves the latest frame as <time>.jpg and startRecording/stopRecording
 * pipe the frames into the machine's ffmpeg, giving <time>.MP4 as long as the recording lasted;
 * both land in the app's WiFi-Evnotor/ folder on external storage.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.util.Util;
import com.evnotor.camera.widget.OpenCameraCallBackEvent;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.CameraViewInterface;
import com.squareup.otto.Bus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UVCCameraHandler {
    private static final String TAG = "UVCCameraHandler";
    /** Frames a second of the recorded video; frames are repeated or skipped to keep time. */
    private static final int RECORD_FPS = 5;

    private final CameraViewInterface mCameraView;
    private final int mPreviewMode;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mWidth;
    private int mHeight;
    private Bus mBus;
    private boolean mHasAudio;
    private UVCCamera mCamera;
    private boolean mReleased;

    // latest frame (RGBA) of the open camera
    private final Object mFrameLock = new Object();
    private byte[] mLastFrame;
    private int mFrameWidth;
    private int mFrameHeight;

    private Recorder mRecorder;

    private UVCCameraHandler(final CameraViewInterface cameraView,
                             final int width, final int height, final int previewMode) {
        mCameraView = cameraView;
        mWidth = width;
        mHeight = height;
        mPreviewMode = previewMode;
    }

    /**
     * A handler for a camera shown in cameraView at width x height, sent as previewMode
     * (UVCCamera.FRAME_FORMAT_*). parent and encoderType are not used: recording always goes
     * through ffmpeg.
     */
    public static UVCCameraHandler createHandler(final Activity parent, final CameraViewInterface cameraView,
                                                 final int encoderType, final int width, final int height,
                                                 final int previewMode) {
        return new UVCCameraHandler(cameraView, width, height, previewMode);
    }

    /** The bus that gets OpenCameraCallBackEvent. */
    public synchronized void setBus(final Bus bus) {
        mBus = bus;
    }

    /** Whether a recording gets a sound track (silent: there is no microphone here). */
    public synchronized void setAudio(final boolean hasAudio) {
        mHasAudio = hasAudio;
    }

    /** Preview width for the next open. */
    public synchronized void setWidth(final int width) {
        mWidth = width;
    }

    /** Preview height for the next open. */
    public synchronized void setHeight(final int height) {
        mHeight = height;
    }

    /**
     * Opens the device at the handler's size and preview mode, then posts OpenCameraCallBackEvent
     * on the bus on the main thread. A size the camera refuses throws IllegalArgumentException
     * and leaves the camera closed.
     */
    public void open(final USBMonitor.UsbControlBlock ctrlBlock) {
        // Unlike the library's handler, which hands the open to its own camera thread, this one
        // opens the device on the caller's thread, so a refused device or size throws straight to
        // the caller.
        close();
        final UVCCamera camera = new UVCCamera();
        synchronized (this) {
            if (mReleased) {
                throw new IllegalStateException("already released");
            }
            try {
                camera.open(ctrlBlock);
                camera.setPreviewSize(mWidth, mHeight, mPreviewMode);
            } catch (RuntimeException e) {
                camera.destroy();
                throw e;
            }
            synchronized (mFrameLock) {
                mFrameWidth = mWidth;
                mFrameHeight = mHeight;
            }
            camera.setFrameCallback(mFrameCallback, UVCCamera.PIXEL_FORMAT_RGBX);
            mCamera = camera;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Bus bus;
                synchronized (UVCCameraHandler.this) {
                    bus = mCamera == camera ? mBus : null;
                }
                if (bus != null) {
                    bus.post(new OpenCameraCallBackEvent());
                }
            }
        });
    }

    /**
     * Starts the preview onto surface (a Surface or a SurfaceTexture; null uses the camera view's
     * texture). Does nothing when no camera is open.
     */
    public synchronized void startPreview(final Object surface) {
        if (mCamera == null) {
            Log.w(TAG, "startPreview: camera is not open");
            return;
        }
        Surface display = null;
        if (surface instanceof Surface) {
            display = (Surface) surface;
        } else if (surface instanceof SurfaceTexture) {
            display = new Surface((SurfaceTexture) surface);
        } else if (mCameraView != null && mCameraView.getSurfaceTexture() != null) {
            display = new Surface(mCameraView.getSurfaceTexture());
        }
        mCamera.setPreviewDisplay(display);
        mCamera.startPreview();
    }

    public synchronized boolean isOpened() {
        return mCamera != null;
    }

    public synchronized boolean isRecording() {
        return mRecorder != null;
    }

    /**
     * Saves the latest frame as WiFi-Evnotor/<time>.jpg on external storage, waiting up to a
     * second for the first frame after the preview started. Does nothing without a camera.
     */
    public void captureStill() {
        if (!isOpened()) {
            return;
        }
        final byte[] frame;
        final int width, height;
        synchronized (mFrameLock) {
            if (mLastFrame == null) {
                try {
                    mFrameLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (mLastFrame == null) {
                Log.w(TAG, "captureStill: no frame yet");
                return;
            }
            frame = mLastFrame.clone();
            width = mFrameWidth;
            height = mFrameHeight;
        }
        final File file = new File(mediaDir(), Util.nameofCurrent() + Constants.PICTYPE);
        final int[] colors = new int[width * height];
        for (int i = 0, o = 0; i < colors.length; i++, o += 4) {
            colors[i] = 0xff000000 | (frame[o] & 0xff) << 16 | (frame[o + 1] & 0xff) << 8 | (frame[o + 2] & 0xff);
        }
        final Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Log.i(TAG, "captureStill: " + file);
        } catch (IOException e) {
            Log.e(TAG, "captureStill failed", e);
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Starts recording the camera's frames; does nothing without a camera or while recording. */
    public synchronized void startRecording() {
        if (mCamera == null || mRecorder != null) {
            return;
        }
        final File file = new File(mediaDir(), Util.nameofCurrent() + Constants.VIDEOTYPE);
        final int width, height;
        synchronized (mFrameLock) {
            width = mFrameWidth;
            height = mFrameHeight;
        }
        try {
            // Recording goes through an ffmpeg process here, while the library encodes with
            // Android's MediaCodec and MediaMuxer. Without an ffmpeg on the machine this only logs
            // the IOException, mRecorder stays null and isRecording returns false.
            mRecorder = new Recorder(file, width, height, mHasAudio);
        } catch (IOException e) {
            Log.e(TAG, "startRecording: cannot run ffmpeg", e);
        }
    }

    /** Ends the recording and waits until ffmpeg has written the MP4. */
    public void stopRecording() {
        final Recorder recorder;
        synchronized (this) {
            recorder = mRecorder;
            mRecorder = null;
        }
        if (recorder != null) {
            byte[] lastFrame;
            synchronized (mFrameLock) {
                lastFrame = mLastFrame;
            }
            recorder.finish(lastFrame);
        }
    }

    /** Ends any recording and closes the camera. */
    public void close() {
        stopRecording();
        final UVCCamera camera;
        synchronized (this) {
            camera = mCamera;
            mCamera = null;
        }
        if (camera != null) {
            camera.destroy();
        }
        synchronized (mFrameLock) {
            mLastFrame = null;
        }
    }

    /** Closes the camera; the handler cannot be used again. */
    public void release() {
        close();
        synchronized (this) {
            mReleased = true;
            mBus = null;
        }
    }

    private final IFrameCallback mFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final ByteBuffer frame) {
            final byte[] pixels;
            synchronized (mFrameLock) {
                if (mLastFrame == null || mLastFrame.length != frame.remaining()) {
                    mLastFrame = new byte[frame.remaining()];
                }
                frame.get(mLastFrame);
                pixels = mLastFrame;
                mFrameLock.notifyAll();
            }
            final Recorder recorder;
            synchronized (UVCCameraHandler.this) {
                recorder = mRecorder;
            }
            if (recorder != null) {
                recorder.write(pixels);
            }
        }
    };

    private static File mediaDir() {
        final File dir = new File(Environment.getExternalStorageDirectory().getPath() + Constants.MEDIAPATH);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot make " + dir);
        }
        return dir;
    }

    /**
     * One ffmpeg process turning raw RGBA frames from its standard input into an MP4. Frames are
     * written at RECORD_FPS by the wall clock, so the video lasts as long as the recording did.
     */
    private static final class Recorder {
        private final File mFile;
        private final File mPartFile;
        private final Process mProcess;
        private final OutputStream mInput;
        private final long mStartNanos = System.nanoTime();
        private long mFramesWritten;
        private boolean mFailed;
        private boolean mFinished;

        Recorder(final File file, final int width, final int height, final boolean hasAudio) throws IOException {
            mFile = file;
            mPartFile = new File(file.getPath() + ".part");
            final List<String> cmd = new ArrayList<String>();
            cmd.add("ffmpeg");
            cmd.add("-y");
            cmd.add("-loglevel");
            cmd.add("error");
            cmd.add("-f");
            cmd.add("rawvideo");
            cmd.add("-pix_fmt");
            cmd.add("rgba");
            cmd.add("-s");
            cmd.add(width + "x" + height);
            cmd.add("-framerate");
            cmd.add(String.valueOf(RECORD_FPS));
            cmd.add("-i");
            cmd.add("-");
            // The sound track here is silence made by ffmpeg's anullsrc source; the library's
            // audio encoder records from the microphone instead.
            if (hasAudio) {
                cmd.add("-f");
                cmd.add("lavfi");
                cmd.add("-i");
                cmd.add("anullsrc=channel_layout=mono:sample_rate=44100");
                cmd.add("-c:a");
                cmd.add("aac");
                cmd.add("-shortest");
            }
            cmd.add("-pix_fmt");
            cmd.add("yuv420p");
            cmd.add("-f");
            cmd.add("mp4");
            cmd.add(mPartFile.getPath());
            mProcess = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            mInput = mProcess.getOutputStream();
            final Thread log = new Thread("ffmpeg-log") {
                @Override
                public void run() {
                    try {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Log.d(TAG, "ffmpeg: " + line);
                        }
                    } catch (IOException e) {
                        // the process ended
                    }
                }
            };
            log.setDaemon(true);
            log.start();
            Log.i(TAG, "recording to " + file);
        }

        /** Writes the frame as often as the clock asks for since the start. */
        synchronized void write(final byte[] frame) {
            final long due = (System.nanoTime() - mStartNanos) * RECORD_FPS / TimeUnit.SECONDS.toNanos(1) + 1;
            while (!mFinished && !mFailed && mFramesWritten < due) {
                try {
                    mInput.write(frame);
                    mFramesWritten++;
                } catch (IOException e) {
                    Log.e(TAG, "ffmpeg stopped taking frames", e);
                    mFailed = true;
                }
            }
        }

        /** Fills up to the stop time with the last frame, ends ffmpeg's input and waits for it. */
        synchronized void finish(final byte[] lastFrame) {
            if (lastFrame != null) {
                write(lastFrame);
            }
            mFinished = true;
            try {
                mInput.close();
            } catch (IOException e) {
                Log.w(TAG, "closing ffmpeg's input", e);
            }
            try {
                if (!mProcess.waitFor(30, TimeUnit.SECONDS)) {
                    mProcess.destroy();
                    Log.e(TAG, "ffmpeg did not finish " + mFile);
                } else if (mProcess.exitValue() == 0 && mFramesWritten > 0 && mPartFile.renameTo(mFile)) {
                    Log.i(TAG, "recorded " + mFramesWritten + " frames to " + mFile);
                    return;
                } else {
                    Log.e(TAG, "ffmpeg failed (" + mProcess.exitValue() + ") for " + mFile);
                }
            } catch (InterruptedException e) {
                mProcess.destroy();
                Thread.currentThread().interrupt();
            }
            mPartFile.delete();
        }
    }
}
