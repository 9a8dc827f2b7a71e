/*
 * Stand-in for io.vov.vitamio.utils.Log of the Vitamio player library, which is not available
 * here. It hands the messages on to android.util.Log.
 */
package io.vov.vitamio.utils;

public final class Log {

    private Log() {
    }

    public static void d(final String tag, final String msg) {
        android.util.Log.d(tag, msg);
    }
}
