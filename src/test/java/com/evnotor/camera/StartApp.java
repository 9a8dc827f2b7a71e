/*
 * A manual run rather than a check: it asserts nothing and reports by printing and by writing
 * files under target/, so that folder must exist in the working directory. start() makes the
 * frames and owns the camera server, which it stops in finally even if showing the screen fails.
 * showMain() follows the launcher's path from SplashActivity to MainActivity through the intent
 * the splash starts. printTexts walks the view tree depth first.
 */
package com.evnotor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.evnotor.camera.bean.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.MjpegCameraServer;

/**
 * Starts the WiFi camera stand-in at camera.url with three frames written to target/, then
 * starts the app in its host (Robolectric) as the launcher does, lets the splash's 3 seconds
 * pass, prints the texts of the main screen and saves a screenshot to target/main-screen.png.
 * The camera stops at the end.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        List<File> frames = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            File file = new File("target/camera-frame" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Frames are saved as JPEG at quality 90, and the server reads them from these
                // files.
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            frames.add(file);
        }
        MjpegCameraServer camera = new MjpegCameraServer(Constants.CAMERA_URL, frames);
        camera.start();
        System.out.println("WiFi camera: " + Constants.CAMERA_URL);
        try {
            showMain();
        } finally {
            camera.stop();
        }
    }

    private void showMain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evnotor.camera");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // idleFor runs every main-looper task due within 3 seconds, which includes the splash's
        // delayed start of the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // idle runs whatever MainActivity posted during setup before its texts are read and the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the activity must be set up first; a
        // zero size would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with all its children. An empty TextView prints
        // nothing, but a group is still walked.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
