/*
 * Walks the main screen from a real splash start: the no-device notice and its feedback mail, tab
 * and swipe navigation with the sliding tab indicator, the camera permission result, exit by the
 * back key, and the page-view log. Page views are read back from the log tag AppViewTracker
 * through ShadowLog. The indicator's position is read from the end state of its slide animation.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.evnotor.camera.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen and the page views, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenFeedbackOfferTabsSwipePermissionsAndExit() {
        Intent next = AppDriver.splash();
        // An isNotDevice of 1 together with a deviceInfo string brings up an alert whose negative
        // button leads to the feedback dialog.
        MainActivity main = AppDriver.main(new Intent(next).putExtra("isNotDevice", 1).putExtra("deviceInfo", "Cam: 0x1234"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The feedback dialog appears after a short delay, so the looper is run for 100 ms first.
        AppDriver.idle(100);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("No picture");
        feedback.findViewById(R.id.feedback_btnYes).performClick();
        // Sending wraps the mail in a chooser intent, so the mail itself is read from
        // EXTRA_INTENT; its subject ends with the deviceInfo in square brackets.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("[Cam: 0x1234]"));
        assertEquals("No picture", mail.getStringExtra(Intent.EXTRA_TEXT));

        ViewPager pager = main.findViewById(R.id.vPager);
        AppDriver.swipe(pager, 300, 20);
        assertEquals(1, pager.getCurrentItem());
        // Four tabs share the screen width, so the indicator for page n ends at n × SCREENWIDTH /
        // 4, within half a pixel: a quarter of the width for page 1 and three quarters for page 3.
        assertEquals(Util.SCREENWIDTH / 4f, indicatorX(main), 0.5f);
        main.findViewById(R.id.tabMore).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3 * Util.SCREENWIDTH / 4f, indicatorX(main), 0.5f);

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        int[] results = new int[request.requestedPermissions.length];
        // Only the first result is set to denied. The rest stay 0, which is PERMISSION_GRANTED, so
        // one refusal is enough to leave hasPermission false.
        results[0] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(0, request.requestedPermissions, results);
        assertFalse(MainActivity.hasPermission());
        // A fresh zero-filled array grants every requested permission.
        main.onRequestPermissionsResult(0, request.requestedPermissions, new int[results.length]);
        assertTrue(MainActivity.hasPermission());

        // An AboutActivity started before the exit shows that confirming the exit also finishes
        // other open activities, not only the main one.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back by itself only opens a confirm dialog; the activity finishes once that dialog's
        // btnYes is pressed.
        assertFalse(main.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(main.isFinishing());
        assertTrue(about.isFinishing());

        AppDriver.main(new Intent(next).putExtra("isNotDevice", 2));
        // An isNotDevice of 2 shows a different alert, one that carries the Novideo text.
        assertEquals(main.getString(R.string.Novideo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void screensRecordTheirPageViews() {
        MainActivity main = AppDriver.start();
        // Starting records the splash, the camera page and the photo page. Opening the last tab
        // adds MoreFragment and VideoFragment, and the license screen logs itself under the name
        // LiceseActivity.
        assertEquals(Arrays.asList("SplashActivity", "CameraFragment", "PhotoFragment"), pageViews());
        main.findViewById(R.id.tabMore).performClick();
        AppDriver.idle(1000);
        main.findViewById(R.id.more_ffmpeg).performClick();
        Robolectric.buildActivity(LicenseActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(Arrays.asList("SplashActivity", "CameraFragment", "PhotoFragment", "MoreFragment",
                "VideoFragment", "LiceseActivity"), pageViews());
    }

    /** Where the tab indicator's slide ends. */
    private static float indicatorX(MainActivity main) {
        Animation slide = ((ViewGroup) main.findViewById(R.id.layoutSelect)).getChildAt(0).getAnimation();
        Transformation end = new Transformation();
        // Zero sizes are enough for a translation. Asking for the transformation at its full
        // duration from start time 0 gives where the slide ends, whether or not it has played.
        slide.initialize(0, 0, 0, 0);
        slide.setStartTime(0);
        slide.getTransformation(slide.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    private static List<String> pageViews() {
        List<String> pages = new ArrayList<>();
        // Each message under the tag is one page name, kept in the order it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppViewTracker")) pages.add(item.msg);
        return pages;
    }
}
