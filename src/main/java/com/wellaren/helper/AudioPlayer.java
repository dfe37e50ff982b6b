/*
 * Keeps one source url, title and auto-play flag set from elsewhere, and plays the source on
 * demand with a fresh platform MediaPlayer each time.
 */
package com.wellaren.helper;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The app's one audio player: a page sets its source, MediaPlayerActivity plays it.
 */
public final class AudioPlayer {
    private MediaPlayer player;
    private String source;
    private String title;
    private boolean autoPlay;

    public void setSource(final String url, final String title) {
        this.source = url;
        this.title = title;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return this.autoPlay;
    }

    public String getTitle() {
        return this.title;
    }

    public void play() throws IOException {
        if (this.player != null) {
            // Releasing the previous player first stops its sound and frees it, so two sources
            // never play together from here.
            this.player.release();
        }
        this.player = new MediaPlayer();
        this.player.setDataSource(this.source);
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.start();
            }
        });
        // Preparation runs in the background and the listener starts playback once it completes,
        // so play returns before any sound.
        this.player.prepareAsync();
    }
}
