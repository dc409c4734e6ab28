/*
 * Stand-in for ExoPlayer 2 (not served by any registry here): only the members this app calls.
 * It decodes and renders nothing.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class HlsMediaSource implements MediaSource {

    private final Uri uri;

    /**
     * Only the Uri is kept; the library loads the playlist through the factory.
     */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
