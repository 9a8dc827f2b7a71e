/*
 * post compares the caller's looper with the main looper. On the main thread it delivers at once;
 * on any other thread it wraps the delivery in a Runnable on a Handler bound to the main looper.
 */
package com.evnotor.camera.app;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Otto bus whose events always reach subscribers on the main thread. A post from another thread
 * is handed to the main looper instead of being delivered on the posting thread.
 */
public class AndroidBus extends Bus {
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // A queued event is delivered after post has returned, once the main thread reaches
            // it.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    AndroidBus.super.post(event);
                }
            });
        }
    }
}
