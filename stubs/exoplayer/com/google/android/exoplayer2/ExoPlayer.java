/*
 * Stand-in for ExoPlayer 2 (not served by any registry here): only the members this app calls.
 * It decodes and renders nothing.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the prepared source and the play state; getUri (the prepared source's Uri) is the
 * stand-in's own.
 */
public class ExoPlayer implements Player {

    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource source;
    private boolean playWhenReady;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * This reports STATE_READY at once and synchronously, unlike ExoPlayer, which loads the source
     * and reports STATE_BUFFERING first, later, on the application's looper.
     */
    public void prepare(MediaSource mediaSource) {
        source = mediaSource;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, STATE_READY);
        }
    }

    /**
     * Listeners hear nothing here, unlike ExoPlayer, which calls onPlayerStateChanged when
     * playWhenReady changes.
     */
    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        playWhenReady = false;
        listeners.clear();
    }

    public Uri getUri() {
        return source == null ? null : source.getUri();
    }
}
