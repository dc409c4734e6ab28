/*
 * Stand-in for ExoPlayer 2 (not served by any registry here): only the members this app calls.
 * It decodes and renders nothing.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public class ExoPlayerFactory {

    /**
     * Both overloads ignore the track selector and load control, which the library's factory
     * builds its player with.
     */
    public static ExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new ExoPlayer();
    }

    public static ExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new ExoPlayer();
    }
}
