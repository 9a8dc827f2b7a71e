/*
 * A test helper with static methods only. splash and main build the two screens with Robolectric,
 * then run the paused main looper forward with idle so their delayed work happens. The file
 * helpers write real JPEG and MP4 files into the media folder before a scan. swipe and longPress
 * feed synthetic MotionEvents and then idle so the resulting callbacks finish.
 */
package com.evnotor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotor.camera.bean.Constants;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the app from its start for the screen tests: the splash as the launcher opens it, the
 * main screen it leads to, the media files the photo and video tabs list, taps and swipes.
 */
final class AppDriver {

    /** Runs the splash with storage mounted and returns the intent it opens MainActivity with. */
    static Intent splash() {
        // Static edit modes left by an earlier test in the same sandbox.
        PhotoFragment.editflag = false;
        VideoFragment.editflag = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-looper tasks due within 3 s of fake time. getNextStartedActivity then returns
        // the intent the splash started, or null if it started none.
        idle(3000);
        return shadowOf(splash).getNextStartedActivity();
    }

    static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A second of fake time lets posts made during setup run before the test looks at the
        // screen.
        idle(1000);
        return main;
    }

    static MainActivity start() {
        return main(splash());
    }

    /** Leaves the screen and comes back, as the host does around another app. */
    static void pauseAndResume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** Ends the screen as the host does once it is finished. */
    static void destroy(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    /** Whether each named Timer field of the screen is cancelled: a cancelled Timer takes no task. */
    static boolean cancelled(Activity screen, String... timers) throws Exception {
        for (String name : timers) {
            // getDeclaredField sees only fields declared on the screen's own class; an unknown
            // name throws NoSuchFieldException.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            try {
                ((Timer) field.get(screen)).schedule(new TimerTask() {
                    public void run() {
                    }
                }, 60000);
                // The first live Timer ends the check with false. That Timer keeps the no-op task,
                // which would run only after 60 s.
                return false;
            } catch (IllegalStateException e) {
                // cancelled
            }
        }
        return true;
    }

    /** Grants what BaseActivity asks for, so the scans of the photo and video tabs run. */
    static void grantPermissions() {
        // The same four permissions as BaseActivity.PERMISSIONS, so its checkPermission returns
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis, running every task due in that
        // span; SystemClock advances with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A file under the app's media folder, its folders made. */
    static File media(String name) {
        // The three parts are joined as plain strings, with no separator added.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + Constants.MEDIAPATH + name);
        file.getParentFile().mkdirs();
        return file;
    }

    static File jpeg(String name) throws IOException {
        File file = media(name);
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static File mp4(String name) throws Exception {
        File file = media(name);
        // Needs ffmpeg on the PATH of the machine running the tests. It writes one second of the
        // lavfi test pattern at 160x120 and 5 frames per second, overwriting any existing file
        // (-y), and errors appear in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=160x120:rate=5", "-t", "1", "-f", "mp4", file.getPath())
                .inheritIO().start();
        if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg failed for " + file);
        return file;
    }

    /** A horizontal drag across the middle of the view. */
    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 10 ms apart. A drag from 900 to 100 passes x=740, 580, 420 and 260 and
            // ends at 100, and UP follows 10 ms after the last move.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
        idle(1000);
    }

    /** Presses the list's row at position until the long-press time passes, then lifts. */
    static void longPress(ViewGroup list, int position) {
        // getChildAt counts the rows currently laid out, so position is an index among visible
        // rows.
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past the tap timeout plus the long-press timeout, with 100 ms to spare, lets the
        // long-press check fire while the finger is still down.
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
