/*
 * Callbacks for signalling success, an error, or delivering a Bitmap frame.
 */
package com.evnotor.camera.record;

import android.graphics.Bitmap;

public interface ImjpegViewListener {
    void sucess();
    void error();
    void hasBitmap(Bitmap frame);
}
