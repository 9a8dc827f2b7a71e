/*
 * Compares two Video objects by the time parsed from their file names, with the latest first. An
 * exception while cutting either name makes the pair compare equal, so the sort still completes.
 */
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
    public int compare(Video video, Video otherVideo) {

        // A new format is created on each call; it uses the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        try {

            // A path with no "." after its last "/" makes indexOf return -1, so substring throws
            // and the pair compares as equal.
            String filePath = video.filepath;
            // Takes the text between the last "/" and the first "." after it as the timestamp. A
            // name that does not parse counts as the oldest time (0).
            String timestamp = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.indexOf(".", filePath.lastIndexOf("/")));
            String otherFilePath = otherVideo.filepath;
            String otherTimestamp = otherFilePath.substring(otherFilePath.lastIndexOf("/") + 1, otherFilePath.indexOf(".", otherFilePath.lastIndexOf("/")));
            // The ParsePosition form returns null instead of throwing, and it ignores any text
            // after a valid timestamp.
            java.util.Date date1 = dateFormat.parse(timestamp, new ParsePosition(0));
            java.util.Date date2 = dateFormat.parse(otherTimestamp, new ParsePosition(0));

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
