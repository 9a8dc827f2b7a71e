/*
 * Two static pass-throughs to android.util.Log, at debug and info level, each routing the message
 * through String.valueOf first.
 */
package com.evnotor.camera.util;

import android.util.Log;

/**
 * Log helper. A null message is written as "null" instead of making Log throw.
 */
public class Mylog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
