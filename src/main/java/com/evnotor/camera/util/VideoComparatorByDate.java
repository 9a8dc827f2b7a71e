package com.evnotor.camera.util;

import com.evnotor.camera.bean.Video;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Sorts videos newest first by the yyyy-MM-dd-HH-mm-ss timestamp that forms the file name.
 */
public class VideoComparatorByDate implements Comparator<Video> {

    public VideoComparatorByDate() {
    }

    // 按文件名中的时间倒序排列，较新的在前
    public int compare(Video video, Video video1) {

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        try {

            String paiz = video.filepath;
            // Takes the text between the last "/" and the first "." after it as the timestamp. A
            // name that does not parse counts as the oldest time (0).
            String path = paiz.substring(paiz.lastIndexOf("/") + 1, paiz.indexOf(".", paiz.lastIndexOf("/")));
            String paiz1 = video1.filepath;
            String path1 = paiz1.substring(paiz1.lastIndexOf("/") + 1, paiz1.indexOf(".", paiz1.lastIndexOf("/")));
            java.util.Date date1 = s.parse(path, new ParsePosition(0));
            java.util.Date date2 = s.parse(path1, new ParsePosition(0));

            long dateDiff = (date1 == null ? 0 : date1.getTime()) - (date2 == null ? 0 : date2.getTime());

            // A later time returns -1, so it comes first.
            if (dateDiff > 0) {
                return -1;
            } else if (dateDiff < 0) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
