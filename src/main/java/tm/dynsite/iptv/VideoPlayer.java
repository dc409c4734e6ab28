/*
 * Plays one live HLS channel full screen from a channel list passed in the launch intent, and lets
 * remote or on-screen keys step through that list. Each channel's cmd goes to the portal's
 * create_link action in a Volley request. The JSON answer supplies the stream address, and
 * initPlayer then builds a fresh ExoPlayer on the PlayerView. The key handler and the request
 * callbacks share currentIndex and eventCompleted, so a key press is ignored while a lookup it
 * started is still pending. A Handler task reports the current channel every three minutes until
 * the activity is destroyed, and a fading panel briefly shows each channel's label.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tm.dynsite.iptv.helpers.Constants;
import tm.dynsite.iptv.helpers.CustomRequestQueue;
import tm.dynsite.iptv.helpers.RestHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.EpgResponse;

/**
 * The IRestHelper callbacks at the end are all empty, so nothing in this class reacts to what
 * restHelper reports back; restHelper is used here only for the stats call.
 */
public class VideoPlayer extends Activity implements IRestHelper {
    ExoPlayer exoPlayer;
    PlayerView playerView;
    private Datum dataObj;
    private ArrayList<Datum> menuList;
    /**
     * Position in menuList of the channel being played; it starts from the launch extra and wraps
     * around at both ends when keys change it.
     */
    private int currentIndex = 0;
    /**
     * False while a link lookup started by a key press is pending; remoteHandler ignores channel
     * keys until a callback sets it back to true.
     */
    private boolean eventCompleted = true;
    private Animation fadeOut;
    private AnimationSet animation;
    private RelativeLayout channelNamePanel;
    private TextView channelName;
    private GlobalClass globalVars;
    private String _mac;
    private String _path;
    private String _token;
    Context _ctx;
    private RestHelper restHelper;
    private Handler statsHandler;

    private Intent intent;
    private String userAgent;
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;
    /**
     * Static, so every instance and both the track selector and the data sources share one
     * bandwidth estimate; adaptive selection picks HLS variants from it.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private TrackSelection.Factory videoTrackSelectionFactory;
    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private MediaSource videoSource;
    /**
     * Stream address from the latest successful lookup; preparePlayer reads it, so it must be set
     * before initPlayer runs.
     */
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        this.getActionBar().hide();
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _ctx = this;
        globalVars = ((GlobalClass) getApplicationContext());
        _mac = globalVars.getMacAddress();
        _path = globalVars.getStalkerPath();
        _token = globalVars.getToken();
        restHelper = new RestHelper(this, _ctx,_mac,_token, _path);
        statsHandler=new Handler();
        intent = getIntent();
        // All three extras are required: index is unboxed straight to int, and both menuList and
        // currentIndex are read on launch and on every key press.
        dataObj = (Datum)intent.getSerializableExtra("DataObj");
        menuList = (ArrayList<Datum>)intent.getSerializableExtra("subMenu");
        currentIndex = (Integer) intent.getSerializableExtra("index");

        channelNamePanel = findViewById(R.id.channelNamePanel);
        channelName = findViewById(R.id.ChannelName);
        fadeOut = new AlphaAnimation(1.0f, 0.0f );
        fadeOut.setInterpolator( new AccelerateInterpolator() );
        // The label stays fully visible for 6000 ms, then fades over 1000 ms, so it is gone about
        // 7 seconds after each switch.
        fadeOut.setStartOffset( 6000 );
        fadeOut.setDuration( 1000 );
        animation = new AnimationSet( false );
        animation.addAnimation( fadeOut );


        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view returns to full alpha once the animation ends, so the
                // panel is hidden explicitly to keep it from reappearing.
                channelNamePanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        showChannelName(currentIndex);
        userAgent = Util.getUserAgent(this, "DynIptvPlayer");
        playerView = findViewById(R.id.video_view);


