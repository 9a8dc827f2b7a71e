/*
 * Runs ffmpeg command lines either as separate operating-system processes, one after another, or
 * in-process through FFmpegCmd.exec after logging the joined command.
 */
package com.evnotor.camera.record;

import android.util.Log;

import io.grus.ffmpeg.FFmpegCmd;
import io.vov.vitamio.utils.StringUtils;

import java.util.List;

public class ProcessInfo {
	private static ProcessInfo processInfo;

	public static ProcessInfo getInstance() {
		if (processInfo == null) {
			return new ProcessInfo();
		}
		return processInfo;
	}

	/**
	 * Starts each command with stderr merged into stdout and waits for it to exit before starting
	 * the next. Returns false only for an empty list and true otherwise, whatever the exit codes
	 * are.
	 */
	public boolean processBuild(List<String[]> command) throws Exception {
		boolean state = false;

		for (int i = 0; i < command.size(); i++) {
			ProcessBuilder builder = new ProcessBuilder(command.get(i));
			Process process = builder.redirectErrorStream(true).start();
			process.waitFor(); // 这行代码，保证了执行后一条命令的时候，前面命令一定执行完毕，否则会导致前面命令未执行完毕
			state = true;

		}
		return state;
	}

	public void  processToVideo(String[] cmdline) throws Exception {

		try {
			Log.i("FFMPEGCOMMAND", StringUtils.join(cmdline, " "));
			FFmpegCmd.exec(cmdline);
		} catch (Exception e) {
			e.printStackTrace();
		}


	}


}
