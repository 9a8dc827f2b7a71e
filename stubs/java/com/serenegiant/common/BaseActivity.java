/*
 * Stand-in for com.serenegiant.common.BaseActivity of the UVC camera driver library, which is not
 * available here. It is the base of the USB preview screens (USBPlayActivityFor18 and
 * USBPlayActivityFor18Copy) and gives them queueEvent, which runs a task after a delay.
 */
package com.serenegiant.common;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    /** Queued tasks run on the main thread, so they may touch views and the camera handler. */
    private final Handler mEventHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task once after delayMillis (0 or less: as soon as the main thread is free).
     * Tasks still waiting when the activity is destroyed are dropped.
     */
    protected final void queueEvent(final Runnable task, final long delayMillis) {
        if (task == null) {
            return;
        }
        // The library's BaseActivity runs queued tasks on its own worker thread, not on the main
        // thread as here.
        if (delayMillis > 0) {
            mEventHandler.postDelayed(task, delayMillis);
        } else {
            mEventHandler.post(task);
        }
    }

    @Override
    protected void onDestroy() {
        mEventHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
