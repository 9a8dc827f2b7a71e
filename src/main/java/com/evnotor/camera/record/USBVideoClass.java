/*
 * Records video from a stream of bitmaps: a timer saves the latest bitmap as numbered JPEGs, and
 * an external ffmpeg binary turns them into clips. RecordStart clears old temp data, may start AAC
 * microphone capture, and starts a frame timer that fills folders temp0, temp1 and so on, passing
 * each filled folder to ThreadToVideo. Every 30 s, ThreadStepToVideo joins the clips in temp/video
 * into one. RecordEnd stops the timers and the microphone, converts the last folder, then polls
 * until ThreadComVideo can join everything, with audio if present, into a timestamped MP4 and
 * delete temp. setBm or FirsGetBm must run before RecordStart, because the frame rate and image
 * come from the bitmap, which the timer threads share without locking.
 */
package com.evnotor.camera.record;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USBVideoClass
{
	/**
	 * Codes returned by GetScreenShot: saved; no bitmap yet or the write failed; external storage
	 * not mounted.
	 */
	private static final int Shot_Success = 1;
	private static final int Shot_Wait = 2;
	private static final int Shot_No_Card = 3;
	
	/**
	 * Codes returned by RecordStart: started; no bitmap yet; external storage not mounted.
	 */
	private static final int Record_Start = 4;
	private static final int Record_Wait = 5;
	private static final int Record_No_Card = 6;
	
	private final String mediaPath;
	public  Timer  cTimer;
	Process ffmpegProcess = null;
	public String temp_name = "temp0";						//照片缩存文件夹temp0
	/**
	 * Number for the next frame folder name; it starts at 1 because temp0 is the first folder in
	 * use.
	 */
	public int video_id = 1;
	public int t_pointer = 1;								//照片保存pointer，为15的倍数时新建缓存文件夹
	private boolean is_on_record = false;					//是否正在记录
	/**
	 * Cleared when microphone setup fails, so ThreadComVideo then builds a video-only MP4.
	 */
	private boolean hasAudio = false;
	private Bitmap bitmap;
	/**
	 * Frames per second from set_zhen; used both as the tick rate and as the ffmpeg -r value.
	 */
	private int frame;
	/**
	 * Storage root plus mediaPath, with sub-folders appended directly, so mediaPath must end with
	 * a separator.
	 */
	private String path;
	private ProcessInfo processInfo;
	private Timer timer_video;
	private Timer timer_com;

	private MediaRecorder mediaRecorder;

	/**
	 * False while ThreadStepToVideo is merging; the 30 s timer and RecordEnd's poll both wait on
	 * it.
	 */
	private boolean is_on;


	/**
	 * Does the same as setBm: stores the frame and recomputes the frame rate from its width.
	 */
	public void FirsGetBm(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		set_zhen();
	}

	/**
	 * Joins the clips in temp/video as full paths separated by "|" for ffmpeg's concat: input,
	 * sorted by number so 1.avi, 2.avi, 10.avi stay in that order. An empty folder makes the
	 * substring call throw.
	 */
	public String videoPath(){
		String videopath = path + "temp/video/";
		File video_path = new File(videopath);
		String[] list = video_path.list();
		Arrays.sort(list, new ComparatorByNumber());
		String stepname = "";
		for (int i = 0; i < list.length; i++)
		{
			stepname = stepname + videopath + list[i] + "|";
		}
		//去掉最后一个|
		stepname = stepname.substring(0, stepname.length()-1);
		Log.i("stepname com", stepname);

		return stepname;
	}

	/**
	 * Compares the part of each name before the first dot as integers, so "9.avi" sorts before
	 * "10.avi", unlike string order. A non-numeric first name sorts first; a name without a dot
	 * throws inside the try and compares as equal.
	 */
	private class ComparatorByNumber implements Comparator<String>
	{

		@Override
		public int compare(String file1, String file2)
		{
			int result = 0; // 返回值
			try{
				String fileName1 = file1.substring(0, file1.indexOf("."));
				String fileName2 = file2.substring(0, file2.indexOf("."));

				if (!isNumeric(fileName1))
				{
					return -1;
				}
				else if (!isNumeric(fileName2))
				{
					return 1;
				}
				else
				{
					int diff = Integer.parseInt(fileName1) - Integer.parseInt(fileName2);

					if (diff > 0)
					{
						result = 1;
					}
					else if (diff < 0)
					{
						result = -1;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			return result;
		}

	}

	public boolean record_status()
	{
		return is_on_record;
	}

	public int GetZhen()
	{
		return frame;
	}

	/**
	 * Maps bitmap width to fps: 320→20, 640→10, 1024→8, any other width→15. For example, 640 gives
	 * a tick every 1000/10 = 100 ms.
	 */
	protected void set_zhen()
	{
		int width = bitmap.getWidth();
		switch (width)
		{
			case 320:
				frame = 20;
				break;
			case 640:
				frame = 10;
				break;
			case 1024:
				frame = 8;
				break;
			case 1280:
				frame = 15;
			default:
				frame = 15;
				break;
		}
	}


	/**
	 * is_on starts true so the first 30 s merge is allowed to run.
	 */
	public USBVideoClass(String mediaPath,Boolean hasAudio)
	{
		this.mediaPath = mediaPath;
		this.hasAudio = hasAudio;
		path = Environment.getExternalStorageDirectory().getPath() + mediaPath;
		is_on = true;
		processInfo = ProcessInfo.getInstance();
		if (hasAudio){
			Log.e("hasAudio","true");
		}
		else {
			Log.e("hasAudio","false");
		}
	}

	public void setBm(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		set_zhen();
	}


	/**
	 * Saves the current bitmap as a quality-90 JPEG named by Util.nameofCurrent in the mediaPath
	 * folder, creating the folder if needed; any exception yields Shot_Wait.
	 */
	public int GetScreenShot() {
		boolean SD_OK_Value = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (SD_OK_Value) {
			if (bitmap != null) {
				try {
					String dirPath = Environment.getExternalStorageDirectory()
							.getPath() + mediaPath;
					Log.e("Camera", "path=" + dirPath);
					File dir = new File(dirPath);
					if (!dir.exists())
						dir.mkdirs();
					File file = new File(dirPath + Util.nameofCurrent() + ".jpg");
					if (!file.exists())
						file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
					fos.close();
					return Shot_Success;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Shot_Wait;
			} else {
				Log.e("Media---Player---TestPlay", "bm==null");
				return Shot_Wait;
			}
		}
		return Shot_No_Card;
	}

	public int RecordStart()
	{
		boolean SD_OK_Value = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (SD_OK_Value)
		{
			if (bitmap != null)
			{
				//获取缩存图片文件放置位置以及录音文件存放位置
				String picFilePath = Environment.getExternalStorageDirectory().getPath() + mediaPath+"temp/";
				File tempFolder = new File(picFilePath);

				String audioPath = Environment.getExternalStorageDirectory().getPath() + mediaPath+"audio/";
				File pathAudio = new File(audioPath);

				//无论是已经存在temp，如果没有生成视频，删掉原来的图片从新生成
				//生成视频后删除图片
				if (tempFolder.exists() || pathAudio.exists())
				{
					// Removes frames and audio left by an earlier recording so they are not joined
					// into this one.
					deleteDir(tempFolder);
					deleteDir(pathAudio);
				}

				is_on_record =true;
				ThreadRecorder thread;
				thread = new ThreadRecorder();
				if (hasAudio){
					try{
						mediaRecorder = new MediaRecorder();
						mediaRecorder.stop();
						mediaRecorder.reset();
						mediaRecorder.release();
					}catch (Throwable e){
					}
					try{
						// Audio goes to audio/temp.aac as AAC in ADTS framing; ThreadComVideo
						// later muxes this file with the joined video.
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						File audioFolder = new File(audioPath);
						File audioFile = new File(audioPath+"temp.aac");
						if (audioFile.exists()){
							audioFile.delete();
						}
						if (!audioFolder.exists() || !audioFolder.isDirectory())
						{
							audioFolder.mkdirs();
						}
						mediaRecorder.setOutputFile(audioPath+"temp.aac");
						mediaRecorder.prepare();
						mediaRecorder.start();
					}catch (Throwable e){
						// Without a working microphone the recording goes on without sound.
						hasAudio = false;
						try{
							mediaRecorder.stop();
							mediaRecorder.reset();
							mediaRecorder.release();
						}catch (Throwable e1){
							mediaRecorder.release();
						}
					}
				}
				// The frame timer starts whether or not audio setup succeeded.
				thread.start();

				timer_video = new Timer();
				// The first step merge runs 30 s after start and repeats every 30 s, skipping a
				// tick while a merge is running.
				if (is_on_record)
				{
					timer_video.schedule(new TimerTask()
					{

						@Override
						public void run()
						{
							if (is_on)
							{
								ThreadStepToVideo thread1 = new ThreadStepToVideo();
								thread1.start();

							}
						}

					}, 30000L, 30000L);
				}
				return Record_Start;

			}
			else
			{
				return Record_Wait;
			}
		}
		return Record_No_Card;
	}


	/**
	 * Creates cTimer on its own thread and ticks every 1000/frame ms, so frame must be set first.
	 */
	public class ThreadRecorder extends Thread
	{
		TimerTask cTimerTask;

		public ThreadRecorder()
		{
		}

		@Override
		public void run()
		{
			cTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// Rollover trace: ticks with t_pointer 1..14 write frames 00001..00014 into
					// temp0. On the tick where t_pointer is 15, temp0 goes to ThreadToVideo,
					// writing switches to temp1 and numbering restarts at 1. Each full folder
					// therefore holds 14 frames.
					if (t_pointer % 15 == 0)
					{
						ThreadToVideo toVideo = new ThreadToVideo(temp_name);
						toVideo.start();
						temp_name = "temp" + String.valueOf(video_id);
						video_id++;
						t_pointer = 1;
					}
					ThreadImage thread = new ThreadImage();
					thread.start();
					t_pointer++;
				}
			};
			cTimer = new Timer();
			cTimer.schedule(cTimerTask, 0, 1000 / frame);
		}
	}

	public class ThreadImage extends Thread
	{
		// Taken when the timer tick creates the thread, before the tick moves them on.
		private final String t_name = temp_name;
		private final int t_id = t_pointer;

		public ThreadImage() {
		}

		@Override
		public void run()
		{
			try
			{
				String imgFilePath = Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/" + t_name + "/";
				File seqFile = new File(imgFilePath);
				if (!seqFile.exists())
				{
					seqFile.mkdirs();
					seqFile.setReadable(true);
				}
				//文件名的长度填充
				String ts = "0000" + String.valueOf(t_id);
				// Pads to five digits and keeps the last five, so id 7 becomes "00007" and names
				// sort in capture order.
				ts = ts.substring(ts.length() - 5);
				String seq_name = imgFilePath + ts +".jpg";
				File file = new File(seq_name);
				if (!file.exists())
					file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// Compresses whatever bitmap is current when the thread runs, which may be newer
				// than the frame at the tick.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts one frame folder into temp/video/<n>.avi, where n is the folder number (temp3 →
	 * 3.avi), then removes the folder after a delay.
	 */
	public class ThreadToVideo extends Thread
	{
		private String t_name;
		public ThreadToVideo(String name) {
			t_name = name;
		}

		@Override
		public void run()
		{

			String path = Environment.getExternalStorageDirectory().getPath() + mediaPath;

			String toVideoPath = path + "temp/video/";
			File file = new File(path+"temp/video/");
			// Drops the leading "temp" to get the clip number.
			int video_num = Integer.parseInt(t_name.substring(4));
			if (!file.exists() || !file.isDirectory())
			{
				file.mkdirs();
			}
			try
			{
				String chmodCommand = "chmod 755 " + path;
				Runtime.getRuntime().exec(chmodCommand);
				//序列图片合成视频
				String[] ffmpegCommand = { Constants.FFMPEGPATH,
						"-r", frame + "",
						"-i", path + "temp/" + t_name + "/%5d.jpg",
						"-r", frame + "",
						toVideoPath + video_num +".avi"};
				try {
					processInfo.processToVideo(ffmpegCommand);
				}catch (Exception e){
					e.printStackTrace();
				}
				Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						File del = new File(Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/" + t_name + "/");
						if (del.exists())
						{
							deleteDir(del);
						}
						// A one-shot timer cancels itself so its thread ends after the cleanup.
						timer.cancel();
					}
				}, 2000);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stream-copies all current clips into one timestamped .avi, then deletes the inputs, so
	 * temp/video shrinks to the merged file plus clips made since.
	 */
	public class ThreadStepToVideo extends Thread
	{
		public ThreadStepToVideo()
		{
		}

		@Override
		public void run()
		{
			// While false, the 30 s timer skips new merges, and RecordEnd waits before its final
			// merge. It is set again however the merge ends.
			is_on = false;
			try
			{
			String path = Environment.getExternalStorageDirectory().getPath() + mediaPath;

			String toVideoPath = path + "temp/video/";
			File file = new File(path +"temp/video/");
			String[] list = file.list();
			Arrays.sort(list, new ComparatorByNumber());
			String stepname = "";
			for (int i = 0; i < list.length; i++)
			{
				stepname = stepname + toVideoPath + list[i] + "|";
			}
			//去掉最后一个|
			stepname = stepname.substring(0, stepname.length()-1);
			Log.i("stepname", stepname);
				String time = Util.nameofCurrent();
				String[] ffmpegCommand = { Constants.FFMPEGPATH,
						"-i" , "concat:" + stepname,
						"-vcodec", "copy",
						toVideoPath + time + ".avi"};

				List<String[]> processGroup = new ArrayList<String[]>();
				processGroup.add(ffmpegCommand);
				processInfo.processBuild(processGroup);

				// Only names listed before the merge are deleted, so the new output and clips
				// added meanwhile survive.
				for (int i = 0; i < list.length; i++){
					File step_del = new File(toVideoPath + list[i]);
					if (step_del.exists()){
						step_del.delete();
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				is_on = true;
			}
		}
	}

	/**
	 * Final assembly. With audio, the clips are first joined into audio/temp.avi and then muxed
	 * with temp.aac into an MP4; aac_adtstoasc converts the ADTS audio headers to the form MP4
	 * needs. Without audio, the clips are joined straight into the MP4. All of temp is deleted 1.8
	 * s later.
	 */
	public class ThreadComVideo extends Thread
	{
		public ThreadComVideo()
		{
		}

		@Override
		public void run()
		{
			String filePath = videoPath();
			try
			{
				List<String[]> processGroup = new ArrayList<String[]>();
				if (hasAudio){
					String[] ffmpegCommand1 = { Constants.FFMPEGPATH,
							"-i"	, "concat:" + filePath	,
							"-vcodec","copy"				,
							path+"audio/temp.avi"												};

					String[] ffmpegCommand2 = { Constants.FFMPEGPATH,
							"-i"	, path+"audio/temp.avi"										,
							"-i"	, path+"audio/temp.aac"										,
							"-vcodec", "copy", "-acodec", "copy", "-bsf:a","aac_adtstoasc"	,
							path + Util.nameofCurrent() + ".MP4"							};
					processGroup.add(ffmpegCommand1);
					processGroup.add(ffmpegCommand2);

					processInfo.processBuild(processGroup);
				}
				else {
					String[] ffmpegCommand = { Constants.FFMPEGPATH,
							"-i" 																	,
							"concat:" + filePath													,
							"-vcodec", "copy"														,
							path + Util.nameofCurrent() + ".MP4"									};
					processGroup.add(ffmpegCommand);
					processInfo.processBuild(processGroup);
				}
				Timer timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						File del = new File(Environment.getExternalStorageDirectory().getPath() + mediaPath + "temp/");
						deleteDir(del);
						timer.cancel();
					}
				}, 1800);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * "[0-9]*" also matches the empty string, so a name like ".avi" counts as numeric; parseInt
	 * then throws, and the comparator treats the pair as equal.
	 */
	public boolean isNumeric(String str)
	{
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches())
		{
			return false;
		}
		return true;
	}


	/**
	 * Stops the frame and merge timers, stops the microphone, converts the partly filled current
	 * folder, then waits for all merging before the final assembly.
	 */
	public void RecordEnd()
	{
		cTimer.cancel();
		timer_video.cancel();
		video_id = 0;
		t_pointer = 0;
		is_on_record = false;
		// The current folder holds the frames written since the last rollover.
		ThreadToVideo toVideo = new ThreadToVideo(temp_name);
		toVideo.start();

		timer_com = new Timer();
		if (hasAudio){
			try
			{
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
			}
			catch (Throwable e)
			{

			}
		}

		// Polls every 1.5 s, starting after 1 s, until no step merge is running and the last clip
		// is converted. Then it starts the final merge once and cancels itself.
		timer_com.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				// Both checks are needed: a running step merge is still rewriting temp/video, and
				// the last clip must exist before the final concat.
				if (is_on && !toVideo.isAlive())
				{
					ThreadComVideo thread = new ThreadComVideo();
					thread.start();
					timer_com.cancel();
				}

			}

		}, 1000,1500);
	}

	/**
	 * Deletes depth-first; it stops and returns false at the first child that cannot be deleted,
	 * leaving the rest in place. A plain file is simply deleted.
	 */
	protected static boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	public void AbruptExit() {
		String filePath = Environment.getExternalStorageDirectory().getPath()
				+ mediaPath + "temp/";
		File file = new File(filePath);
		if (file.exists()) {
		}
	}
}
