/*
 * A screen with no logic: it only reports the page view and inflates a layout that holds all the
 * text.
 */
package com.evnotor.camera;

import android.os.Bundle;

import com.evnotor.camera.base.BaseActivity;

/**
 * Frequently asked questions, as written in its layout.
 */
public class FaqActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("FaqActivity");
        setContentView(R.layout.activity_faq);
    }
}
