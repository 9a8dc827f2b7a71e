/*
 * Stand-in for io.vov.vitamio.MediaPlayer of the Vitamio player library, which is not available
 * here. It opens the data source with the machine's ffprobe (or, when ffprobe is missing or cannot
 * read it, with Android's own MediaPlayer as the host provides it), learns the video size from the
 * stream and reports prepared on the main thread; start/isPlaying keep the playing state. It does
 * not decode pictures onto the Surface.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class MediaPlayer {
    private static final String TAG = "VitamioMediaPlayer";
    private static final int PROBE_TIMEOUT_SECONDS = 15;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private Surface mSurface;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mPreparing;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mReleased;
    private Process mProbe;

    /** preferHWDecoder has no meaning here: nothing is decoded. */
    public MediaPlayer(final Context context, final boolean preferHWDecoder) {
    }

    /** A file path or a stream URL (rtsp, http ...). */
    public synchronized void setDataSource(final String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("no data source");
        }
        mPath = path;
        mPrepared = false;
        mPlaying = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    public synchronized void setSurface(final Surface surface) {
        mSurface = surface;
    }

    /**
     * Opens the data source on a background thread; when the stream can be read,
     * OnPreparedListener is called on the main thread (the listener may be set after this call).
     * A source that cannot be read is logged and never reports prepared.
     */
    public synchronized void prepareAsync() {
        if (mReleased || mPath == null || mPreparing || mPrepared) {
            throw new IllegalStateException("prepareAsync in a wrong state");
        }
        mPreparing = true;
        final String path = mPath;
        final Thread thread = new Thread("vitamio-prepare") {
            @Override
            public void run() {
                final int[] size = openSource(path);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSourceOpened(path, size);
                    }
                });
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void onSourceOpened(final String path, final int[] size) {
        final OnPreparedListener listener;
        synchronized (this) {
            mPreparing = false;
            if (mReleased || !path.equals(mPath)) {
                return;
            }
            if (size == null) {
                Log.e(TAG, "cannot open " + path);
                return;
            }
            mVideoWidth = size[0];
            mVideoHeight = size[1];
            mPrepared = true;
            listener = mOnPreparedListener;
        }
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    /** {width, height} of the first video stream ({0, 0} when it has none), or null if unreadable. */
    private int[] openSource(final String path) {
        final Process probe;
        try {
            // The size comes from ffprobe, or from Android's MediaPlayer when ffprobe is missing
            // or fails, and not from Vitamio's own decoder.
            probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height", "-of", "csv=p=0", path)
                    .redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.w(TAG, "no ffprobe, asking Android's MediaPlayer", e);
            return openWithPlatformPlayer(path);
        }
        synchronized (this) {
            if (mReleased) {
                probe.destroy();
                return null;
            }
            mProbe = probe;
        }
        try {
            probe.getOutputStream().close();
            // its output (a line or a few error lines) fits the pipe, so it is read afterwards
            if (!probe.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "ffprobe gave no answer for " + path);
                probe.destroy();
                return null;
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()));
            final StringBuilder output = new StringBuilder();
            int[] size = null;
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                final String[] parts = line.trim().split(",");
                if (size == null && parts.length >= 2 && parts[0].matches("\\d+") && parts[1].matches("\\d+")) {
                    size = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
                }
            }
            if (probe.exitValue() != 0) {
                Log.w(TAG, "ffprobe " + path + ": " + output.toString().trim() + ", asking Android's MediaPlayer");
                return openWithPlatformPlayer(path);
            }
            return size != null ? size : new int[]{0, 0};
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            probe.destroy();
            return null;
        } finally {
            synchronized (this) {
                mProbe = null;
            }
        }
    }

    private static int[] openWithPlatformPlayer(final String path) {
        final android.media.MediaPlayer player = new android.media.MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return new int[]{player.getVideoWidth(), player.getVideoHeight()};
        } catch (Exception e) {
            Log.w(TAG, "Android's MediaPlayer cannot open " + path, e);
            return null;
        } finally {
            player.release();
        }
    }

    public synchronized void setOnPreparedListener(final OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Stored but never called here, since no playback runs to an end; Vitamio calls it when
     * playback finishes.
     */
    public synchronized void setOnCompletionListener(final OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Stored but never called here; Vitamio reports buffering progress of a stream through it.
     */
    public synchronized void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    /** Starts playing a prepared source. */
    public synchronized void start() {
        if (!mPrepared || mReleased) {
            throw new IllegalStateException("start before prepared");
        }
        // Only the flag changes here. mSurface is stored but never read, and no picture is
        // decoded, whereas Vitamio's start begins decoding and drawing onto the Surface.
        mPlaying = true;
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    /** Video width read from the stream, 0 when unknown. */
    public synchronized int getVideoWidth() {
        return mVideoWidth;
    }

    /** Video height read from the stream, 0 when unknown. */
    public synchronized int getVideoHeight() {
        return mVideoHeight;
    }

    /** Stops, ends a running probe and drops the listeners; the player cannot be used again. */
    public synchronized void release() {
        mReleased = true;
        mPlaying = false;
        mPrepared = false;
        if (mProbe != null) {
            mProbe.destroy();
        }
        mSurface = null;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
    }
}
