/*
 * Wraps a list of resolution strings for a spinner. The closed spinner uses the platform's simple
 * item layout and the open list uses its dropdown layout.
 */
package com.evnotor.camera.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner entries for the USB camera's resolutions, e.g. "640x480".
 */
public class DeviceResolutionAdapter extends ArrayAdapter<String> {

    public DeviceResolutionAdapter(Context context, List<String> resolutions) {
        super(context, android.R.layout.simple_spinner_item, resolutions);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
