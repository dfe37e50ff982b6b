/*
 * Builds a VideoView in code as the whole screen, attaches the platform's play and seek controls,
 * and plays the address given in the "URL" extra.
 */
package com.wellaren.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the "URL" extra.
 */
public class ExoMediaPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
        // Start may come before preparation; VideoView then begins playing once the video is
        // ready.
        videoView.start();
    }
}
