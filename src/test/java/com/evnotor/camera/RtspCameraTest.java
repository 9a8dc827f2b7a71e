/*
 * Exercises RTSPPlayActivity, the ffmpeg copy made by SplashActivity, and the VideoClass and
 * USBVideoClass recorders under Robolectric with native graphics. The host's ffmpeg and ffprobe
 * binaries are run to make and inspect real media. Every test works in the WiFi-Evnotor folder of
 * external storage, which is mounted before each test. Tests that need a live MJPEG source start
 * MjpegCameraServer, and the After hook stops it. play() opens the player and supplies a surface
 * texture, while record() drives the recorder button and returns ffprobe's stream list. Private
 * members are reached by reflection.
 */
package com.evnotor.camera;

import static com.evnotor.camera.WifiCameraTest.jpeg;
import static com.evnotor.camera.WifiCameraTest.startMain;
import static com.evnotor.camera.WifiCameraTest.tapCamera;
import static com.evnotor.camera.WifiCameraTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.record.USBVideoClass;
import com.evnotor.camera.record.VideoClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import stubs.MjpegCameraServer;

/** RTSP cameras, the ffmpeg the splash copies, and the recorders' rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RtspCameraTest {
    /** No RTSP server here: ffprobe is refused, so the player hands on to the host's MediaPlayer. */
    private static final String RTSP_URL = "rtsp://127.0.0.1:8554/live";
    /**
     * Photos, recordings and the recorders' temp folders all live under this folder, so the
     * listings below search it.
     */
    private final File media = new File(Environment.getExternalStorageDirectory(), "WiFi-Evnotor");
    private MjpegCameraServer camera;
    /**
     * Cleared by the refused-microphone test, so record() skips writing the AAC file that a
     * working microphone would have left.
     */
    private boolean microphone = true;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopCamera() {
        // Only tests that call record() set camera, so it is null elsewhere.
        if (camera != null) camera.stop();
    }

    @Test
    public void rtspRowPlaysAndPhotoSavesAJpeg() throws Exception {
        // Registers media info for the url with duration and preparation delay both 0, so the
        // shadow MediaPlayer accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RTSP_URL), new ShadowMediaPlayer.MediaInfo(0, 0));
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listCameras);
        // The new row is appended, so its index is the count taken before adding. waitFor covers a
        // save that completes asynchronously.
        int row = list.getAdapter().getCount();
        main.findViewById(R.id.btnAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.ip_camera_name)).setText("Pipe");
        ((EditText) add.findViewById(R.id.ip_camera_url)).setText(RTSP_URL);
        add.findViewById(R.id.add_save).performClick();
        assertTrue(waitFor(() -> list.getAdapter().getCount() == row + 1, 10));

        tapCamera(main, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RTSPPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(RTSP_URL, intent.getStringExtra(RTSPPlayActivity.INTENT_EXTRA_URL));
        assertEquals("Pipe", intent.getStringExtra(RTSPPlayActivity.INTENT_EXTRA_NAME));
        RTSPPlayActivity play = play(intent);

        play.findViewById(R.id.photo).performClick();
        assertEquals(play.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
        File[] photos = media.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
        // The saved photo is exactly as wide as the TextureView, which shows that the picture is
        // taken from the surface.
        assertEquals(play.findViewById(R.id.surface).getWidth(), saved.getWidth());

        // After pause and resume, the reflected mMediaPlayer must again be non-null and playing,
        // which is checked through Vitamio's MediaPlayer type.
        AppDriver.pauseAndResume(play);
        Field player = RTSPPlayActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        assertTrue(waitFor(() -> {
            try {
                return player.get(play) != null && ((io.vov.vitamio.MediaPlayer) player.get(play)).isPlaying();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10));
        AppDriver.destroy(play);
        // Destroying the player must have cancelled all three named timers.
        assertTrue(AppDriver.cancelled(play, "timer", "hide_timer", "checkWifiTimer"));
    }

    @Test
    public void recordingWithAudioStopsIntoAnMp4() throws Exception {
        // ffprobe prints one codec_type per stream line, so "video" then "audio" means the MP4
        // holds both streams.
        assertEquals("video\naudio\n", record(true));
    }

    @Test
    public void recordingWithoutAudioStopsIntoAnMp4() throws Exception {
        assertEquals("video\n", record(false));
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void recordingWithARefusedMicrophoneStopsIntoAnMp4WithoutSound() throws Exception {
        // Even though hasAudio is requested, the shadow's failing prepare and stop must leave a
        // video-only MP4.
        microphone = false;
        assertEquals("video\n", record(true));
    }

    /** The host's MediaRecorder when the microphone is refused: prepare fails, and so does stop, as nothing records. */
    @Implements(MediaRecorder.class)
    public static class RefusedMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("microphone refused");
        }

        @Implementation
        protected void stop() {
            throw new IllegalStateException("not recording");
        }
    }

    /** Records the stand-in camera's stream for 3 s and returns the stream types of the one saved MP4. */
    private String record(boolean hasAudio) throws Exception {
        // A single red 320x240 frame is served at Constants.CAMERA_URL, which is also the url
        // given to the player.
        camera = new MjpegCameraServer(Constants.CAMERA_URL, Collections.singletonList(jpeg(320, 240, Color.RED)));
        camera.start();
        MainActivity main = startMain();
        RTSPPlayActivity play = play(new Intent(main, RTSPPlayActivity.class)
                .putExtra(RTSPPlayActivity.INTENT_EXTRA_URL, Constants.CAMERA_URL)
                .putExtra(RTSPPlayActivity.INTENT_EXTRA_NAME, "Pipe").putExtra("language", "English")
                .putExtra("hasAudio", hasAudio));

        View recorder = play.findViewById(R.id.recorder);
        // The first click starts recording and the second stops it. After the stop, the button
        // must be clickable again.
        recorder.performClick();
        // Robolectric's MediaRecorder records nothing: the microphone's take goes where the app set it
        if (hasAudio && microphone) {
            // ffmpeg's lavfi sine source writes 3 s of ADTS AAC to audio/rtsptemp.aac, and it must
            // exit with 0.
            assertEquals(0, run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine", "-t", "3",
                    "-c:a", "aac", "-f", "adts", new File(media, "audio/rtsptemp.aac").getPath()));
        }
        Thread.sleep(3000);
        recorder.performClick();
        assertTrue(recorder.isClickable());

        File[] videos = videos();
        assertEquals(1, videos.length);
        // With -of csv=p=0, ffprobe prints only the value, one line per stream, so the result can
        // be compared as text.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", videos[0].getPath()).start();
        return new String(probe.getInputStream().readAllBytes());
    }

    @Test
    public void splashLeavesTheAppsFfmpegExecutable() throws Exception {
        // FFMPEGPATH is cleared first to show that the splash itself sets it to "ffmpeg" in the
        // parent of the files dir. The file must be executable and must run -version with exit
        // code 0.
        Constants.FFMPEGPATH = "";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(splash.getFilesDir().getParent() + "/ffmpeg", Constants.FFMPEGPATH);
        assertTrue(new File(Constants.FFMPEGPATH).canExecute());
        assertEquals(0, run(Constants.FFMPEGPATH, "-version"));
    }

    @Test
    public void recordTimeIsMinutesAndSecondsAndVideoKeepsItsAspectRatio() throws Exception {
        RTSPPlayActivity play = Robolectric.buildActivity(RTSPPlayActivity.class).setup().get();
        Method transTime = RTSPPlayActivity.class.getDeclaredMethod("transTime", int.class);
        transTime.setAccessible(true);
        // transTime takes milliseconds and truncates to whole seconds: 9500 gives 00:09, 65000
        // gives 01:05 and 725000 gives 12:05.
        assertEquals("00:09", transTime.invoke(play, 9500));
        assertEquals("00:10", transTime.invoke(play, 10000));
        assertEquals("01:05", transTime.invoke(play, 65000));
        assertEquals("12:05", transTime.invoke(play, 725000));

        Method adjust = RTSPPlayActivity.class.getDeclaredMethod("adjustAspectRatio", int.class, int.class);
        adjust.setAccessible(true);
        TextureView view = play.findViewById(R.id.surface);
        // Trace with a 1280x720 view. A 640x480 video scaled to height 720 is 960 wide, so scale x
        // is 960/1280 = 0.75 and the x offset is (1280-960)/2 = 160. A 1920x480 video scaled to
        // width 1280 is 320 high, so scale y is 320/720 = 0.4444 and the y offset is (720-320)/2 =
        // 200.
        view.layout(0, 0, 1280, 720);
        adjust.invoke(play, 640, 480); // narrower than the view: bars left and right
        assertArrayEquals(new float[] {0.75f, 0, 160, 0, 1, 0}, transform(view), 0.001f);
        adjust.invoke(play, 1920, 480); // wider: bars above and below
        assertArrayEquals(new float[] {1, 0, 0, 0, 0.4444f, 200}, transform(view), 0.001f);
    }

    @Test
    public void segmentsAreJoinedInNameOrderAndFrameRateFollowsWidth() throws Exception {
        File clips = new File(media, "temp/video");
        VideoClass wifi = new VideoClass("/WiFi-Evnotor/", false);
        // With no clips in temp/video yet, videoPath returns an empty string.
        assertEquals("", wifi.videoPath());
        // temp3 has no .avi ending and is left out. The rest are ordered by number, so 10 comes
        // after 2, and the paths are joined with "|".
        for (String name : new String[] {"2.avi", "temp3", "10.avi", "0.avi", "1.avi"}) {
            assertTrue(new File(clips, name).createNewFile());
        }
        String p = clips.getPath() + "/";
        assertEquals(p + "0.avi|" + p + "1.avi|" + p + "2.avi|" + p + "10.avi", wifi.videoPath());
        // Pairs of frame width and expected GetZhen: 640 gives 20, 1280 gives 5 and 2592 gives 1.
        // A width of 700 already gives 5.
        int[][] widthToFrames = {{640, 20}, {1280, 5}, {2592, 1}, {700, 5}};
        for (int[] w : widthToFrames) {
            wifi.FirsGetBm(Bitmap.createBitmap(w[0], 2, Bitmap.Config.ARGB_8888));
            assertEquals(w[1], wifi.GetZhen());
        }

        new File(clips, "temp3").delete();
        new File(clips, "0.avi").delete();
        // USBVideoClass lists the same folder by the same rule, so after deleting temp3 and 0.avi
        // only 1, 2 and 10 remain.
        assertEquals(p + "1.avi|" + p + "2.avi|" + p + "10.avi", new USBVideoClass("/WiFi-Evnotor/", false).videoPath());

        // an encoded segment's images are removed
        File images = new File(clips, "temp4");
        images.mkdirs();
        for (int i = 0; i < 3; i++) {
            // The images are named 00000.jpg to 00002.jpg with %05d, inside temp4.
            Files.copy(jpeg(640, 480, Color.RED).toPath(), new File(images, String.format("%05d.jpg", i)).toPath());
        }
        // run() executes on the test thread. Encoding temp4 writes 4.avi, taking the number after
        // "temp". The image folder's removal may come later, hence the waitFor.
        wifi.new ThreadToVideo("temp4").run();
        assertTrue(new File(clips, "4.avi").length() > 0);
        assertTrue(waitFor(() -> !images.exists(), 5));
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void recordersWithARefusedMicrophoneOrAFailedStepMergeStillSaveTheVideo() throws Exception {
        startMain();
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        VideoClass wifi = new VideoClass("/WiFi-Evnotor/", true);
        wifi.FirsGetBm(frame);
        // RecordStart returns 4 for this 640x480 frame, and the USB recorder below returns the
        // same.
        assertEquals(4, wifi.RecordStart());
        Thread.sleep(2000);
        wifi.RecordEnd();
        assertTrue(waitFor(() -> videos().length == 1, 20));

        USBVideoClass usb = new USBVideoClass("/WiFi-Evnotor/", true);
        usb.FirsGetBm(frame);
        assertEquals(4, usb.RecordStart());
        // The step merge fails because no clip exists yet, but RecordEnd must still save a second
        // MP4.
        usb.new ThreadStepToVideo().run(); // no clip yet: the step merge fails
        Thread.sleep(2000);
        usb.RecordEnd();
        assertTrue(waitFor(() -> videos().length == 2, 20));
    }

    private File[] videos() {
        // Saved recordings are named only with digits and hyphens plus an upper-case .MP4, which
        // excludes temp files and photos.
        return media.listFiles((dir, name) -> name.matches("[-0-9]+\\.MP4"));
    }

    /** Opens the player and gives its TextureView a texture, as the host's renderer does. */
    private static RTSPPlayActivity play(Intent intent) throws Exception {
        RTSPPlayActivity play = Robolectric.buildActivity(RTSPPlayActivity.class, intent).setup().get();
        TextureView view = play.findViewById(R.id.surface);
        // Robolectric does not render, so the texture is set and the listener is called by hand.
        // The player counts as ready once the progress bar is GONE.
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        View progress = play.findViewById(R.id.progressBar);
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 20));
        return play;
    }

    private static float[] transform(TextureView view) {
        float[] v = new float[9];
        // getValues fills nine values row by row. The last row, which holds the perspective terms,
        // is left out.
        view.getTransform(new Matrix()).getValues(v);
        return new float[] {v[0], v[1], v[2], v[3], v[4], v[5]};
    }

    private static int run(String... command) throws Exception {
        // Output is merged and discarded so the child never blocks on a full pipe. The result is
        // the process exit code.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }
}
