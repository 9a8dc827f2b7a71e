/*
 * Stand-in for cn.jiguang.analytics.android.core.log.Logger of the JiGuang analytics SDK, which is
 * not available here. It hands the messages on to android.util.Log.
 */
package cn.jiguang.analytics.android.core.log;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    public static void warn(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    public static void error(final String tag, final String msg) {
        Log.e(tag, msg);
    }
}
