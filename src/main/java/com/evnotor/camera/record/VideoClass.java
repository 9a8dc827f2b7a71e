/*
 * Captures frames from a Bitmap that callers keep replacing and turns them into JPEG screenshots
 * or into a video built with ffmpeg, all under the external-storage folder named by mediaPath.
 * RecordStart starts ThreadRecorder, whose timer fires frame times a second. Each tick starts a
 * ThreadImage that writes the current bitmap into a numbered image folder. After every ten
 * seconds' worth of ticks, a ThreadToVideo encodes that folder into a numbered .avi segment.
 * RecordEnd stops the timer, encodes the last segment, stops the optional microphone recording and
 * later starts ThreadComVideo, which joins the segments, adds the AAC track when there is one, and
 * writes a timestamped .MP4; the counters t_pointer, video_id and temp_name and the flag is_on are
 * shared across these threads.
 */
package com.evnotor.camera.record;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evnotor.camera.MainActivity;
import com.evnotor.camera.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoClass {
    // 录像返回标志
    private static final int Shot_Success = 1;
    private static final int Shot_Wait = 2;
    private static final int Shot_No_Card = 3;
    private static final int Record_Start = 4;
    private static final int Record_Wait = 5;
    private static final int Record_No_Card = 6;
    private MediaRecorder mediaRecorder = null;
    private Timer timer_video;
    private Timer timer_com;
    private ProcessInfo processInfo;
    /**
     * Storage root plus mediaPath, fixed at construction; every temp, audio and output path is
     * built by appending to it.
     */
    private String path;
    private final String mediaPath;
    private Bitmap bm;
    public Timer cTimer;
    Process ffmpegProcess = null;
    /**
     * Name of the image folder for the segment being captured, "temp" followed by a segment number
     * that ThreadToVideo parses back out.
     */
    public String temp_name = "temp0";
    /**
     * Number of the current segment; it becomes the .avi file name and advances at each ten-second
     * rollover.
     */
    public int video_id = 0;
    /**
     * Ticks taken in the current segment, which also serves as the index of the next image file;
     * reset to zero at each rollover and by RecordEnd.
     */
    public int t_pointer = 0;
    /**
     * Starts true in the constructor and is false only while ThreadStepToVideo runs.
     */
    private boolean is_on;
    /**
     * Frames per second, set from the bitmap width by set_zhen; it drives the tick interval, the
     * segment length and the ffmpeg input rate. It stays zero until FirsGetBm runs, and
     * ThreadRecorder divides by it.
     */
    private int frame;
    private boolean is_on_record = false;
    /**
     * Cleared for good if starting the microphone fails, so this and later merges take the
     * video-only path.
     */
    private boolean hasAudio = false;

    public VideoClass( String mediaPath, Boolean hasAudio) {
        super();
        this.mediaPath = mediaPath;
        this.hasAudio = hasAudio;
        // File names are appended straight onto this string, so a mediaPath without a trailing
        // separator would put files beside the folder rather than inside it.
        path = Environment.getExternalStorageDirectory().getPath()+mediaPath;
        is_on = true;
        processInfo = ProcessInfo.getInstance();
        if(hasAudio){
            Log.e("hasAudio","true");
        } else {
            Log.e("hasAudio","false");
        }
    }

    /**
     * Must come before recording: besides storing the bitmap, it fixes frame from its width, which
     * later setBm calls leave unchanged.
     */
    public void FirsGetBm(Bitmap bm) {
        this.bm = bm;
        set_zhen();
    }

    /**
     * Capture threads read this field when they run, so each saved image holds whatever frame is
     * current at that moment.
     */
    public void setBm(Bitmap bm) {
        this.bm = bm;
    }

    public int GetZhen() {
        return frame;
    }

    public boolean record_status() {
        return is_on_record;
    }

    /**
     * 截屏保存为jpg
     */
    public int GetScreenShot() {
        // Stays Shot_Wait when there is no bitmap and also when any step of writing the file
        // throws.
        int result = Shot_Wait;
        // 获取内存卡状态是否可用
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 有图像时才保存
            if (bm != null) {
                try {
                    // 下面是获取路径
                    String folderPath = Environment.getExternalStorageDirectory().getPath() + mediaPath;
                    Log.e("Camera", "path=" + folderPath);
                    // 定义文件存储结构
                    File folder = new File(folderPath);
                    // 如果没有文件夹就新建
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // 拼装保存图片名字
                    String filePath = folderPath + Util.nameofCurrent() + ".jpg";
                    // 保存picture
                    File file = new File(filePath);
                    // An existing file of the same name is overwritten, because the
                    // FileOutputStream opened below truncates it.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fs = new FileOutputStream(file);
                    try {
                        // Quality 90 of 100; recorded frames use 95.
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fs);// 把数据写入文件

                        fs.flush();
                    } finally {
                        fs.close();
                    }
                    result = Shot_Success;
                    Log.i("SCREENSHOT", filePath);
                    // 通知图库更新
                    scanFileAsync(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("Media---Player---TestPlay", "bm==null");

            }
        } else {
            result = Shot_No_Card;
        }
        return result;
    }

    // 向系统注册新生成的文件
    public void scanFileAsync(String filename) {
        // Goes through the static MainActivity.mContext, so that context must be set before any
        // shot or merge finishes.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filename)));
        MainActivity.mContext.sendBroadcast(scanIntent);
    }

    /**
     * 录像
     */

    public int RecordStart() {
        int result = Record_Wait;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (bm != null) {

                // 图片和声音的临时目录
                String folderPath = Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/";
                String audioPath = Environment.getExternalStorageDirectory().getPath() + mediaPath + "audio/";
                File tempFolder = new File(folderPath);
                File pathAudio = new File(audioPath);
                // If either folder is present both are removed, clearing images, segments,
                // temp.avi and temp.aac from an earlier run; deleteDir just returns false for one
                // that is missing.
                if (tempFolder.exists() || pathAudio.exists()) {    // 如果存在这个目录，则先删除
                    deleteDir(tempFolder);      // 删除上次生成的图片和影片
                    deleteDir(pathAudio);
                }
                // Set before the capture thread starts, so record_status already reports true when
                // this returns Record_Start.
                is_on_record = true;
                ThreadRecorder thread = new ThreadRecorder();                // 开启一个线程来录像
                // The microphone is started here on the calling thread, before the image timer
                // exists.
                if(hasAudio){
                    try {
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    } catch (Throwable t) {
                    }
                    try {

                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        //创建音频文件
                        File audioFolder = new File(audioPath);
                        // Fixed name temp.aac; ThreadComVideo reads it back from the same path
                        // when muxing.
                        File audioFile = new File(audioPath+"temp.aac");
                        if (audioFile.exists()) {
                            audioFile.delete();
                        }
                        if (!audioFolder.exists() || !audioFolder.isDirectory()) {
                            audioFolder.mkdirs();
                        }

                        mediaRecorder.setOutputFile(audioPath+"temp.aac");
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    } catch (Throwable t) {
                        // Any failure while configuring or starting lands here, and clearing
                        // hasAudio makes RecordEnd skip stopping the recorder and ThreadComVideo
                        // skip the audio mux.
                        hasAudio = false;
                        try {

                            mediaRecorder.stop();
                            mediaRecorder.reset();
                            mediaRecorder.release();
                        } catch (Throwable t1) {
                            mediaRecorder.release();
                        }
                    }
                }
                // Started whether or not audio came up, so a microphone failure never stops the
                // video recording.
                thread.start();
                result = Record_Start;
            } else {
                result = Record_Wait;
            }
        } else {
            result = Record_No_Card;
        }
        return result;
    }

    public boolean isNumeric(String str) {
        // The pattern also matches the empty string, so a name such as ".avi" passes here and its
        // parseInt then throws inside ComparatorByNumber, which returns 0.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }
    /**
     * Returns the .avi segment paths joined with "|" for ffmpeg's concat: input, ordered by file
     * number through ComparatorByNumber, e.g. 2.avi before 10.avi. If there are no segments, it
     * returns an empty string.
     */
    public String  videoPath(){
        String temp_video_path=path+"temp/video/";
        File videopath=new File(temp_video_path);
        if(!videopath.exists()){
            videopath.mkdirs();
        }
        String[] videos=videopath.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".avi"); // the image folders tempN are not segments
            }
        });
        // 按文件名中的编号排序
        Arrays.sort(videos, new ComparatorByNumber());
        String video_str="";
        for(int i=0;i<videos.length;i++){
            video_str+=temp_video_path+videos[i]+"|";
        }
        // Each path was followed by "|", so the last one is dropped: with 0.avi and 1.avi the
        // result is ".../0.avi|.../1.avi".
        if(video_str.length()>0){
            video_str = video_str.substring(0, video_str.length() - 1);
        }
        Log.i("stepname",video_str);
        return video_str;
    }

    /**
     * Orders names by the integer before the first dot; a first name whose prefix is not all
     * digits is put first, and any exception makes the pair compare equal. Example: "10.avi"
     * against "2.avi" gives 10 - 2 = 8, so 1, and 2.avi sorts ahead.
     */
    private class ComparatorByNumber implements Comparator<String> {
        public int compare(String file1, String file2) {
            int result = 0;
            try {
                // A name with no dot makes indexOf return -1 and substring throw, so the pair
                // compares as 0; the tempN image folders are such names.
                String fileName1 = file1.substring(0, file1.indexOf("."));
                String fileName2 = file2.substring(0, file2.indexOf("."));
                if (!isNumeric(fileName1))
                    return -1;
                if (!isNumeric(fileName2))
                    return 1;
                int id1 = Integer.parseInt(fileName1);
                int id2 = Integer.parseInt(fileName2);
                int diff = id1 - id2;
                if (diff > 0)
                    result = 1;
                else if (diff < 0)
                    result = -1;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    // 删除文件夹
    protected static boolean deleteDir(File dir) {
        // Depth-first: children go before their directory, and the first one that cannot be
        // deleted stops the walk and returns false, leaving the rest in place. A plain file is
        // simply deleted; a missing path gives false.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public void RecordEnd() {
        // cTimer is assigned inside ThreadRecorder's run, so this must follow a RecordStart whose
        // thread has run; cancelling stops new ticks, but image threads already started may still
        // be writing.
        cTimer.cancel();               // 取消定时器，结束录像

        // Takes temp_name before any reset, so the partial last segment, with fewer than frame *
        // 10 images, becomes its own .avi.
        ThreadToVideo tToVideo = new ThreadToVideo(temp_name);        // 需要处理最后一段
        tToVideo.start();
        video_id = 0;
        t_pointer = 0;                             //设定t_pointer为零
        is_on_record = false;
        // 延时启动合并线程
        timer_com = new Timer();
        // Stopping the recorder here finalises temp.aac before ThreadComVideo, which cannot start
        // sooner than two seconds later, reads it.
        if(hasAudio){
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Throwable t) {
            }
        }
        // The merge is first tried after 2000 ms and retried every 1500 ms. It starts only while
        // is_on is true, which ThreadStepToVideo clears during its own merge, and once the last
        // segment is encoded; the timer is cancelled once it has started.
        timer_com.schedule(new TimerTask() {
            public void run() {
                if (is_on && !tToVideo.isAlive()) {
                    ThreadComVideo tComVideo = new ThreadComVideo();
                    tComVideo.start();
                    timer_com.cancel();
                }
            }
        }, 2000, 1500);
    }
    // 合并分段视频
    public class ThreadComVideo extends Thread {
        @Override
        public void run() {
            {
                String temp_video_path = path+"temp/video/";
                // Segments are listed when the merge runs; the merge timer only starts this thread
                // after the last segment's ThreadToVideo thread has ended.
                String video_str = videoPath();
                // 生成合并视频的名字
                final String file_video = path + Util.nameofCurrent() + ".MP4";
                Log.i("path",path);
                Log.i("temp_video_path",temp_video_path);
                Log.i("video_str",video_str);
                Log.i("file_video",file_video);
                try {
                    if(hasAudio){
                        // With audio there are two ffmpeg passes: the concat: protocol first joins
                        // the segments by stream copy into audio/temp.avi, then that file is muxed
                        // with temp.aac.
                        String[] ffmpegCommand1 = new String[]{"ffmpeg","-i", "concat:"+video_str, "-vcodec","copy",path+"audio/temp.avi"};
                        try {
                            // Every ffmpeg pass is preceded by a four-second pause, so with audio
                            // the merge takes at least eight seconds beyond the timer delay.
                            Thread.sleep(4000);        //休眠4秒钟
                            processInfo.processToVideo(ffmpegCommand1);
                        } catch (Exception e) {
                            Log.e("ffmpegCommand", e.getMessage());
                            e.printStackTrace();
                        }

                        // aac_adtstoasc converts the ADTS framing MediaRecorder was set to write
                        // into the form an MP4 container stores; both streams are copied, not
                        // re-encoded.
                        String[] ffmpegCommand2 = new String[]{"ffmpeg","-i", path+"audio/temp.avi","-i",path+"audio/temp.aac",
                                "-vcodec","copy","-acodec","copy","-bsf:a","aac_adtstoasc",file_video};
                        try {
                            Thread.sleep(4000);        //休眠4秒钟
                            processInfo.processToVideo(ffmpegCommand2);
                        } catch (Exception e) {
                            Log.e("ffmpegCommand", e.getMessage());
                            e.printStackTrace();
                        }

                    } else {
                        String[] ffmpegCommand = new String[]{"ffmpeg","-i", "concat:"+video_str, "-vcodec","copy",file_video};
                        try {
                            Thread.sleep(4000);        //休眠4秒钟
                            processInfo.processToVideo(ffmpegCommand);
                        } catch (Exception e) {
                            Log.e("ffmpegCommand", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // 下面生成完毕后，开始删除临时视频
                    Timer deletetimer = new Timer();
                    deletetimer.schedule(new TimerTask() {
                        public void run() {
                            deleteDir(new File(temp_video_path));
                            scanFileAsync(file_video);  //向系统注册新生成的视频
                            deletetimer.cancel();
                        }
                    }, 1800);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Picks frames per second from the width alone, and any width not listed falls back to 5.
     * Example: width 640 gives 20 fps, a 50 ms tick and 200 images per segment; width 2592 gives 1
     * fps and 10 images.
     */
    protected void set_zhen() {
        int width = bm.getWidth();
        switch (width) {
            case 2592:
                frame = 1;
                break;
            case 2048:
                frame = 2;
                break;
            case 1600:
                frame = 4;
                break;
            case 1280:
                frame = 5;
                break;
            case 1024:
                frame = 8;
                break;
            case 800:
                frame = 10;
                break;
            case 640:
                frame = 20;
                break;
            default:
                frame = 5;
        }
    }

    // 在线程中启动定时器，按帧率保存图片
    public class ThreadRecorder extends Thread {
        TimerTask cTimerTask;

        @Override
        public void run() {
            // All ticks run on the single cTimer thread, so the rollover check and counter updates
            // never overlap one another; only the image writes run on separate threads.
            cTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // 每10秒的图片生成一段视频
                    // 开辟线程，写图片
                    if (t_pointer > 0 && t_pointer % (frame * 10) == 0) {
                        ThreadToVideo tToVideo = new ThreadToVideo(temp_name);
                        tToVideo.start();                       // 处理每10秒图片变成视频，然后开始delete
                        video_id++;
                        t_pointer = 0;                                     //设定t_pointer为零
                        temp_name = "temp" + String.valueOf(video_id);      //temp0->temp1
                    }
                    ThreadImage thread = new ThreadImage();
                    thread.start();
                    t_pointer++;
                }
            };
            cTimer = new Timer();
            // Period is 1000 / frame in whole milliseconds: 5 fps gives 200 ms and 20 fps gives 50
            // ms; every value set_zhen picks divides 1000 exactly.
            cTimer.schedule(cTimerTask, 0, 1000 / frame);
        }
    }

    public class ThreadImage extends Thread {
        // Taken when the timer tick creates the thread, before the tick moves them on.
        private final String t_name = temp_name;
        private final int t_id = t_pointer;

        @Override
        public void run() {
            try {
                // 下面是获取缓存路径
                String filePath = path + "temp/video/" + t_name + "/";
                Log.d("images_temp_path", filePath);
                File folder = new File(filePath);
                if (!folder.exists()) {
                    folder.mkdirs();
                    folder.setReadable(true);
                }
                // 拼装保存图片名字
                filePath += String.format("%05d", t_id) + ".jpg";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fs = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 95, fs);// 把数据写入文件
                fs.flush();
                fs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 删除上次生成的图片和影片
    public void AbruptExit() {
        // Removes only temp/, that is images and segments; the audio folder is left for the next
        // RecordStart to clear.
        File tempFolder = new File(Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/");
        if (tempFolder.exists()) {
            VideoClass.deleteDir(tempFolder);
        }
    }


    public class ThreadToVideo extends Thread {
        private String t_name;
        public ThreadToVideo(String t_name) {
            this.t_name = t_name;
        }

        @Override
        public void run() {
            String temp_video_path = path+"temp/video/";
            File videopath=new File(temp_video_path);
            // The segment number is the text after the four-letter prefix: "temp3" gives 3, so the
            // output is 3.avi beside the image folders.
            int id=Integer.parseInt(t_name.substring(4));
            if (!videopath.exists() || !videopath.isDirectory()) {
                videopath.mkdirs();
            }
            // -r placed before -i sets the input rate to frame, so 50 images at 5 fps become a
            // ten-second clip.
            String[] ffmpegCommand = new String[]{"ffmpeg","-r",frame+"","-i", temp_video_path+t_name+"/%5d.jpg", temp_video_path+id+".avi"};
            try {
                processInfo.processToVideo(ffmpegCommand);
            } catch (Exception e) {
                Log.e("ffmpegCommand", e.getMessage());
                e.printStackTrace();
            }
            // 下面生成完毕后，开始删除视频生成的图片
            Timer deletetimer = new Timer();
            deletetimer.schedule(new TimerTask() {
                public void run() {
                    File file = new File(path+"temp/video/"+t_name+"/");
                    if (file.exists()) {
                        deleteDir(file);
                    }
                    deletetimer.cancel();
                }
            }, 2000);
        }
    }
    // 合并temp/video文件夹下的分段avi视频
    public class ThreadStepToVideo extends Thread {
        @Override
        public void run() {
            // Clearing is_on keeps RecordEnd's merge timer from starting ThreadComVideo while this
            // concatenation runs.
            is_on = false;
            String temp_video_path = path+"temp/video/";
            File videopath=new File(temp_video_path);
            String[] filelist = videopath.list();
            // Unlike videoPath, this lists every entry, image folders included, and those dot-less
            // names compare as equal to their neighbours.
            Arrays.sort(filelist, new ComparatorByNumber());
            String video_str="";
            for(int i=0;i<filelist.length;i++){
                    video_str+=temp_video_path+filelist[i]+"|";
            }
            if(video_str.length()>0){
                video_str = video_str.substring(0, video_str.length() - 1);
            }
            Log.i("stepname",video_str);
            try {
                String[] ffmpegCommand = new String[]{"ffmpeg","-i", "concat:"+video_str, "-vcodec","copy",temp_video_path+Util.nameofCurrent()+".avi"};
                try {
                    processInfo.processToVideo(ffmpegCommand);
                } catch (Exception e) {
                    sleep(4000);
                    Log.e("ffmpegCommand", e.getMessage());
                    e.printStackTrace();
                }
                // Restored only after the ffmpeg call, and on failure after the four-second sleep,
                // so the merge timer keeps waiting until then.
                is_on = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
