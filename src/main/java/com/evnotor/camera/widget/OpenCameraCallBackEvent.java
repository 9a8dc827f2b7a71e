package com.evnotor.camera.widget;

/**
 * Posted on the app's bus once the USB camera has been opened. It carries nothing; its arrival is
 * the news.
 */
public class OpenCameraCallBackEvent {
}
