/*
 * A single-method callback; the implementer decides how result and deviceInfo are used.
 */
package com.evnotor.camera.widget;

/**
 * Like DialogListener, and also hands on the text that describes the USB device.
 */
public interface DeviceDialogListener {
	public void showDialog(Object result, String deviceInfo);
}
