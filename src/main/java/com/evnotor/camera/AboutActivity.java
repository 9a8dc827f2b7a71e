/*
 * Reports the page view, inflates the layout, then writes the app name and the text from
 * Util.getVersion, prefixed with "Version:", into two text views.
 */
package com.evnotor.camera;

import android.os.Bundle;
import android.widget.TextView;

import com.evnotor.camera.base.BaseActivity;
import com.evnotor.camera.util.Util;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("AboutActivity");
        setContentView(R.layout.activity_about);
        TextView name = findViewById(R.id.about_name);
        name.setText(R.string.app_name);
        TextView version = findViewById(R.id.about_version);
        version.setText("Version:" + Util.getVersion(this));
    }
}
