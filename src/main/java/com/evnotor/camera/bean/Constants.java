/*
 * Shared file extensions, media folder names and the camera stream location; the stream location
 * can be overridden by the camera.url system property, which is read once when the class loads.
 */
package com.evnotor.camera.bean;

public class Constants {

    public static final String VIDEOTYPE = ".MP4";
    public static final String VIDEOSTEPTYPE= ".avi";
    public static final String PICTYPE = ".jpg";

    public static final String CAMERA_URL = System.getProperty("camera.url", "http://192.168.1.1:8080/?action=stream");

    public static final String MEDIAPATH = "/WiFi-Evnotor/";
    public static final String AUDIOTEMP = "audio/temp";
    public static final String VIDEOPATH = "video/";
    public static final String TEMPPATH = "temp/";

    /**
     * Unlike the other constants this field is not final, so any code can reassign it at runtime.
     */
    public static String FFMPEGPATH = "/data/user/0/io.grus.app.wifiendoscope/ffmpeg";

}
