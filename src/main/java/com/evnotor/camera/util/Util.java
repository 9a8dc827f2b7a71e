/*
 * Collects static helpers used across the app: soft-reference bitmap caches for thumbnails, full
 * images and video frames, app version lookup, and timestamp names in the yyyy-MM-dd-HH-mm-ss
 * pattern the photo comparators parse. It also covers locale switching by language display name,
 * whole-file text read and write under a fixed external-storage folder, Wi-Fi detection, optional
 * toasts and handler messaging. The three cache getters share one pattern: look up the path, reuse
 * a live bitmap, otherwise decode again and overwrite the entry. ConvertLanguage yields exactly
 * the display names setLanguage checks for, so its output can be passed straight through.
 */
package com.evnotor.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import com.evnotor.camera.R;
import com.evnotor.camera.bean.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class Util {
    /**
     * Built once when the class loads. It ends in a slash so writeFile and getFile can append a
     * bare file name, and both create this folder when it is missing.
     */
    public static final String CACHE_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/WiFi-Evnotor/";
    /**
     * Static, so each Util constructed replaces the context seen by every caller.
     */
    private static Context context;
    public static int SCREENWIDTH;
    public static int SCREENHEIGHT;
    private static Typeface tf;

    public Util(Context context) {
        this.context = context;

    }

    /**
     * Keyed by file path. The soft references let the garbage collector free bitmaps under memory
     * pressure while the key stays, and no method here removes entries. imgcache holds
     * quarter-scale decodes, bigimgcache full-size decodes and aviThumbcache video thumbnails.
     */
    public static final Map<String, SoftReference<Bitmap>> imgcache = new HashMap();
    public static final Map<String, SoftReference<Bitmap>> bigimgcache = new HashMap();
    public static final Map<String, SoftReference<Bitmap>> aviThumbcache = new HashMap();

    /**
     * Returns the cached bitmap when its reference is still live and not recycled, otherwise
     * decodes the file again and replaces the entry. A failed decode yields null, which is cached
     * and treated as a miss on the next call, so the decode is retried.
     */
    public static Bitmap getImgFromCache1(String path) {
        SoftReference<Bitmap> softRef = imgcache.get(path);
        boolean needToPut = true;
        Bitmap bmp = null;

        if (softRef != null) {
            bmp = softRef.get();

            if (bmp == null || bmp.isRecycled()) {
                needToPut = true;
            } else {
                needToPut = false;
            }
        }

        if (needToPut) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 divides width and height by 4: a 4000x3000 photo decodes to
            // 1000x750, one sixteenth of the pixels.
            options.inSampleSize = 4;
            bmp = BitmapFactory.decodeFile(path, options);
            softRef = new SoftReference<Bitmap>(bmp);
            imgcache.put(path, softRef);
        }

        return bmp;
    }

    /**
     * Uses the same reuse-or-rebuild logic as getImgFromCache1, but builds the bitmap from a video
     * frame through ThumbnailUtils. MINI_KIND asks for a small thumbnail, and a null result is
     * cached and retried like a cleared reference.
     */
    public static Bitmap getImgFromAviCache1(String path) {
        SoftReference<Bitmap> softRef = aviThumbcache.get(path);
        boolean needToPut = true;
        Bitmap bmp = null;

        if (softRef != null) {
            bmp = softRef.get();

            if (bmp == null || bmp.isRecycled()) {
                needToPut = true;
            } else {
                needToPut = false;
            }
        }

        if (needToPut) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            softRef = new SoftReference<Bitmap>(bmp);
            aviThumbcache.put(path, softRef);
        }

        return bmp;
    }

    /**
     * Uses the same logic as getImgFromCache1 without sampling, so the full-resolution bitmap is
     * what gets held.
     */
    public static Bitmap getBigImgFromCache1(String path) {
        SoftReference<Bitmap> softRef = bigimgcache.get(path);
        boolean needToPut = true;
        Bitmap bmp = null;

        if (softRef != null) {
            bmp = softRef.get();

            if (bmp == null || bmp.isRecycled()) {
                needToPut = true;
            } else {
                needToPut = false;
            }
        }

        if (needToPut) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bmp = BitmapFactory.decodeFile(path);
            softRef = new SoftReference<Bitmap>(bmp);
            bigimgcache.put(path, softRef);
        }

        return bmp;
    }


    /**
     * Unlike getVersionName, any lookup failure is logged and turned into an empty string instead
     * of being thrown.
     */
    public static String getVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /*
     * @desc 将当前时间以文件名显示
     */
    public static String nameofCurrent() {
        Date now = new Date();
        // Produces 19 characters of digits and hyphens in the pattern both PhotoComparatorByDate
        // classes parse, in the device's default time zone, so names sort by creation time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return dateFormat.format(now);
    }

    /**
     * Uses the same pattern as nameofCurrent; java.sql.Date is a java.util.Date, so format accepts
     * it directly.
     */
    public static String dateFormat(java.sql.Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return dateFormat.format(date);
    }

    /**
     * 全局字体
     */
    public static Typeface getFontface() {
        return tf;
    }

    /**
     * language must be non-null. Only the three exact display strings below select a non-English
     * locale, and any other value falls back to English. updateConfiguration applies the change to
     * this context's Resources.
     */
    public static void setLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // 应用用户选择语言
        if (language.equals("简体中文")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("繁體中文")) {
            config.locale = Locale.TAIWAN;
        } else if (language.equals("Deutsch")) {
            config.locale = Locale.GERMANY;
        } else {
            config.locale = Locale.ENGLISH;
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * Maps a stored language code to the display name setLanguage recognises. For example "tw"
     * gives 繁體中文, which setLanguage turns into Locale.TAIWAN. Unknown codes give English, and a
     * null code throws.
     */
    public static String ConvertLanguage(String code) {
        Log.e("Camera", "language=" + code);
        if (code.equals("zh")) {
            return "简体中文";
        } else if (code.equals("de")) {
            return "Deutsch";
        } else if (code.equals("tw")) {
            return "繁體中文";
        } else {
            return "English";
        }

    }

    /**
     * Performs the same lookup as getVersion, but a missing package or other failure propagates to
     * the caller.
     */
    public static String getVersionName(Context context) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }

    /**
     * 获取当前年份
     */
    public static int getYear() {
        // Reads the year from a calendar in the default time zone.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Returns true only after the bytes are written and the stream is closed. Any I/O failure
     * returns false, and unmounted external storage shows a toast and also returns false.
     */
    public static boolean writeFile(Context context, String fileName, String content) {
        Log.e("Camera", "write_str=" + content);
        // 每次写入时，都是完全替换
        FileOutputStream outputStream = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(CACHE_FILE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            File targetFile = new File(CACHE_FILE_PATH + fileName);
            if (!targetFile.exists()) {
                file.mkdirs();
            }
            try {
                outputStream = new FileOutputStream(targetFile);
                // getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the UTF-8 decoding in getFile.
                outputStream.write(content.getBytes());
                outputStream.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after the return above as well; closing a FileOutputStream a second time
                // has no effect, and this close covers the paths where write threw.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Toast.makeText(context, context.getString(R.string.not_add_device_info), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Reads the whole file as UTF-8 text. Returns an empty string when storage is not mounted,
     * when the file does not exist (FileNotFoundException is caught) or when reading fails.
     */
    public static String getFile(String fileName) {
        String res = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(CACHE_FILE_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            File targetFile = new File(CACHE_FILE_PATH + fileName);
            if (!targetFile.exists()) {
                file.mkdirs();
            }
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(targetFile);
                // For a local file, available reports the remaining byte count, so a 12-byte file
                // gets a 12-byte buffer and an empty file yields an empty string.
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer);
                res = EncodingUtils.getString(buffer, "UTF-8");
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        Log.e("Camera", "returnStr=" + res);
        return res;
    }

    /**
     * 判断当前网络是否为WiFi
     */
    public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is connected, which counts as not
        // Wi-Fi. Mobile and other network types also return false.
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for every event, so it never consumes touches and the view's own click and
     * press handling still run.
     */
    public static final OnTouchListener TouchDark = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

            }
            return false;
        }
    };

    /**
     * 是否显示过程提示
     *
     * @param context
     * @param text
     */
    public static void ModeStyleToast(Context context, String text) {
        try {
            SharedPreferences sp = context.getSharedPreferences("setting",
                    Context.MODE_PRIVATE);
            // The flag defaults to false, so nothing is shown until the "ModeStyle" key in the
            // "setting" preferences is set to true. When it is set, the text is both toasted and
            // logged.
            boolean style = sp.getBoolean("ModeStyle", false);
            if (style) {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                Mylog.d("ModeStyle", text);
            }
        } catch (Exception e) {
            // Any failure here, such as showing a toast from a thread without a Looper, is only
            // logged.
            e.printStackTrace();
        }

    }

    /**
     * 发送消息
     */
    public static void handlerMessage(Handler handler, int msg) {
        // obtainMessage takes a Message from the shared pool with what set to msg and target set
        // to handler. sendToTarget then queues it on that handler's thread, and a null handler
        // throws.
        Message message = handler.obtainMessage(msg);
        message.sendToTarget();
    }

    /**
     * Non-static inner class, so an instance needs an enclosing Util object. Unlike the standalone
     * PhotoComparatorByDate, it sorts oldest first and takes everything before the first '.' as
     * the timestamp. filepath must therefore be a bare name, such as nameofCurrent's output plus
     * an extension.
     */
    public class PhotoComparatorByDate implements Comparator<Photo> {

        public int compare(Photo photo, Photo otherPhoto) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            try {
                String filePath = photo.filepath;
                String timestamp = filePath.substring(0, filePath.indexOf("."));
                String otherFilePath = otherPhoto.filepath;
                String otherTimestamp = otherFilePath.substring(0, otherFilePath.indexOf("."));
                // parse(String) throws ParseException when the text does not start with the
                // pattern, and substring throws when there is no '.'. Either case lands in the
                // catch, and the two photos compare as equal.
                java.util.Date date1 = dateFormat.parse(timestamp);
                java.util.Date date2 = dateFormat.parse(otherTimestamp);

                // A photo 5000 ms newer gives dateDiff 5000 and returns 1, which places it after
                // the older one.
                long dateDiff = date1.getTime() - date2.getTime();

                if (dateDiff > 0) {
                    return 1;
                } else if (dateDiff < 0) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

}
