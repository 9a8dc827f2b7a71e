/*
 * Pins down three rules of the photo and video tabs: newest-first ordering by the timestamp in the
 * file name, which files the folder scans list, and the select-all toggle in edit mode. Files are
 * created under the app's media folder through AppDriver before the main screen starts, so the
 * scans that run on start see them.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.evnotor.camera.bean.Photo;
import com.evnotor.camera.bean.Video;
import com.evnotor.camera.util.PhotoComparatorByDate;
import com.evnotor.camera.util.VideoComparatorByDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the photos and videos tabs: order by the name's time, what the scans list, select all. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test
    public void comparatorsPutTheNewerNameFirstAndAnUnparsedNameCountsAsOldest() {
        String dir = "/sdcard/WiFi-Evnotor/";
        PhotoComparatorByDate photos = new PhotoComparatorByDate();
        Photo older = new Photo(dir + "2024-01-01-10-00-00.jpg", false);
        Photo newer = new Photo(dir + "2024-01-01-10-00-01.jpg", false);
        // Names of the form year-month-day-hour-minute-second are compared as times, and a result
        // of -1 puts the newer file first.
        assertEquals(-1, photos.compare(newer, older));
        assertEquals(1, photos.compare(older, newer));
        // Only the file name is parsed, so a file in the subfolder cam.2 sorts by its own stamp,
        // which here is one second before the new year.
        assertEquals(1, photos.compare(new Photo(dir + "cam.2/2023-12-31-23-59-59.jpg", false), newer));
        // A name with no timestamp compares as older than any stamped name, so it sinks to the
        // end.
        assertEquals(1, photos.compare(new Photo(dir + "holiday.jpg", false), newer));

        VideoComparatorByDate videos = new VideoComparatorByDate();
        Video olderVideo = new Video(dir + "cam.2/2023-12-31-23-59-59.MP4", "From:cam.2", "");
        Video newerVideo = new Video(dir + "2024-01-01-00-00-00.MP4", "From:WiFi-Evnotor", "");
        assertEquals(-1, videos.compare(newerVideo, olderVideo));
        assertEquals(1, videos.compare(olderVideo, newerVideo));
        // An unstamped video name sinks to the end in the same way.
        assertEquals(1, videos.compare(new Video(dir + "clip.MP4", "", ""), newerVideo));
    }

    @Test
    public void scansSkipTempAndAudioFoldersAndMatchSuffixesCaseSensitively() throws Exception {
        AppDriver.grantPermissions();
        // The scans look at names only, so empty files do.
        File photo = touch("2024-01-01-10-00-00.jpg");
        // Photos under audio/ are still listed, while the one under temp/ and the upper-case .JPG
        // are not. That leaves two grid cells, with the 2 January photo first.
        File audioPhoto = touch("audio/2024-01-02-10-00-00.jpg");
        touch("temp/2024-01-03-10-00-00.jpg");
        touch("2024-01-04-10-00-00.JPG");
        // For videos only the top-level upper-case .MP4 counts: the one in audio/, the one in a
        // temp folder nested under cam/, and the lower-case .mp4 are all skipped.
        File video = touch("2024-01-01-10-00-00.MP4");
        touch("audio/2024-01-02-10-00-00.MP4");
        touch("cam/temp/2024-01-03-10-00-00.MP4");
        touch("2024-01-04-10-00-00.mp4");
        MainActivity main = AppDriver.start();
        main.findViewById(R.id.tabVideo).performClick();
        AppDriver.idle(1000);
        // The photo grid can be found here even while the video tab is shown, because the pager
        // has built that page too.
        GridView grid = main.findViewById(R.id.gridView);
        assertEquals(2, grid.getCount());
        assertEquals(audioPhoto.getPath(), ((Photo) grid.getItemAtPosition(0)).filepath);
        assertEquals(photo.getPath(), ((Photo) grid.getItemAtPosition(1)).filepath);
        ListView list = main.findViewById(R.id.listFiles1);
        assertEquals(1, list.getCount());
        assertEquals(video.getPath(), ((Video) list.getItemAtPosition(0)).filepath);
    }

    @Test
    public void selectAllTicksEveryPhotoAndTheNextTapClearsEveryTick() throws Exception {
        AppDriver.grantPermissions();
        AppDriver.jpeg("2024-01-01-10-00-00.jpg");
        AppDriver.jpeg("2024-01-02-10-00-00.jpg");
        MainActivity main = AppDriver.start();
        main.findViewById(R.id.tabPhoto).performClick();
        AppDriver.idle(1000);
        GridView grid = main.findViewById(R.id.gridView);
        View page = (View) grid.getParent();
        // The recycle button enters edit mode, which shows the all button used next.
        page.findViewById(R.id.recycle).performClick();
        page.findViewById(R.id.all).performClick();
        AppDriver.idle(100);
        assertEquals(Arrays.asList(true, true), ticks(grid));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppDriver.idle(100);
        assertEquals(Arrays.asList(false, true), ticks(grid));
        // The all button toggles: after one tick has been cleared by hand, the next tap clears
        // every tick instead of filling the gap.
        page.findViewById(R.id.all).performClick();
        AppDriver.idle(100);
        assertEquals(Arrays.asList(false, false), ticks(grid));
    }

    private static File touch(String name) throws Exception {
        File file = AppDriver.media(name);
        // createNewFile returns false if the file already exists, so this also catches a name used
        // twice within a test.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Whether each grid cell shows its tick. */
    private static List<Boolean> ticks(GridView grid) {
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ticks.add(grid.getChildAt(i).findViewById(R.id.photo_tick).getVisibility() == View.VISIBLE);
        }
        return ticks;
    }
}
