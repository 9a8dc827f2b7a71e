/*
 * Orders Photo objects newest first by the time in each file name. Each compare call parses both
 * names with the yyyy-MM-dd-HH-mm-ss pattern that Util.nameofCurrent writes, keeping no state
 * between calls.
 */
package com.evnotor.camera.util;

import com.evnotor.camera.bean.Photo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class PhotoComparatorByDate implements Comparator<Photo> {

    public PhotoComparatorByDate() {
    }

    // 按文件名中的时间倒序排列，较新的在前
    public int compare(Photo photo, Photo otherPhoto) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        try {

            String filePath = photo.filepath;
            // Takes the text between the last "/" and the first "." after it as the timestamp. A
            // name that does not parse counts as the oldest time (0).
            String timestamp = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.indexOf(".", filePath.lastIndexOf("/")));
            String otherFilePath = otherPhoto.filepath;
            String otherTimestamp = otherFilePath.substring(otherFilePath.lastIndexOf("/") + 1, otherFilePath.indexOf(".", otherFilePath.lastIndexOf("/")));
            // The ParsePosition form returns null instead of throwing when the text does not
            // match.
            java.util.Date date1 = dateFormat.parse(timestamp, new ParsePosition(0));
            java.util.Date date2 = dateFormat.parse(otherTimestamp, new ParsePosition(0));

            long dateDiff = (date1 == null ? 0 : date1.getTime()) - (date2 == null ? 0 : date2.getTime());

            // Signs are inverted: a photo 5000 ms newer gives dateDiff 5000 and returns -1, so it
            // sorts first.
            if (dateDiff > 0) {
                return -1;
            } else if (dateDiff < 0) {
                return 1;
            }
        } catch (Exception e) {
            // Reached when a path has no '.' after its last '/', which makes substring throw; the
            // pair then compares as equal.
            e.printStackTrace();
        }
        return 0;
    }
}
