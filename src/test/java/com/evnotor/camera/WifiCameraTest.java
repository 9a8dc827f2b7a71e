/*
 * Tests the WiFi camera path against an MjpegCameraServer at Constants.CAMERA_URL that serves two
 * solid-colour 320x240 JPEG frames. AppDriver starts the app, and WiFi is reported as active
 * before row 0 is tapped; the tests then drive the PlayActivity that tap starts.
 * watchDefaultCamera is the shared entry point and stores the server in the camera field, so
 * @After stops it even when a test fails. Media checks list the WiFi-Evnotor folder, and the MP4
 * check also runs the host's ffprobe and counts only a zero exit code. One test calls the private
 * transTime by reflection on an activity that was never started.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.record.MjpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.MjpegCameraServer;

/** Watch, snapshot and record the default WiFi camera through the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiCameraTest {
    /**
     * Set only by watchDefaultCamera; it stays null in tests that start no server, hence the null
     * check in stopCamera.
     */
    private MjpegCameraServer camera;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    @Test
    public void tappingDefaultCameraOnWifiOpensPlayAndAFrameArrives() throws Exception {
        PlayActivity play = watchDefaultCamera();
        // A width of 320 matches the served frames, which shows that a served frame was actually
        // decoded.
        assertEquals(320, mjpegView(play).getBitmap().getWidth());
        AppDriver.destroy(play);
        assertTrue(AppDriver.cancelled(play, "timer", "hide_timer"));
    }

    @Test
    public void leavingWhileRecordingEndsItAndPutsTheControlsBack() throws Exception {
        PlayActivity play = watchDefaultCamera();
        View recorder = play.findViewById(R.id.recorder);
        recorder.performClick();
        assertTrue(waitFor(() -> recorder.getVisibility() == View.INVISIBLE, 5)); // blinking
        // Pausing in the middle of a recording must end it and restore the controls.
        AppDriver.pauseAndResume(play);
        assertEquals(View.VISIBLE, recorder.getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.record_wrap).getVisibility());
        // hide_timer must still be live after pause and resume, unlike after destroy.
        assertFalse(AppDriver.cancelled(play, "hide_timer"));
    }

    @Test
    public void photoSavesTheFrameAsJpeg() throws Exception {
        PlayActivity play = watchDefaultCamera();
        play.findViewById(R.id.photo).performClick();
        assertEquals(play.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
        File[] photos = mediaFiles(".jpg");
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // The centre pixel of a solid frame; either of the two served frames may have been current
        // when the photo was taken.
        int pixel = saved.getPixel(160, 120);
        assertTrue(Color.red(pixel) > 200 || Color.blue(pixel) > 200); // a red or a blue frame
    }

    @Test
    public void recordingForThreeSecondsLeavesAnMp4() throws Exception {
        PlayActivity play = watchDefaultCamera();
        play.findViewById(R.id.recorder).performClick();
        long end = System.currentTimeMillis() + 3000;
        // Records for 3 s of real time while waitFor keeps the main looper running.
        waitFor(() -> System.currentTimeMillis() > end, 5);
        play.findViewById(R.id.recorder).performClick();
        // The file may exist before it is complete, and ffprobe fails on a partial file, so both
        // checks are retried for up to 40 s.
        assertTrue("no readable MP4", waitFor(() -> {
            File[] videos = mediaFiles(".MP4");
            return videos.length == 1 && ffprobe(videos[0]);
        }, 40));
    }

    @Test
    public void unreachableCameraShowsTheWarning() throws Exception {
        // No server is started in this test, so the camera cannot be reached.
        MainActivity main = startMain();
        // Stored so the wait below detects a dialog created after the tap rather than one already
        // present.
        Dialog before = ShadowDialog.getLatestDialog();
        tapCamera(main, 0);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before, 10));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.not_connect_wifi_camera),
                ((TextView) warning.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void transTimeFormatsMillisecondsAsMinutesAndSeconds() throws Exception {
        // transTime is private, so reflection is used, and it is called on an instance built with
        // new that has no lifecycle.
        Method transTime = PlayActivity.class.getDeclaredMethod("transTime", int.class);
        transTime.setAccessible(true);
        PlayActivity play = new PlayActivity();
        assertEquals("00:00", transTime.invoke(play, 0));
        // Partial seconds are dropped, not rounded: 7500 ms gives 7 s, and 59999 ms gives 00:59,
        // not 01:00.
        assertEquals("00:07", transTime.invoke(play, 7500));
        assertEquals("00:59", transTime.invoke(play, 59999));
        // 125000 ms is 125 s, which is 2 min 5 s.
        assertEquals("02:05", transTime.invoke(play, 125000));
        assertEquals("12:34", transTime.invoke(play, 754000));
    }

    private PlayActivity watchDefaultCamera() throws Exception {
        camera = new MjpegCameraServer(Constants.CAMERA_URL,
                Arrays.asList(jpeg(320, 240, Color.RED), jpeg(320, 240, Color.BLUE)));
        camera.start();
        MainActivity main = startMain();
        tapCamera(main, 0);
        // peek does not consume the started intent, so the get on the next line can still read it.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        View progress = play.findViewById(R.id.progressBar);
        // Ready means the view holds a frame and the progress bar is no longer visible.
        assertTrue(waitFor(() -> mjpegView(play).getBitmap() != null
                && progress.getVisibility() != View.VISIBLE, 10));
        return play;
    }

    /** Starts the app as the launcher does, with its permissions granted. */
    static MainActivity startMain() {
        // Permissions are granted before start so the app does not stop at a permission request.
        AppDriver.grantPermissions();
        return AppDriver.start();
    }

    /** Reports WiFi as the active network and taps the camera row. */
    static void tapCamera(MainActivity main, int row) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must be a connected WiFi one when the row is tapped.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ListView list = main.findViewById(R.id.listCameras);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Runs the main looper and waits, at most the given seconds, for background work. */
    static boolean waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L;
             !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    static File jpeg(int width, int height, int color) throws Exception {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills the whole bitmap with one colour, so any pixel of the served frame has
        // that colour.
        frame.eraseColor(color);
        File file = File.createTempFile("frame", ".jpg");
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static MjpegView mjpegView(PlayActivity play) {
        ViewGroup frame = play.findViewById(R.id.frameLayout);
        // The MjpegView is found by type among the frame layout's children, and the first match is
        // returned.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof MjpegView) return (MjpegView) frame.getChildAt(i);
        }
        // Fails the test with a clear message instead of a later NullPointerException.
        throw new AssertionError("no MjpegView");
    }

    private static File[] mediaFiles(String suffix) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "WiFi-Evnotor")
                .listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when the folder is missing; an empty array keeps the length
        // checks working.
        return files == null ? new File[0] : files;
    }

    private static boolean ffprobe(File video) {
        try {
            // Exit code 0 means ffprobe read the file without errors.
            return new ProcessBuilder("ffprobe", "-v", "error", video.getPath())
                    .redirectErrorStream(true).start().waitFor() == 0;
        } catch (Exception e) {
            // Any failure to run the program, such as ffprobe not being installed, counts as
            // unreadable, so the polling test times out and fails.
            return false;
        }
    }
}
