/*
 * Builds two CustomDialog factories on a started SplashActivity used as their context. Saving the
 * default-resolution dialog must report an empty string to the listener, close the dialog, and
 * write the static path into camera row 2 with is_default 3. The share dialog must pass clicks on
 * both of its buttons to the listener, in order.
 */
package com.evnotor.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.evnotor.camera.R;
import com.evnotor.camera.SplashActivity;
import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.db.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void defaultResolutionDialogSavesThePictureOfTheUsbCamera() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<Object> results = new ArrayList<>();
        CustomDialog dialog = CustomDialog.createDefalutResolutionDialog(splash, results::add);
        dialog.show();
        // Set after show() and before the save click; the stored path shows that the value in use
        // at save time is the one saved.
        CustomDialog.path = "/sdcard/Pictures/scope.jpg";
        dialog.findViewById(R.id.add_save).performClick();

        // The listener gets exactly one result, an empty string.
        assertEquals(List.of(""), results);
        assertFalse(dialog.isShowing());
        // Reads row id 2 back through EvnotorApp.dbManager to see what the save wrote.
        Camera usb = EvnotorApp.dbManager.selector(Camera.class).where("id", "=", 2).findFirst();
        assertEquals("/sdcard/Pictures/scope.jpg", usb.getPath());
        assertEquals(3, usb.getIs_default());
    }

    @Test
    public void sharePhotoDialogHandsBothButtonsToTheListener() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<Integer> clicked = new ArrayList<>();
        CustomDialog dialog = CustomDialog.createSharePhotoDialog(splash, v -> clicked.add(v.getId()));
        dialog.show();
        dialog.findViewById(R.id.camera_delete).performClick();
        dialog.findViewById(R.id.camera_edit).performClick();
        // Both clicks reach the listener, each with its own view id, in click order.
        assertEquals(List.of(R.id.camera_delete, R.id.camera_edit), clicked);
    }
}
