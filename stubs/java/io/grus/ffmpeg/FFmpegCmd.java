/*
 * Stand-in for io.grus.ffmpeg.FFmpegCmd, the app's bundled ffmpeg library (not available here).
 * It runs the machine's ffmpeg with the given command line and waits for it.
 */
package io.grus.ffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class FFmpegCmd {
    private static final String TAG = "FFmpegCmd";

    private FFmpegCmd() {
    }

    /**
     * Runs cmd (cmd[0] names the program: "ffmpeg", or a path to an ffmpeg that does not exist,
     * means the ffmpeg on PATH), logs its output and waits for it. Returns its exit code, or -1
     * when it could not be run.
     */
    public static int exec(final String[] cmd) {
        if (cmd == null || cmd.length == 0) {
            return -1;
        }
        final String[] command = cmd.clone();
        if (command[0].equals("ffmpeg")
                || (command[0].endsWith("/ffmpeg") && !new File(command[0]).exists())) {
            command[0] = "ffmpeg";
        }
        try {
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
            final int code = process.waitFor();
            Log.i(TAG, "exit " + code + ": " + Arrays.toString(command));
            return code;
        } catch (IOException e) {
            Log.e(TAG, "cannot run " + Arrays.toString(command), e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
