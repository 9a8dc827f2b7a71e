/*
 * Drives the app's USB camera path under Robolectric, end to end. Each test attaches a fake video
 * device to the shadow UsbManager, starts the splash and main screens, taps row 1 of the camera
 * list and builds the preview screen from the intent that row started. The helpers keep no state
 * of their own and run the main looper in two ways: idle advances simulated looper time, while
 * waitFor polls in wall-clock time for work done off the main thread. Saved photos and videos are
 * found by listing the WiFi-Evnotor folder on external storage, so the @Before step that mounts
 * storage and grants permissions must run first.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** USB cameras from the camera list's row 1, their settings, and the older screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbCameraTest {

    @Before
    public void mountStorageAndGrant() {
        // Storage must report mounted for the photo and video files the tests later look for under
        // WiFi-Evnotor.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granting these permissions up front keeps every screen from stopping at a permission
        // request during a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A composite device (class 239/2/1) with one interface of the given class, e.g. 14 video. */
    static UsbDevice device(int vendorId, int productId, int interfaceClass) {
        // Interface 0 with alternate setting 0, subclass 1 and protocol 0; callers vary only the
        // interface class.
        UsbInterface usbInterface = new UsbInterface(0, 0, "video", interfaceClass, 1, 0);
        // An empty endpoint array instead of an unset one, so anything reading the interface's
        // endpoint count gets 0.
        usbInterface.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // The bus path and serial number are fixed, so devices from this helper differ only in
        // their ids and interface class.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 239, 2, 1,
                "Maker", "Scope", "1.0", new UsbConfiguration[] {configuration}, "SN1",
                false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    /** Attaches a video camera through the host's UsbManager, with permission. */
    static UsbDevice attach(int vendorId, int productId) {
        UsbDevice device = device(vendorId, productId, 14);
        // Passing true records the device as already permitted in the shadow UsbManager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, true);
        return device;
    }

    static MainActivity startMain() {
        // The 3000 ms of looper time lets the splash's delayed work run; without it,
        // getNextStartedActivity could still be null when read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Taps the USB row and returns the screen it starts once the list's checks are done. */
    static Intent tapUsbRow(MainActivity main) {
        ListView list = main.findViewById(R.id.listCameras);
        // getView builds a real row view for position 1, and the click passes 1 as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Allows 1500 ms of looper time for the list's checks; if no screen was started the result
        // is null, which the no-device test relies on.
        idle(1500);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts a preview screen, giving its camera view the texture the host's renderer would. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass changes the caller's intent in place. Only create() runs here, so the layout
        // exists before the texture is set.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(
                RuntimeEnvironment.getApplication(), screen)).create();
        ((TextureView) controller.get().findViewById(R.id.camera_view)).setSurfaceTexture(new SurfaceTexture(false));
        return controller.start().resume().visible().get();
    }

    /** Extras CameraFragment gives a USB screen for one of our cameras (sizes left to the screen). */
    static Intent ourCamera() {
        return new Intent().putExtra("language", "English").putExtra("isCompanyC", 1).putExtra("Type", 1);
    }

    static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // Each round runs due main-looper tasks and then sleeps 50 ms of real time so background
        // threads can progress. For example, seconds = 5 gives about 100 rounds. A timeout returns
        // false instead of throwing.
        for (long end = System.currentTimeMillis() + seconds * 1000L;
             !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    static File[] media(String suffix) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "WiFi-Evnotor")
                .listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles returns null when the folder does not exist yet, which becomes an empty array
        // so count assertions still work.
        return files == null ? new File[0] : files;
    }

    static void click(Activity screen, int id) {
        // Pending main-thread work, such as visibility changes, is finished before the click so
        // the button sees the current state.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(id).performClick();
    }

    @Test
    public void usbRowOpensTheCameraAtTheFilterDefaultThenPhotoRecordRotateAndDetach() throws Exception {
        UsbDevice device = attach(11036, 1);
        MainActivity main = startMain();
        Intent next = tapUsbRow(main);
        assertEquals(USBPlayActivityFor18.class.getName(), next.getComponent().getClassName());
        // For this vendor and product pair the intent carries 1280x720, the size the saved photo
        // below must also have.
        assertEquals(1280, next.getIntExtra("width", 0));
        assertEquals(720, next.getIntExtra("height", 0));
        // The main screen finishes itself after starting the USB screen.
        assertTrue(main.isFinishing());

        USBPlayActivityFor18 play = start(USBPlayActivityFor18.class, next);
        View cover = play.findViewById(R.id.bgBlackF);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The black cover is hidden only after 2000 ms of looper time have passed.
        idle(2000);
        assertEquals(View.GONE, cover.getVisibility());

        click(play, R.id.photo);
        File[] photos = media(".jpg");
        assertEquals(1, photos.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the JPEG header is read, which is enough to get the dimensions without decoding
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        assertEquals(1280, size.outWidth);
        assertEquals(720, size.outHeight);

        click(play, R.id.recorder);
        assertEquals(View.VISIBLE, play.findViewById(R.id.record_wrap).getVisibility());
        long end = System.currentTimeMillis() + 1500;
        // Records for 1.5 s of real time. Using waitFor instead of Thread.sleep keeps main-looper
        // tasks running during the wait.
        waitFor(() -> System.currentTimeMillis() > end, 5);
        click(play, R.id.recorder);
        assertEquals(1, media(".MP4").length);
        assertTrue(media(".MP4")[0].length() > 0);

        View view = play.findViewById(R.id.camera_view);
        click(play, R.id.rotate);
        click(play, R.id.rotate);
        // Two rotate clicks give 180 degrees, so each click turns the view by 90.
        assertEquals(180f, view.getRotation(), 0f);
        fling(play);
        fling(play);
        // Two flings bring the view back to 0 degrees.
        assertEquals(0f, view.getRotation(), 0f);

        // The detach broadcast carries the same device that was attached, and idle(0) delivers it
        // before the started screen is checked.
        play.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(0);
        assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        AppDriver.destroy(play);
        assertTrue(AppDriver.cancelled(play, "hide_timer"));
    }

    /** A quick swipe to the right across the screen. */
    static void fling(Activity screen) {
        // A DOWN at x 100, a MOVE at 250 after 50 ms and an UP at 400 after 100 ms: 300 px to the
        // right at a constant y. The events go straight to the activity's onTouchEvent, not
        // through view dispatch.
        long t = SystemClock.uptimeMillis();
        screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
        screen.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 300, 0));
    }

    @Test
    public void noDeviceGivesTheNoticeAndAForeignCameraReturnsWithTheFeedbackOffer() throws Exception {
        MainActivity main = startMain();
        // With no device attached, tapping the row starts nothing.
        assertNull(tapUsbRow(main));
        // The notice toast is checked only after a further 3000 ms of looper time.
        idle(3000);
        assertEquals(main.getString(R.string.noddeviceNotice), ShadowToast.getTextOfLatestToast());

        UsbDevice device = attach(1234, 5);
        // The attach broadcast lets the running main screen see the device that was added after it
        // started.
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Intent next = tapUsbRow(main);
        // An unknown vendor and product pair gets a width of 640 instead of the 1280 given to the
        // device above.
        assertEquals(640, next.getIntExtra("width", 0));
        USBPlayActivityFor18 play = start(USBPlayActivityFor18.class, next);
        // After 10000 ms of looper time the screen returns to MainActivity with isNotDevice set to
        // 1.
        idle(10000);
        Intent back = shadowOf(play).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("isNotDevice", 0));
        // deviceInfo contains the product id 5 between colons.
        assertTrue(back.getStringExtra("deviceInfo").contains(":5:"));
    }

    @Test
    public void settingsDialogSavesTheResolutionThatTheNextOpenUses() throws Exception {
        attach(11036, 1);
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listCameras);
        // The edit icon on row 1 opens the settings dialog without starting any screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.img_edit).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The vendor id 11036 appears in hexadecimal, as 0x2B1C.
        assertTrue(((TextView) settings.findViewById(R.id.deviceInfo)).getText().toString().contains("0x2B1C"));
        Spinner resolutions = settings.findViewById(R.id.spinner1);
        assertEquals(2, resolutions.getCount());
        assertEquals("1280x720", resolutions.getSelectedItem());
        // Index 0 is the entry other than the selected 1280x720; the next open below shows it is
        // 640x480.
        resolutions.setSelection(0);
        settings.findViewById(R.id.add_save).performClick();
        // The dialog closes asynchronously, so the test polls for up to 5 s.
        assertTrue(waitFor(() -> !settings.isShowing(), 5));

        Intent next = tapUsbRow(main);
        assertEquals(640, next.getIntExtra("width", 0));
        assertEquals(480, next.getIntExtra("height", 0));
    }

    @Test
    public void olderScreenStartedByIntentShowsFramesAndSnapshotWritesAJpeg() throws Exception {
        attach(11036, 1);
        // setup() runs the whole lifecycle here without a surface texture being set, unlike
        // start().
        USBPlayActivity play = Robolectric.buildActivity(USBPlayActivity.class,
                ourCamera().setClass(RuntimeEnvironment.getApplication(), USBPlayActivity.class)).setup().get();
        // Frames arrive off the main thread, so the test polls in real time for up to 10 s until
        // the black cover is gone.
        assertTrue(waitFor(() -> play.findViewById(R.id.bgBlack).getVisibility() == View.GONE, 10));
        play.findViewById(R.id.photo).performClick();
        assertEquals(1, media(".jpg").length);
        Bitmap photo = BitmapFactory.decodeFile(media(".jpg")[0].getPath());
        // Because ourCamera gives no sizes, this screen uses 640x480.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // colour bars: white on the left, black on the right, on every row
        assertTrue((photo.getPixel(10, 400) & 0xffffff) > 0xe0e0e0);
        assertTrue((photo.getPixel(630, 400) & 0xffffff) < 0x202020);
    }

    @Test
    public void copyScreenStartedByIntentOpensTheCamera() throws Exception {
        attach(11036, 1);
        USBPlayActivityFor18Copy play = start(USBPlayActivityFor18Copy.class, ourCamera());
        // 1500 ms of looper time is enough for this screen's cover to go.
        idle(1500);
        assertEquals(View.GONE, play.findViewById(R.id.bgBlackF).getVisibility());
        AppDriver.destroy(play);
        assertTrue(AppDriver.cancelled(play, "hide_timer"));
    }

    @Test
    public void olderScreenOpenedBeforeTheCameraWaitsForItThenRecords() throws Exception {
        // Only the side effect of building the splash is needed here, so the returned controller
        // is not used.
        Robolectric.buildActivity(SplashActivity.class).setup(); // the app's ffmpeg
        USBPlayActivity play = Robolectric.buildActivity(USBPlayActivity.class,
                ourCamera().setClass(RuntimeEnvironment.getApplication(), USBPlayActivity.class)).setup().get();
        // The device is attached after the screen is already running; the broadcast below is how
        // the screen learns of it.
        UsbDevice device = attach(11036, 1);
        play.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertTrue(waitFor(() -> play.findViewById(R.id.bgBlack).getVisibility() == View.GONE, 10));
        click(play, R.id.recorder);
        // A plain sleep: the main looper does not run during these 2 s of recording.
        Thread.sleep(2000);
        click(play, R.id.recorder);
        // Finishing the MP4 can take a while, so the test polls for up to 20 s.
        assertTrue(waitFor(() -> media(".MP4").length == 1, 20));
        AppDriver.destroy(play);
        // After destroy, all three timers must have been cancelled.
        assertTrue(AppDriver.cancelled(play, "Pbtimer", "timer", "hide_timer"));
    }
}
