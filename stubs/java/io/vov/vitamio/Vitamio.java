/*
 * Stand-in for io.vov.vitamio.Vitamio of the Vitamio player library, which is not available here.
 * The stand-in player (io.vov.vitamio.MediaPlayer) reads streams with the machine's ffprobe, so it
 * is ready when ffprobe can be found on PATH.
 */
package io.vov.vitamio;

import android.content.Context;

import java.io.File;

public final class Vitamio {

    private Vitamio() {
    }

    /** True when the player can be used: ffprobe is on PATH. */
    public static boolean isInitialized(final Context context) {
        // The context is ignored and only ffprobe on PATH counts; Vitamio instead checks its
        // installed native libraries.
        return findOnPath("ffprobe") != null;
    }

    /** The executable of that name in a PATH folder, or null. */
    static File findOnPath(final String program) {
        final String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            final File file = new File(dir, program);
            if (file.isFile() && file.canExecute()) {
                return file;
            }
        }
        return null;
    }
}
