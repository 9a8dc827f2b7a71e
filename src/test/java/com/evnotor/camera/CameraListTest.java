/*
 * Exercises the camera list on the main screen: the add dialog, the edit dialog, row taps, a
 * debug-mode switch on the time view, and the text helpers applied to camera names. Each test
 * starts the app through the shared helpers, with storage mounted by the @Before step. Saves reach
 * the list asynchronously, so results are awaited with waitFor before they are asserted.
 */
package com.evnotor.camera;

import static com.evnotor.camera.WifiCameraTest.startMain;
import static com.evnotor.camera.WifiCameraTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.evnotor.camera.db.Camera;
import com.evnotor.camera.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera list, adding and editing a WiFi camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

    @Before
    public void mountStorage() {
        // Storage must read as mounted before startMain, because the state is fixed before the app
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void addCameraRefusesShortUrlAndListsTheSavedCamera() throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listCameras);
        // The count taken before adding lets the test find the new camera at index rows, after the
        // cameras that were seeded.
        int rows = list.getAdapter().getCount();
        main.findViewById(R.id.btnAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.ip_camera_name)).setText("Scope");
        ((EditText) add.findViewById(R.id.ip_camera_url)).setText("http");
        add.findViewById(R.id.add_save).performClick();
        // A URL as short as "http" is refused with a toast and the dialog stays open, so the same
        // dialog is reused below.
        assertEquals("Camera url is invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, list.getAdapter().getCount());

        ((EditText) add.findViewById(R.id.ip_camera_url)).setText("http://10.0.0.9:8080/?action=stream");
        add.findViewById(R.id.add_save).performClick();
        // Polls for up to 10 s, since the saved camera shows up in the list asynchronously.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == rows + 1, 10));
        Camera saved = (Camera) list.getAdapter().getItem(rows);
        assertEquals("Scope", saved.getName());
        assertEquals("http://10.0.0.9:8080/?action=stream", saved.getUrl());
        assertFalse(add.isShowing());
    }

    @Test
    public void editCameraRefusesEmptyNameAndSavesTheRename() throws Exception {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listCameras);
        String picture = ((Camera) list.getAdapter().getItem(0)).getPath();
        // The static path in CustomDialog is shared between dialogs; setting it here checks that a
        // rename keeps the row's own picture path and does not pick up this leftover value.
        CustomDialog.path = "/sdcard/Pictures/usb.jpg"; // left by another camera's dialog
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.ip_camera_name);
        assertEquals(main.getString(R.string.default_camera_name), name.getText().toString());
        // A name made only of spaces counts as empty, so the check trims it before testing.
        name.setText("  ");
        edit.findViewById(R.id.add_save).performClick();
        assertEquals(main.getString(R.string.name_not_empty), ShadowToast.getTextOfLatestToast());

        name.setText("Scope 2");
        edit.findViewById(R.id.add_save).performClick();
        assertTrue(waitFor(() -> "Scope 2".equals(((Camera) list.getAdapter().getItem(0)).getName()), 10));
        assertEquals(picture, ((Camera) list.getAdapter().getItem(0)).getPath());
        assertFalse(edit.isShowing());
    }

    @Test
    public void rowsTakeTapsWhenOpenedWithNoticeOne() {
        AppDriver.grantPermissions();
        Intent next = AppDriver.splash();
        // With SPLASH_HASAUDIO set to 1, performItemClick returns true only if the list has an
        // item click listener, so this checks that rows react to taps in that mode.
        next.putExtra(SplashActivity.SPLASH_HASAUDIO, 1);
        ListView list = AppDriver.main(next).findViewById(R.id.listCameras);
        assertTrue(list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
    }

    /**
     * Six taps, each within 2 s of the last, turn debug mode on with countdown toasts; after a
     * pause of more than 2 s, six more turn it off.
     */
    @Test
    public void sixQuickTapsOnTimeToggleDebugMode() throws Exception {
        MainActivity main = startMain();
        for (boolean on : new boolean[] {true, false}) {
            for (int i = 0; i < 5; i++) main.findViewById(R.id.time).performClick();
            // After five taps the countdown toast shows 1 tap left, and its ending says whether
            // the sixth tap will open or close debug mode.
            assertEquals(main.getString(R.string.DebugModeToast1) + 1
                    + main.getString(on ? R.string.DebugModeOpenToast : R.string.DebugModeColseToast),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(!on, debugMode(main));
            main.findViewById(R.id.time).performClick();
            assertEquals(on, debugMode(main));
            assertEquals(main.getString(on ? R.string.OpenDebugMode : R.string.CloseDebugMode),
                    ShadowToast.getTextOfLatestToast());
            // Waiting more than 2 s breaks the streak, so the next round of taps counts from zero.
            Thread.sleep(2100);
        }
    }

    @Test
    public void fullWidthTextBecomesAscii() {
        assertEquals("ABC 123", CameraFragment.ToDBC("ＡＢＣ\u3000１２３"));
        // Once ToDBC has turned the full-width colon and exclamation mark into ASCII, stringFilter
        // turns 【】 into square brackets, drops 『』 and trims the outer spaces.
        assertEquals("[注意]:相机!", CameraFragment.stringFilter(CameraFragment.ToDBC("\u3000【注意】：『相机』！\u3000")));
        assertEquals("[a]b", CameraFragment.stringFilter(" 【a】『b』 "));
    }

    private static boolean debugMode(MainActivity main) {
        // Debug mode is stored as the "ModeStyle" flag in the "setting" preferences and reads
        // false when it was never written.
        return main.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("ModeStyle", false);
    }
}
