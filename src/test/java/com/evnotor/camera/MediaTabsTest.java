/*
 * Covers the photo grid and the video list with their viewers, the long-press menus for share and
 * delete, and batch delete in edit mode. It uses real files that the AppDriver helpers write into
 * the app's media folder before the app starts. Native graphics mode lets the JPEG files decode
 * into real bitmaps and display matrices. Shares are checked as chooser intents that wrap a
 * FileProvider content URI; its static root cache is cleared before each test so it resolves
 * against that test's folder.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.evnotor.camera.bean.Photo;
import com.evnotor.camera.bean.Video;
import com.evnotor.camera.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

/** The photos and videos tabs, with files made under WiFi-Evnotor/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTabsTest {

    @Before
    public void grant() throws Exception {
        AppDriver.grantPermissions();
        // FileProvider keeps the roots it found first, while each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it is opened through reflection and read with
        // a null target.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void photosGridViewerLongPressAndEditMode() throws Exception {
        File older = AppDriver.jpeg("2024-01-01-10-00-00.jpg");
        File middle = AppDriver.jpeg("cam/2024-02-01-10-00-00.jpg");
        File newest = AppDriver.jpeg("2024-03-01-10-00-00.jpg");
        MainActivity main = AppDriver.start();
        main.findViewById(R.id.tabPhoto).performClick();
        AppDriver.idle(1000);
        GridView grid = main.findViewById(R.id.gridView);
        // Photos from the top folder and from the cam subfolder are merged into one grid, sorted
        // newest name first.
        assertEquals(newest.getPath(), ((Photo) grid.getItemAtPosition(0)).filepath);
        assertEquals(middle.getPath(), ((Photo) grid.getItemAtPosition(1)).filepath);
        assertEquals(older.getPath(), ((Photo) grid.getItemAtPosition(2)).filepath);

        // Tapping cell 1 opens PicActivity on the same index; the viewer is built from the intent
        // the main activity started.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        PicActivity viewer = Robolectric.buildActivity(PicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.idle(1000);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        viewer.findViewById(R.id.del).performClick();
        // In the viewer this button turns the photo on screen by 90 degrees, so exactly one pager
        // page ends up turned.
        assertEquals(1, countPhotosTurned(pager, 90));
        AppDriver.swipe(pager, 300, 20);
        assertEquals(2, pager.getCurrentItem());
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());

        // Cell 2 holds the oldest photo. Each long press opens a fresh menu dialog, so the cell is
        // pressed again before delete.
        AppDriver.longPress(grid, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_share).performClick();
        assertShared(shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT), older);
        AppDriver.longPress(grid, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_delete).performClick();
        assertFalse(older.exists());
        // Deleting from the menu removes the file and its cell at once, with no confirm dialog.
        assertEquals(2, grid.getCount());

        View page = (View) grid.getParent();
        page.findViewById(R.id.recycle).performClick();
        // In edit mode a tap ticks the cell instead of opening the viewer.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppDriver.idle(100);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.photo_tick).getVisibility());
        page.findViewById(R.id.del).performClick();
        // Batch delete asks for confirmation first, and only ticked photos are removed, so the
        // untouched middle file remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertFalse(newest.exists());
        assertTrue(middle.exists());
        assertEquals(1, grid.getCount());
        // Cancel leaves edit mode: recycle shows again and the all button is hidden.
        page.findViewById(R.id.cancel).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.recycle).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.all).getVisibility());
    }

    @Test
    public void videosListPlayerLongPressAndBatchDelete() throws Exception {
        File older = AppDriver.mp4("cam/2024-05-01-10-00-00.MP4");
        File middle = AppDriver.mp4("2024-06-01-10-00-00.MP4");
        File newest = AppDriver.mp4("2024-07-01-10-00-00.MP4");
        MainActivity main = AppDriver.start();
        main.findViewById(R.id.tabVideo).performClick();
        AppDriver.idle(1000);
        ListView list = main.findViewById(R.id.listFiles1);
        // Each row is titled by its folder, "From:WiFi-Evnotor" for the top folder and "From:cam"
        // for the subfolder, and shows the file's modified time formatted by Util.dateFormat.
        assertEquals("From:WiFi-Evnotor", AppDriver.text(list.getChildAt(0), R.id.title));
        assertEquals(Util.dateFormat(new java.sql.Date(newest.lastModified())), AppDriver.text(list.getChildAt(0), R.id.info));
        assertEquals(middle.getPath(), ((Video) list.getItemAtPosition(1)).filepath);
        assertEquals("From:cam", AppDriver.text(list.getChildAt(2), R.id.title));

        list.performItemClick(list.getChildAt(0), 0, 0);
        CustomVideoPlayActivity player = Robolectric.buildActivity(CustomVideoPlayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The player loads the path of the tapped file and is already in the started state after
        // setup.
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(newest.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The long press only offers delete and share: the player does not open as well.
        AppDriver.longPress(list, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the chooser was started; a second started activity here would mean the long press
        // had also opened the player.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("video/*", share.getType());
        assertShared(share, older);
        AppDriver.longPress(list, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.file_delete).performClick();
        assertFalse(older.exists());
        assertEquals(2, list.getCount());

        View page = (View) list.getParent();
        page.findViewById(R.id.recycle).performClick();
        // The all button ticks every row, so one confirmed delete empties the list.
        page.findViewById(R.id.all).performClick();
        page.findViewById(R.id.del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertFalse(middle.exists() || newest.exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void tabsOpenWithoutMountedStorage() {
        Intent next = AppDriver.splash();
        // Storage is unmounted after the splash but before the main screen, so the tabs open with
        // no storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity main = AppDriver.main(next);
        main.findViewById(R.id.tabVideo).performClick();
        AppDriver.idle(1000);
        // The video tab still opens on page 2 without crashing.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
    }

    /** Shared as a content URI that the receiving app may read (a file URI fails on Android 7+). */
    private static void assertShared(Intent share, File file) {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI's last segment must be the shared file's name.
        assertEquals(file.getName(), uri.getLastPathSegment());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Pager pages whose photo is turned by the given degrees. */
    private static int countPhotosTurned(ViewPager pager, int degrees) {
        int count = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            float[] m = new float[9];
            ((PhotoView) pager.getChildAt(i)).getDisplayMatrix().getValues(m);
            // A rotation by θ at scale s gives MSCALE_X = s·cosθ and MSKEW_Y = s·sinθ, so atan2
            // recovers θ at any zoom; for 90°, cos is 0 and sin is 1, so atan2(s, 0) gives 90.
            if (Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]))) == degrees) count++;
        }
        return count;
    }
}
