/*
 * Records an RTSP stream to storage with an ffmpeg process, optionally captures microphone audio
 * alongside it, and then muxes the pieces into an MP4. RecordStart must run first: it needs
 * mounted external storage, empties the audio folder, starts the AAC recorder when hasAudio is set
 * and hands off to StartRecord. EndrtspRecord later stops both captures and merges them. It reads
 * the videoName, RecordProcess, mediaRecorder and hasAudio state that the start path left behind.
 */
package com.evnotor.camera.record;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.evnotor.camera.RTSPPlayActivity;
import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RtspClass extends VideoClass {
	private String videoName;
	private MediaRecorder mediaRecorder;
	private Process RecordProcess;
	private Timer RTSPRecord_timer;
	private ProcessInfo processInfo;
	private String path;
	private final String mediaPath;
	private Boolean hasAudio;
	public static final String TAG = "Media---Player---TestPlay";

    public RtspClass(String mediaPath , Boolean hasAudio) {
        super(mediaPath,hasAudio);
		this.mediaPath = mediaPath;
        this.hasAudio = hasAudio;
		String dir = Environment.getExternalStorageDirectory().getPath();
		// For a mediaPath of "/cam/", path becomes "<external>/cam/" and the audio folder becomes
		// "<external>/cam/audio/".
		path = dir + mediaPath;
		processInfo = ProcessInfo.getInstance();
		if (hasAudio ){
			Log.e("hasAudio","true");
		}else {
			Log.e("hasAudio","false");
		}
	}
    /**
     * Result codes. RecordStart returns only Record_Start (4) when storage is mounted and
     * Record_No_Card (6) otherwise.
     */
    private static final int Shot_Success = 1;
    private static final int Shot_Wait = 2;
    private static final int Shot_No_Card = 3;
    private static final int Record_Start = 4;
    private static final int Record_Wait = 5;
    private static final int Record_No_Card = 6;
    
	/**
	 * Returns Record_Start even when microphone setup fails, because the video capture is started
	 * either way.
	 */
	public int RecordStart(String rtspUrl) {
		int result = Record_No_Card;
		String audioPath = Environment.getExternalStorageDirectory().getPath()
				+ mediaPath + "audio/";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
            result = Record_Start;
			// Clears the previous audio directory so a stale take is not joined with the new
			// video, and makes the folder ffmpeg writes the video into.
			File dir = new File(audioPath);
			if (dir.exists()) {
				deleteDir(dir);
			}
			dir.mkdirs();
			if (hasAudio ) {

				try {
					mediaRecorder = new MediaRecorder();

					mediaRecorder.stop();
					mediaRecorder.reset();
					mediaRecorder.release();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					// MediaRecorder needs this order: source, format, encoder, output file,
					// prepare, then start. Swapping the steps throws IllegalStateException.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
					mediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					File audioFolder = new File(audioPath);
					File audioFile = new File(audioPath + "rtsptemp.aac");
					if (audioFile.exists()) {
						audioFile.delete();
					}
					if (!audioFolder.exists() || !audioFolder.isDirectory()) {
						audioFolder.mkdirs();
					}
					mediaRecorder.setOutputFile(audioPath + "rtsptemp.aac");

					mediaRecorder.prepare();
					mediaRecorder.start();
				} catch (Throwable e) {
					// If audio setup fails, the recorder is released and video recording still
					// starts below, without sound.
					hasAudio = false;
					try {
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
					} catch (Throwable a) {
						a.printStackTrace();
						mediaRecorder.release();
					}
				}
			}
			StartRecord(rtspUrl);

		}
		return result;
	}

	/**
	 * Starts ffmpeg on a Timer thread with zero delay, so the caller returns without waiting for
	 * the process to launch.
	 */
	public void StartRecord(final String rtspUrl) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				String[] commandLine = null;
				try {
					// Set only when the task runs; EndrtspRecord uses it as the merge input.
					videoName = path + "/audio/" + "rtspvideo" + ".avi";

					// ffmpeg picks the AVI container from the output file's extension.
					commandLine = new String[] { Constants.FFMPEGPATH, "-i", rtspUrl,
							videoName };
					ProcessBuilder builder = new ProcessBuilder(commandLine);
					RecordProcess = builder.redirectErrorStream(true).start();
					// ffmpeg stops once its output pipe is full, so the output is read away while
					// it records.
					final InputStream output = RecordProcess.getInputStream();
					new Thread() {
						@Override
						public void run() {
							byte[] buf = new byte[1024];
							try {
								while (output.read(buf) != -1) {
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
					Log.e(TAG, "isplay");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		RTSPRecord_timer = new Timer();
		RTSPRecord_timer.schedule(task, 0);
	}

	public void EndrtspRecord() {
		// Cancelling stops the timer thread; an ffmpeg process the task has already started keeps
		// running.
		RTSPRecord_timer.cancel();

		// The recorder is stopped before the merge so that the AAC file is complete.
		if (hasAudio ){
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
		}

		try {
			OutputStream out = RecordProcess.getOutputStream();
			// ffmpeg treats q on standard input as a request to quit, so it finishes writing the
			// file instead of being killed.
			out.write("q".getBytes());
			out.flush();
			RecordProcess.waitFor(); // the avi is complete only when ffmpeg has exited


				String[] commandLine;
				if (hasAudio ){
					Log.i(TAG, "videoName");
					// Both streams are copied without re-encoding, and aac_adtstoasc converts the
					// ADTS-framed AAC into the form the MP4 container expects.
					commandLine = new String[] { Constants.FFMPEGPATH, "-i", videoName, "-i",
                            path +"audio/"+ "rtsptemp" + ".aac", "-vcodec", "copy", "-acodec",
							"copy", "-bsf:a", "aac_adtstoasc",
                            path+Util.nameofCurrent()+".MP4" };

				} else {
					// Without audio the video alone is copied into the MP4.
					commandLine = new String[] { Constants.FFMPEGPATH, "-i", videoName, "-vcodec", "copy",
							path+Util.nameofCurrent()+".MP4" };
				}
					List<String[]> list = new ArrayList<>();
					list.add(commandLine);

					// True once the single command has exited, whatever its exit code, so the
					// record button becomes clickable again. Any exception above skips this step.
					if (processInfo.processBuild(list)) {
						RTSPPlayActivity.bt_recorder.setClickable(true);
						 }


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