        // Playback does not start here. The player is built only after the portal answers with the
        // stream link, and channel keys wait for that answer.
        eventCompleted = false;
        getChannelUrl(dataObj.getCmd());
        // Clears any pending stats task before the first post, which runs 1000 ms after launch.
        statsHandler.removeCallbacksAndMessages(null);
        // Report the playing channel right away, then every three minutes
        statsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logStats();
                // The task reposts itself, so the loop keeps running until onDestroy clears the
                // handler.
                statsHandler.postDelayed(this, 180000);
            }
        },1000);
    }

    private void logStats() {
        String url=null;
        // The channel now playing, which the remote may have changed since the launch.
        Datum playingObj = menuList.get(currentIndex);
        try {
            // Label and cmd are URL-encoded so spaces or ampersands in them cannot split the
            // query; UTF-8 is a charset every Java platform must support, so the catch is not
            // expected to run.
            url = "http://stats.example/playing-now/?id="+playingObj.getId()+"&type=2&label="+ URLEncoder.encode(playingObj.getLabel(),"UTF-8")+"&url="+URLEncoder.encode(playingObj.getCmd(),"UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        restHelper.callSmartApi(url,"stats");
    }

    public void initPlayer(){

        //1. Creating an ExoPlayer
        createPlayer();
        //2. Attaching player to PlayerView
        attachPlayerView();
        //3. Preparing the player with a media source.
        preparePlayer();
        // Re-enables channel switching. A key press sets this false, and the end of its link
        // lookup, here or on a failed one, turns it back on.
        eventCompleted= true;
    }

    /**
     * Each call builds a new selector, load control and player; the previous player is released in
     * onStop before a key press starts another lookup.
     */
    public void createPlayer(){
        mainHandler = new Handler();

        // 1. Create a default TrackSelector
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // Adaptive selection switches between HLS variants using the shared bandwidth estimate.
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        loadControl =  new DefaultLoadControl();
        // 2. Create the player
        exoPlayer = ExoPlayerFactory.newSimpleInstance(_ctx, trackSelector, loadControl);


    }

    public void attachPlayerView(){
        playerView.setPlayer(exoPlayer);
    }

    public void preparePlayer(){
        // Produces DataSource instances through which media data is loaded.
        dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
        // This is the MediaSource representing the media to be played.
        videoSource = new HlsMediaSource(uri, dataSourceFactory, mainHandler, null);


        // Every callback is empty, so player state changes and playback errors never reach the
        // channel logic or the eventCompleted flag.
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {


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
        // Prepare the player with the source.
        exoPlayer.prepare(videoSource);
        // Playback starts on its own once enough media is buffered.
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * DefaultDataSourceFactory sends http and https URIs through the HTTP factory below, which
     * carries the app's user agent, and handles local schemes such as file or content itself.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
         return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Connect and read timeouts are the defaults, 8000 ms each. The final true allows redirects
        // between http and https, which stream links may use.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true);
    }

    @Override
    public void onStop(){
        super.onStop();
        // The player exists only after the first successful lookup; a stop before that has nothing
        // to release.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // The player was released at stop, so the current channel's link is fetched again.
        getChannelUrl(menuList.get(currentIndex).getCmd());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the self-reposting stats task, which would otherwise keep running after the
        // activity is gone.
        statsHandler.removeCallbacksAndMessages(null);
    }
    /**
     * On a good answer the stream link is stored in uri and initPlayer builds and starts the
     * player. On a parse error or network error only eventCompleted is reset, so the previous
     * player stays released and the next key press can try again.
     */
    public void getChannelUrl(String cmd){

        RequestQueue requestQueue = CustomRequestQueue.getmInstance(_ctx).getmRequestQueue();

        // cmd is URL-encoded because it is sent as a single query value; the other parameters are
        // fixed.
        String url = _path+"server/load.php?type=itv&action=create_link&series=&disable_ad=0&download=0&JsHttpRequest=1-xml&cmd="+ URLEncoder.encode(cmd);
        JsonObjectRequest objectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject js;
                        try {
                            // The answer's "js" object carries the stream link in its "cmd" field;
                            // a missing object or field throws JSONException and takes the catch
                            // path.
                            js = (new JSONObject(response.toString())).getJSONObject("js");
                            uri= Uri.parse(js.getString("cmd"));
                            Log.e("Res:",response.toString());
                            initPlayer();

                        } catch (JSONException e) {
                            // No player is built on this path; resetting the flag keeps channel
                            // keys from staying locked.
                            eventCompleted = true;
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        eventCompleted = true;
                        Log.e("Error",error.toString());
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("Host", "portal.example:88");
                params.put("Cookie", "mac="+_mac+"; stb_lang=en; timezone=America%2FChicago");
                params.put("Referer", _path+"c/");
                params.put("Connection","Keep-Alive");
                params.put("Keep-Alive","300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                params.put("Authorization","Bearer "+_token);

                return params;
            }
        };
        // One retry with backoff multiplier 1.0, so the second attempt waits the same
        // MY_SOCKET_TIMEOUT_MS as the first.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        requestQueue.add(objectRequest);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key also goes on to the default handling, so keys such as Back keep their usual
        // effect.
        remoteHandler(keyCode);
        return super.onKeyDown(keyCode,event);
    }
    /**
     * Up keys step forward and down keys step back, wrapping at the ends: with 5 channels, index 4
     * goes to 5 and wraps to 0, and index 0 goes to -1 and wraps to 4. menuList must hold at least
     * one channel for menuList.get to succeed.
     */
    private void remoteHandler(int keyCode){
       int listSize = menuList.size();
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP){
            if(eventCompleted){
                currentIndex++;
                currentIndex = currentIndex>= listSize ? 0 : currentIndex;
                showChannelName(currentIndex);
                String cmd = menuList.get(currentIndex).getCmd();
                // Releases the player that is playing now so that only the player built for the
                // new channel plays.
                this.onStop();
                // Set after the release and before the request, so presses that arrive while the
                // lookup is in flight are dropped.
                eventCompleted = false;
                getChannelUrl(cmd);
            }

        }
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN){
            if(eventCompleted){
                //reverse event
                currentIndex--;
                currentIndex = currentIndex < 0 ? listSize-1 : currentIndex;
                showChannelName(currentIndex);
                String cmd = menuList.get(currentIndex).getCmd();
                this.onStop();
                // The down branch does the same release, lock and lookup as the up branch.
                eventCompleted = false;
                getChannelUrl(cmd);
            }
        }
    }
    /**
     * Click handler for on-screen buttons whose tag is "up" or "down". It sends a PAGE_UP or
     * PAGE_DOWN down and up pair through dispatchKeyEvent; the down event reaches onKeyDown, so
     * these buttons act like remote keys. Any other tag does nothing.
     */
    public void stimulateKeys( View view ){
        String action = (String) view.getTag();
        if( action.equals("up")){
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_UP));
        }
        else if( action.equals("down") ){
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
            }
    }


    @Override
    public void notify(String type, String message) {

    }

    private void showChannelName(int index){
        channelNamePanel.setVisibility(View.VISIBLE);
        channelName.setText(menuList.get(index).getLabel());
        // Clearing the attached animation before starting again restarts the fade from the
        // beginning, so each new press gives the label a full 6 seconds.
        channelNamePanel.setAnimation(null);
        channelNamePanel.startAnimation(fadeOut);
    }
    @Override
    public void eventSuccess(String tag, ApiResponse apiResponse) {

    }

    @Override
    public void eventFailure(String tag, String error) {

    }

    @Override
    public void stalkerSuccess(String tag, JSONObject js) {

    }

    @Override
    public void EpgSuccess(EpgResponse apiResponse) {

    }
}
