/*
 * Subclasses get their onCreate and onDestroy wrapped, which keeps a static list of living
 * screens. requestPermission asks through the newest screen in that list, and exit finishes them
 * all. checkPermission and requestPermission read the same array, so the check and the request
 * always cover the same four permissions.
 */
package com.evnotor.camera.base;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evnotor.camera.util.Mylog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: page-view reporting, the storage/camera/audio permissions, and a
 * list of the live screens so that exit() can close them all.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Requested together with request code 0; MainActivity handles the result.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Screens between their onCreate and onDestroy, oldest first.
     */
    private static final List<Activity> activities = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only after super.onCreate returns, so a screen whose creation throws before that
        // point is never listed.
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy. For a screen already cleared by exit, remove simply
        // finds nothing.
        activities.remove(this);
        super.onDestroy();
    }

    /**
     * Records that the page was shown.
     */
    public void sendAppViewTracker(String pageName) {
        // Only writes a log line tagged AppViewTracker.
        Mylog.i("AppViewTracker", pageName);
    }

    /**
     * True when every permission in PERMISSIONS is granted.
     */
    public boolean checkPermission() {
        for (String permission : PERMISSIONS) {
            // Stops at the first permission that is not granted; each one is checked against this
            // screen's own context.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for PERMISSIONS with request code 0 from the most recently created live screen. Does
     * nothing when no screen is alive.
     */
    public static void requestPermission() {
        if (activities.isEmpty()) {
            return;
        }
        // Because onCreate appends, the last element is the most recently created screen still
        // alive.
        Activity activity = activities.get(activities.size() - 1);
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
    }

    /**
     * Finishes every live screen, which ends the app.
     */
    public static void exit() {
        // A copy, because each finish() leads to onDestroy removing the screen from the list.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        // Clearing also drops screens whose onDestroy has not run yet, so a later
        // requestPermission finds no screen and returns.
        activities.clear();
    }
}
