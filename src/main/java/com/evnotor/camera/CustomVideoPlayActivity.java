/*
 * Reports the page view and gives the VideoView a MediaController for pause and seeking. Playback
 * starts at once, and only when the caller put a "path" extra in the intent.
 */
package com.evnotor.camera;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evnotor.camera.base.BaseActivity;

/**
 * Plays the video file given as the "path" extra, with the standard playback controls.
 */
public class CustomVideoPlayActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAppViewTracker("CustomVideoPlayActivity");
        setContentView(R.layout.activity_custom_video_play);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        String path = getIntent().getStringExtra("path");
        // Without the extra nothing is loaded and the screen stays empty.
        if (path != null) {
            videoView.setVideoPath(path);
            videoView.start();
        }
    }
}
