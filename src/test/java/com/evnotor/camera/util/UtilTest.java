/*
 * Exercises Util's static helpers. The image caches for scaled and full-size JPEGs and for video
 * thumbnails must return the same Bitmap while it is live and decode a new one once it is
 * recycled. Other tests cover a write-then-read round trip of a text file on external storage,
 * date formatting for file names, and the WiFi check.
 */
package com.evnotor.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
// LEGACY: in NATIVE mode BitmapFactory.decodeFile needs --add-opens java.base/java.io on JDK 17
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class UtilTest {

    @Test
    public void imageCachesDecodeKeepAndDecodeAgainAfterRecycle() throws Exception {
        // A 400x200 JPEG is written to the app's cache directory as the source image.
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap small = Util.getImgFromCache1(jpg.getPath());
        // 100 against a 400-pixel source: getImgFromCache1 gives a quarter of the width.
        assertEquals(100, small.getWidth());
        assertSame(small, Util.getImgFromCache1(jpg.getPath()));
        small.recycle();
        // After recycle, the cache must return a fresh, usable bitmap rather than the recycled
        // one.
        assertFalse(Util.getImgFromCache1(jpg.getPath()).isRecycled());

        Bitmap big = Util.getBigImgFromCache1(jpg.getPath());
        assertEquals(400, big.getWidth());
        assertSame(big, Util.getBigImgFromCache1(jpg.getPath()));
        big.recycle();
        assertFalse(Util.getBigImgFromCache1(jpg.getPath()).isRecycled());

        String video = "/sdcard/WiFi-Evnotor/clip.MP4";
        // The shadow metadata is registered by path, so no file needs to exist at this path.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // The frame is registered at 1,000,000 µs, which is 1 s into the 2000 ms clip; it is
        // expected to be the thumbnail's source.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, frame);
        Bitmap thumb = Util.getImgFromAviCache1(video);
        assertSame(thumb, Util.getImgFromAviCache1(video));
        thumb.recycle();
        Bitmap nextFrame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A new bitmap is registered at the same time, so after the recycle the next call must
        // return it, not the cached one.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, nextFrame);
        assertNotSame(thumb, Util.getImgFromAviCache1(video));
    }

    @Test
    public void writeFileThenGetFileReturnsTheText() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A slash and a non-ASCII letter in the text check that both survive the write and the
        // read back.
        assertTrue(Util.writeFile(RuntimeEnvironment.getApplication(), "camera.txt", "Scope 1/Übung"));
        assertEquals("Scope 1/Übung", Util.getFile("camera.txt"));
    }

    @Test
    public void datesFormatAsFileNames() {
        // GregorianCalendar months start at 0, so this is 2 January 2024 at 03:04:05 local time;
        // java.sql.Date is passed as a java.util.Date.
        long time = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTimeInMillis();
        assertEquals("2024-01-02-03-04-05", Util.dateFormat(new java.sql.Date(time)));
        // The current name must have the same six two-digit fields, with a four-digit year.
        assertTrue(Util.nameofCurrent().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}"));
    }

    @Test
    public void isWifiOnlyOnAWifiNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Util.isWifi(context));
        // With no active network, isWifi must be false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Util.isWifi(context));
    }
}
