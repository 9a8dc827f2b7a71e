/*
 * Stand-in for com.serenegiant.usb.IFrameCallback of the UVC camera driver library, which is not
 * available here. UVCCamera calls it with every preview frame while it previews.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * One frame in the pixel format given to UVCCamera.setFrameCallback, as a direct buffer
     * from position 0; it is reused for the next frame, so copy what you keep.
     */
    void onFrame(ByteBuffer frame);
}
