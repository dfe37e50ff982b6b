/*
 * Shows one Play button, titles the screen with the shared AudioPlayer's title, and plays its
 * source on a tap or at once when auto-play was set; the source must already be set on that player
 * before this screen opens.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ErrorLogger;
import com.wellaren.helper.AudioPlayer;
import com.socialblade.youtube.real.time.R;

/**
 * Plays the shared player's source: at once with auto-play on, else when Play is pressed.
 */
public class MediaPlayerActivity extends AppCompatActivity {
    private AudioPlayer player;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.player = ((ApplicationContext) getApplicationContext()).mediaPlayer;
        setTitle(this.player.getTitle());
        final Button play = new Button(this);
        play.setText(R.string.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                play();
            }
        });
        setContentView(play);
        if (this.player.isAutoPlay()) {
            play();
        }
    }

    private void play() {
        try {
            this.player.play();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
