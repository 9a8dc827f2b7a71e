/*
 * Stand-in for com.serenegiant.widget.CameraViewInterface of the UVC camera driver library, which
 * is not available here. It is what the USB preview screens ask of their camera view
 * (layout id camera_view); the app's widget.UVCCameraTextureView implements it.
 */
package com.serenegiant.widget;

import android.graphics.SurfaceTexture;

public interface CameraViewInterface {

    /** Width divided by height of the picture the view shows. */
    void setAspectRatio(double aspectRatio);

    /** The texture the preview is drawn on, or null while the view has none. */
    SurfaceTexture getSurfaceTexture();

    void onResume();

    void onPause();

    /** Multiplies the current zoom by scalerate. */
    void setScalerate(float scalerate);

    /** Turns the picture by degree (a multiple of 90). */
    void Rotation(int degree);
}
