/*
 * Full-screen player for one Datum passed in the "DataObj" extra: onCreate builds an ExoPlayer
 * over an ExtractorMediaSource for the item's cmd URL and starts playback, finishing the activity
 * if setup throws. A self-rescheduling Handler task reports the item to a stats endpoint through
 * RestHelper, first after one second and then every 180000 ms. onStop pauses playback and cancels
 * the reports, onRestart resumes both, and onDestroy releases the player. The IRestHelper
 * callbacks are all empty, so replies to the stats calls have no effect.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import tm.dynsite.iptv.helpers.RestHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.EpgResponse;

public class MoviePlayer extends Activity implements IRestHelper {

    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    PlayerView playerView;
    ExoPlayer exoPlayer;
    Context _ctx;
    private Intent in;
    private MediaSource videoSource;
    private Uri uri;
    private Handler mainHandler;
    private LoadControl loadControl;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private TrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;
    /**
     * _mac and _token are read from GlobalClass once in onCreate, so a token changed later is not
     * seen by this player's RestHelper.
     */
    private String userAgent, _mac, _token;
    private GlobalClass globalVars;
    private Datum dataObj;
    private RestHelper restHelper;
    /**
     * statsTask is kept as a field so onRestart can post the same self-repeating Runnable again
     * after onStop removed it.
     */
    private Handler statsHandler;
    private Runnable statsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);
        getActionBar().hide();
        // Hides the status bar and keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _ctx = this;
        globalVars = (GlobalClass) getApplicationContext();
        _mac = globalVars.getMacAddress();
        _token = globalVars.getToken();
        // Passes the activity as the IRestHelper listener for the stats calls, with an empty final
        // argument.
        restHelper = new RestHelper(this, _ctx, _mac, _token, "");
        statsHandler = new Handler();
        in = getIntent();
        // The Datum that MainActivity attached with putExtra when its grid item was clicked.
        dataObj = (Datum) in.getSerializableExtra("DataObj");

        userAgent = Util.getUserAgent(this, "DynIptvPlayer");

        playerView = findViewById(R.id.video_view);
        try {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // Adaptive track selection picks stream quality from the bandwidth measured by the
            // meter created just above.
            TrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            // The item's cmd string is used directly as the media URI with no further processing.
            Uri videoUri = Uri.parse(dataObj.getCmd());
            // HTTP factory with "video_player" as user agent, ExoPlayer's default connect and read
            // timeouts, and true to allow redirects between http and https.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory("video_player", null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
            // Wrapping the HTTP factory lets DefaultDataSourceFactory also open local, asset and
            // content URIs while sending network URIs through it.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(_ctx, null, httpDataSourceFactory);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // Progressive media source with the default extractors; the null handler and listener
            // mean no load events are delivered.
            MediaSource mediaSource = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);
            playerView.setPlayer(exoPlayer);
            // Only playback errors are acted on, by logging them; every other player event is
            // ignored.
            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.e("PlayerError:", error.toString());
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
            // prepare starts loading and setPlayWhenReady makes playback begin as soon as enough
            // data is buffered.
            exoPlayer.prepare(mediaSource);
            exoPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e("Player", "player Error: " + e.getMessage());
            finish();
            return;
        }

        // Report the playing item right away, then every three minutes
        statsHandler.removeCallbacksAndMessages(null);
        statsHandler.postDelayed(statsTask = new Runnable() {
            @Override
            public void run() {
                logStats();
                // Reposting itself keeps the reports going every 180000 ms until
                // removeCallbacksAndMessages clears the queue.
                statsHandler.postDelayed(this, 180000);
            }
        }, 1000);
    }

    private void logStats() {
        String url = null;
        try {
            // Sends the id, type=2, and the label and cmd encoded as UTF-8 form values; for
            // example a label "News 24" goes out as "News+24".
            url = "http://api.streamhub.example/playing-now/?id=" + dataObj.getId() + "&type=2&label=" + URLEncoder.encode(dataObj.getLabel(), "UTF-8") + "&url=" + URLEncoder.encode(dataObj.getCmd(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        // The "stats" tag is what the IRestHelper callbacks receive, and those callbacks do
        // nothing with it.
        restHelper.callSmartApi(url, "stats");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending reports before pausing, so no stats are sent while the activity is not
        // visible.
        statsHandler.removeCallbacksAndMessages(null);
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Play on from where the movie stopped, and report it again
        exoPlayer.setPlayWhenReady(true);
        // Reposting after one second restarts the report cycle that onStop cancelled.
        statsHandler.postDelayed(statsTask, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player's decoders and network connections; the player cannot be used after
        // this.
        exoPlayer.release();
    }

    @Override
    public void notify(String tag, String message) {
    }

    @Override
    public void eventSuccess(String tag, ApiResponse apiResponse) {
    }

    @Override
    public void stalkerSuccess(String tag, JSONObject js) {
    }

    @Override
    public void EpgSuccess(EpgResponse apiResponse) {
    }

    @Override
    public void eventFailure(String tag, String error) {
    }
}
