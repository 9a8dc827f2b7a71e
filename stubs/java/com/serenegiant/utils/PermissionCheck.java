/*
 * Stand-in for com.serenegiant.utils.PermissionCheck of the UVC camera driver library, which is
 * not available here. It answers whether this app holds a permission, from the permissions
 * granted to its process.
 */
package com.serenegiant.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionCheck {

    private PermissionCheck() {
    }

    private static boolean hasPermission(final Context context, final String permission) {
        return context != null
                && context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** RECORD_AUDIO */
    public static boolean hasAudio(final Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /** WRITE_EXTERNAL_STORAGE */
    public static boolean hasWriteExternalStorage(final Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** READ_EXTERNAL_STORAGE */
    public static boolean hasReadExternalStorage(final Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
