/*
 * Shows the channels of one genre from the local DatabaseHelper and previews the selected channel
 * in an ExoPlayer HLS player; clicking the same row a second time enlarges the player to full
 * screen. onKeyDown turns remote keys into actions: digit entry of channel numbers, channel
 * up/down in full screen, colour keys for lock, sort, favourite and search, and D-pad right to
 * open the extended EPG archive. Playback takes two steps: RestHelper sends a create_link request,
 * its JSON reply comes back in stalkerSuccess under the request's tag, and initPlayer then builds
 * a new player from the stored uri. The mode flags (inSearch, inPassword, inUnlock, inSort,
 * isFullScreen, isSwitchChannelOpen, inEpg) are shared by the key handler and the callbacks, and
 * they decide which panel gets a key. Two Handlers run delayed work: loading the EPG once the
 * selection pauses, and a repeating stats report for the previewed channel.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tm.dynsite.iptv.helpers.DatabaseHelper;
import tm.dynsite.iptv.helpers.EpgAdapter;
import tm.dynsite.iptv.helpers.ItemAdapter;
import tm.dynsite.iptv.helpers.RestHelper;
import tm.dynsite.iptv.helpers.SmartHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.EpgNode;
import tm.dynsite.iptv.models.EpgResponse;
import tm.dynsite.iptv.models.SoftErrors;

public class ChannelsList extends Activity implements IEventNotifier, IRestHelper {
    /**
     * Static, so every instance of the activity shares one meter; the same meter feeds both the
     * adaptive track selection and the HTTP data source factory.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private static final String API_BASE = "http://api.stream.example/";
    private GlobalClass globalVars;
    private Intent in;
    /**
     * doFullScreen saves these visibilities and sizes and resumePreviewScreen restores them, so
     * they only hold real values after one switch to full screen.
     */
    private int listLayoutVisibility, epgLayoutVisibility, currentWidth, previewHeight;
    private MediaSource videoSource;
    private Uri uri;
    private RestHelper restHelper;
    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private List<Datum> apiData;
    private List<Datum> epgData;
    private List<Datum> epgVideosData;
    private List<EpgNode> epgDaysData;
    private EpgAdapter epgAdapter;
    private ItemAdapter epgVideoAdapter;
    private ItemAdapter mAdapter;
    private LinearLayout activityLayout, descriptionPanel, buttonsLayout;
    private boolean hasNetwork;
    private ProgressBar spinner;
    private RelativeLayout lockLayout, progressLayout, switchChannel, unlockPanel, sortPanel,
            searchPanel, layoutFocus, epgLayout, playerViewContainer, listLayout;
    private TextView loadingText, infoText, favoriteText, lockText, errorTxt, unlockErrorTxt,
            subTitle, sortText, searchText, channelName, infoEpg, infoGenre;
    private EditText password, unlockPassword, channelNumber, keywordsTxt;
    private ListView list, epgDaysList, epgVideoList;
    private TableLayout epgTable;
    private Context _ctx;
    /**
     * currentIndex is the apiData position of the focused row. previewIndex is the position last
     * previewed, or -1 for none. The two numbers are channel numbers kept for the F1 recall key.
     */
    private int currentIndex = 0, currentPlayedNumber, lastPlayedNumber, previewIndex,
            lastPlayedIndex, lastGenreId, currentEpgIndex = 0;
    /**
     * eventCompleted blocks channel up/down after one step until initPlayer runs or the unlock
     * panel is cancelled, so held keys can't step past channels whose player has not been built
     * yet.
     */
    private boolean inPassword, inUnlock, inEpg, isSwitchChannelOpen, enlargeVideo, eventCompleted = true, inSort,
            inSearch, isFullScreen, showLock, showFavorite, showSearch, showSort;
    /**
     * keyWords and sort go to getChannelsList unchanged; keyWords is the typed search text
     * followed by "%", and "%" on its own when no search is active.
     */
    private String genreId, keyWords = "%", sort = "number ASC", _mac, _token, _path, streamToken;
    private Button srtNumBtn;
    private SoftErrors _errorObject;
    /**
     * handler delays the EPG request and statsHandler repeats the stats report; statsTask is kept
     * so onRestart can post the same task again.
     */
    private Handler handler, statsHandler;
    private Runnable statsTask;
    private DatabaseHelper dbHelper;
    private Datum dataObj;
    private RelativeLayout videoPlayerView, channelNamePanel;
    private PlayerView playerView, playerViewFull;
    private String userAgent;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private ExoPlayer exoPlayer;
    private Handler mainHandler;
    private AnimationSet animation;
    private Animation fadeOut;
    private DataSource.Factory dataSourceFactory;

    /**
     * initUI must run first: it sets _ctx, restHelper and the views that every later step uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // -1 matches no list position, so the first click on any row previews that row instead of
        // enlarging it.
        previewIndex = -1;
        lastPlayedNumber = 0;
        /* last played genre */
        lastGenreId = 0;
        lastPlayedIndex = 0;
        currentPlayedNumber = 0;
        initUI();
        initPlayerView();
        in = getIntent();
        // The "DataObj" extra must be present; its id becomes the genre filter for every database
        // query here.
        dataObj = (Datum) in.getSerializableExtra("DataObj");
        genreId = dataObj.getId();
        _errorObject = new SoftErrors();
        _errorObject.setShowActivation(false);
        _errorObject.setPublishedAt((new SimpleDateFormat("dd-MM-yyyy")).format(new Date()));
        setTitle(dataObj.getLabel());
        // dbHelper has to exist before displayActivity, because loadMenu reads the channels from
        // it.
        dbHelper = new DatabaseHelper(_ctx);
        displayActivity();
    }

    /**
     * The adapters wrap the same list objects that later code clears and refills, so
     * notifyDataSetChanged is enough to redraw them; these lists are never replaced by new
     * instances.
     */
    private void displayActivity() {
        hasNetwork = SmartHelper.isNetworkAvailable(_ctx);
        if (hasNetwork) {
            apiData = new ArrayList<>();
            epgDaysData = new ArrayList<>();
            epgVideosData = new ArrayList<>();

            /* category Grid */
            mAdapter = new ItemAdapter(_ctx, apiData);
            /* epg list */
            epgAdapter = new EpgAdapter(_ctx, epgDaysData);
            /* epg videos */
            epgVideoAdapter = new ItemAdapter(_ctx, epgVideosData);

            list.setAdapter(mAdapter);
            epgDaysList.setAdapter(epgAdapter);
            epgVideoList.setAdapter(epgVideoAdapter);
            notifier("loading Data, please wait...");
            loadMenu();
        } else {
            // Without a network the lists and adapters stay unset, and the progress layout keeps
            // covering the screen with the error text.
            SmartHelper.openNetworkDialog(this, _ctx);
            spinner.setVisibility(View.GONE);
            loadingText.setText(
                    getResources().getString(
                            R.string.api_error
                    )
            );
        }
    }

    /**
     * Runs after every non-empty loadMenu; setting the listeners again replaces the earlier ones
     * on the same ListView.
     */
    private void updateList() {

        mAdapter.notifyDataSetChanged();
        list.requestFocus();

        // D-pad movement fires selection events, and these keep currentIndex in step with the
        // focus for the colour keys and channel up/down.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long index) {
                currentIndex = position;
                Datum selectedObject = apiData.get(position);
                UpdateDescriptionPanel(selectedObject);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                // Clicking the row that is already previewed enlarges it: with previewIndex -1, a
                // click on row 3 previews it and sets previewIndex to 3, and a second click on row
                // 3 goes full screen.
                enlargeVideo = previewIndex == position;
                previewIndex = position;

                // Only a newly previewed channel moves the last-played history; enlarging the
                // current one leaves it as it is.
                if (!enlargeVideo) {
                    updateLastPlayedChannel(position);

                }
                preViewChannel(position);
            }

        });
    }

    /**
     * Starts or enlarges playback of apiData[position]. A locked row opens the unlock prompt
     * instead, and unlockAndPlaySuccess later calls back here for the same currentIndex.
     */
    private void preViewChannel(int position) {
        final Datum selectedObject = apiData.get(position);
        UpdateDescriptionPanel(selectedObject);
        // currentIndex is set here because unlockAndPlaySuccess reads it to find the row to
        // unlock.
        if (selectedObject.getLocked().intValue() == 1) {
            currentIndex = position;
            inUnlock = true;
            unlockPassword.requestFocus();
            unlockPanel.setVisibility(View.VISIBLE);
            unlockPassword.requestFocus();
        } else {
            // Enlarging only resizes the views, so the stream already running in playerView keeps
            // playing without a new link request.
            if (enlargeVideo) {

                doFullScreen();
                showChannelName(position);
            } else {

                /* release current playback */
                if (exoPlayer != null) {
                    exoPlayer.release();
                }
                playerViewContainer.setVisibility(View.VISIBLE);

                // The reply comes back in stalkerSuccess with tag "url" and starts playback in the
                // preview view.
                getChannelUrl(selectedObject.getCmd());
            }

        }
        // Clearing the handler first keeps a single chain of reports running, and its first report
        // fires one second after each preview. logStats reads previewIndex when it runs, so it
        // reports whichever channel is previewed at that moment.
        statsHandler.removeCallbacksAndMessages(null);
        statsHandler.postDelayed(statsTask = new Runnable() {
            @Override
            public void run() {
                logStats();
                /* log stats every 3 minutes */
                statsHandler.postDelayed(this, 180000);

            }
        }, 1000);

    }

    /**
     * The guard stops a second call from overwriting the saved sizes and visibilities with
     * full-screen values, which would leave resumePreviewScreen nothing real to restore.
     */
    private void doFullScreen() {
        if (!isFullScreen) {
            listLayoutVisibility = layoutFocus.getVisibility();
            epgLayoutVisibility = epgLayout.getVisibility();
            /* hide layout */
            layoutFocus.setVisibility(View.GONE);
            epgLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams params;
            buttonsLayout.setVisibility(View.GONE);
            /* resize the player view */
            params = descriptionPanel.getLayoutParams();
            currentWidth = params.width;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            descriptionPanel.setLayoutParams(params);
            params = playerViewContainer.getLayoutParams();
            previewHeight = params.height;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            playerViewContainer.setLayoutParams(params);
        }
        isFullScreen = true;
    }

    /**
     * Restores the sizes and visibilities saved by doFullScreen.
     */
    private void resumePreviewScreen() {
        isFullScreen = false;
        ViewGroup.LayoutParams params;
        /* show list */
        layoutFocus.setVisibility(listLayoutVisibility);
        epgLayout.setVisibility(epgLayoutVisibility);
        /* resize the player view */
        params = descriptionPanel.getLayoutParams();
        params.width = currentWidth;
        descriptionPanel.setLayoutParams(params);
        params = playerViewContainer.getLayoutParams();
        params.height = previewHeight;
        playerViewContainer.setLayoutParams(params);
        // In EPG mode the archive list gets its selection back and the buttons stay hidden, as
        // EpgSuccess left them.
        if (inEpg) {
            epgVideoList.setSelection(currentEpgIndex);
        } else {
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Jumps to the channel number typed in channelNumber. The number may belong to another genre,
     * so that genre's list is loaded first.
     */
    private void changeChannel() {
        /** change channel number */
        String channelSwitched = channelNumber.getText().toString();
        // Maps a channel number to the genre that holds it; null means the number is unknown, and
        // then only the panel-closing steps at the end run.
        String genre_id = dbHelper.getNumberToGenre(channelSwitched);
        if (genre_id != null) {
            /* change genre */
            apiData.clear();
            // The list is emptied before loading because loadMenu appends to apiData rather than
            // replacing it.
            mAdapter.notifyDataSetChanged();
            genreId = genre_id;
            keyWords = "%";

            sort = "number ASC";
            // The search text and sort order were just reset, so the whole genre loads in number
            // order. loadMenu reads the database on this same thread, so the rows are there for
            // findElement right after.
            loadMenu();
            // findElement turns the typed number into a row position within the reloaded list.
            currentIndex = findElement(Integer.parseInt(channelSwitched));
            /* a locked channel waits for its password */
            if (isFullScreen && apiData.get(currentIndex).getLocked().intValue() != 1) {
                /* release current playback */
                if (exoPlayer != null) {
                    exoPlayer.release();
                }
                getChannelUrl(apiData.get(currentIndex).getCmd());
            }
            // Setting previewIndex to the same row afterwards means a following click on that row
            // enlarges it.
            list.setSelection(currentIndex);
            preViewChannel(currentIndex);
            updateLastPlayedChannel(currentIndex);
            previewIndex = currentIndex;
        }
        // These steps run whether or not the number was found, so the panel always closes and
        // starts empty next time.
        switchChannel.setVisibility(View.GONE);
        channelNumber.setText("");
        isSwitchChannelOpen = false;
    }


    /**
     * Called from channel up/down once currentIndex has moved. In full screen enlargeVideo is
     * usually still true from the enlarging click, so preViewChannel only shows the name banner,
     * and the stream is switched by the request below.
     */
    private void nextPrevChannel() {
        list.setSelection(currentIndex);
        preViewChannel(currentIndex);
        updateLastPlayedChannel(currentIndex);
        // A locked channel keeps the old stream here, because preViewChannel has opened the unlock
        // prompt instead.
        if (isFullScreen && apiData.get(currentIndex).getLocked().intValue() != 1) {
            /* release current playback */
            if (exoPlayer != null) {
                exoPlayer.release();
            }

            getChannelUrl(apiData.get(currentIndex).getCmd());

        }
        previewIndex = currentIndex;
    }

    /**
     * Moves the current channel number into the history before recording the new one. For example,
     * current 5 and last 0, then selecting 12, gives last 5 and current 12, so F1 goes back to 5;
     * doing that gives last 12 and current 5.
     */
    private void updateLastPlayedChannel(int index) {
        Datum selectedObject = apiData.get(index);
        lastPlayedNumber = (currentPlayedNumber != lastPlayedNumber) ?
                currentPlayedNumber : lastPlayedNumber;
        currentPlayedNumber = selectedObject.getNumber();
    }


    /**
     * Reads the current genre, sort and keywords from the database and appends the rows to
     * apiData; every caller clears apiData first.
     */
    public void loadMenu() {

        ArrayList<Datum> list =
                dbHelper.getChannelsList(genreId, sort, keyWords);
        // A non-empty result turns on the colour-key actions; until a load succeeds those keys do
        // nothing.
        if (list.size() > 0) {
            apiData.addAll(list);
            /* show default channel name */
            Datum selectedObject = apiData.get(0);
            UpdateDescriptionPanel(selectedObject);
            // The count covers this query only, e.g. 42 matching rows show "ⓘ Total: 42 channels".
            infoText.setText("ⓘ Total: " + list.size() + " channels");
            showFavorite = true;
            showLock = true;
            showSearch = true;
            showSort = true;
            favoriteText.setVisibility(View.VISIBLE);
            lockText.setVisibility(View.VISIBLE);
            searchText.setVisibility(View.VISIBLE);
            sortText.setVisibility(View.VISIBLE);
            updateList();
            PostEvent();
        } else {
            // On an empty result only the progress layout is hidden; the activity layout keeps
            // whatever visibility the caller gave it.
            Toast toast =
                    Toast.makeText(_ctx, "No record found!", Toast.LENGTH_LONG);
            toast.show();
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * unload extended Epg View
     */
    private void unloadExtendedEpg() {
        // Resetting previewIndex means the next click on a channel row previews it instead of
        // treating it as a second click on an archive position.
        inEpg = false;
        previewIndex = -1;
        layoutFocus.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        epgLayout.setVisibility(View.GONE);
        epgDaysData.clear();
        epgVideosData.clear();
    }

    /**
     * load extended Epg
     */
    private void loadExtendedEpg(Datum selectedObject) {
        // Only channels with an archive value above zero open the extended view; for others the
        // key does nothing.
        if (selectedObject.getArchive().intValue() > 0) {

            inEpg = true;
            previewIndex = -1;
            // inEpg is set before the reply arrives, and EpgSuccess sets it again from the
            // response status and item count.
            String url = API_BASE + "full-epg-list/?cid=" + selectedObject.getId();
            restHelper.callEpgApi(url,
                    "extended_epg");

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every early return hands back this true value, marking the key as used; the other paths
        // end in the default Activity handling.
        boolean consume = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back works as a one-character backspace in the text panels and leaves the panel
                // open; the first matching mode in this chain takes the key.
                if (inSearch) {
                    int length = keywordsTxt.getText().length();
                    if (length > 0) {
                        keywordsTxt.getText().delete(length - 1, length);
                    }
                    return consume;
                } else if (inPassword) {
                    int length = password.getText().length();
                    if (length > 0) {
                        password.getText().delete(length - 1, length);
                    }
                    return consume;
                } else if (inUnlock) {
                    int length = unlockPassword.getText().length();
                    if (length > 0) {
                        unlockPassword.getText().delete(length - 1, length);
                    }
                    return consume;
                } else if (inSort) {
                    sortPanel.setVisibility(View.GONE);
                    inSort = false;
                    return consume;
                } else if (isFullScreen) {
                    resumePreviewScreen();
                    return consume;
                } else if (isSwitchChannelOpen) {
                    // With an empty number field Back falls through to the EPG check and then to
                    // the default handling.
                    int length = channelNumber.getText().length();
                    if (length > 0) {
                        channelNumber.getText().delete(length - 1, length);
                        return consume;
                    }
                }
                // Back leaves EPG mode only when no panel or full-screen view took the key above.
                if (!isFullScreen && inEpg) {
                    unloadExtendedEpg();
                    return consume;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Channel up wraps around: with 10 channels, index 9 becomes 10 and then 0.
                // eventCompleted stays false until the new player is built.
                if (isFullScreen && !inUnlock && eventCompleted) {
                    int listSize = apiData.size();
                    currentIndex++;
                    currentIndex = (currentIndex >= listSize) ? 0 : currentIndex;
                    channelNumber.setText("" + apiData.get(currentIndex).getNumber());
                    nextPrevChannel();
                    eventCompleted = false;

                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Channel down wraps the other way: with 10 channels, index 0 becomes -1 and then
                // 9.
                if (isFullScreen && !inUnlock && eventCompleted) {
                    int listSize = apiData.size();
                    currentIndex--;
                    currentIndex = (currentIndex < 0) ? (listSize - 1) : currentIndex;
                    channelNumber.setText("" + apiData.get(currentIndex).getNumber());
                    nextPrevChannel();
                    eventCompleted = false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left in EPG mode has no handling of its own here and goes on to the default
                // handling.
                if (!isFullScreen && inEpg) {

                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Opens the archive of the focused row, which currentIndex follows through the
                // selection listener.
                if (!isFullScreen && !inEpg) {
                    loadExtendedEpg(apiData.get(currentIndex));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // While the unlock prompt is open, center is taken here and changes no state.
                if (inUnlock) {
                    return consume;
                }
                // Center confirms a typed number, or in full screen returns to the preview layout.
                if (isSwitchChannelOpen) {
                    changeChannel();
                    return consume;
                } else if (isFullScreen) {
                    resumePreviewScreen();
                    return consume;
                }
                break;
            case KeyEvent.KEYCODE_F1:
                // lastPlayedNumber 0 means no earlier channel; otherwise the recall runs through
                // the same path as a typed number.
                if (lastPlayedNumber > 0) {
                    channelNumber.setText("" + lastPlayedNumber);
                    changeChannel();
                    return consume;
                }

                break;
            case KeyEvent.KEYCODE_PROG_RED:
                // The colour keys act only after a non-empty loadMenu has set the matching show
                // flag.
                if (showLock) {
                    updateLock();
                }
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (showSort) {
                    inSort = true;
                    sortPanel.setVisibility(View.VISIBLE);
                    srtNumBtn.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (showFavorite) {
                    updateFavorite();
                }
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                // Unlike the number and password fields, keywordsTxt keeps its normal input type,
                // so the soft keyboard is shown for it.
                if (showSearch) {
                    inSearch = true;
                    searchPanel.setVisibility(View.VISIBLE);
                    keywordsTxt.requestFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    imm.showSoftInput(keywordsTxt, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            default:
                break;
        }
        /** from number 0-9 */
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
                && !isSwitchChannelOpen && !inUnlock && !inEpg) {
            /* show channel panel */
            showSwitchChannel(event);
        }
        // Digit keys that reach this point open the number panel, but only when no number entry,
        // unlock prompt or EPG view is active, so later digits do not reset an open panel. Every
        // path without an early return then ends in the default handling, whose result is
        // returned.
        consume = super.onKeyDown(keyCode, event);
        return consume;

    }

    /**
     * Opens the number panel with the pressed digit as its first character.
     */
    private void showSwitchChannel(KeyEvent event) {
        switchChannel.setVisibility(View.VISIBLE);
        channelNumber.requestFocus();
        // getUnicodeChar maps the digit key to its character, e.g. KEYCODE_7 gives '7'.
        char pressedKey = (char) event.getUnicodeChar();
        /* the first digit starts a new number */
        channelNumber.setText("" + pressedKey);
        isSwitchChannelOpen = true;
    }


    @Override
    public void notifier(String message) {
        // Shows the message on the loading text of the progress layout.
        loadingText.setText(message);

    }

    @Override
    public void PreEvent() {
    }

    @Override
    public void PostEvent() {
        // Swaps the progress layout for the content once a load has finished.
        progressLayout.setVisibility(View.GONE);
        activityLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The token is kept in GlobalClass, the same place initUI reads _token from.
     */
    @Override
    public void SetToken(String token) {
        /* cache token */
        globalVars.setToken(token);
    }

    @Override
    public void SetApiPath(String path) {
    }


    private void UpdateDescriptionPanel(final Datum selectedObject) {
        // Cancelling the pending run means the EPG is requested only for a row the selection stays
        // on for 1.5 s; scrolling through five rows within a second requests only the last one.
        handler.removeCallbacksAndMessages(null);
        String favCaption = "Favorite";
        String lockCaption = "Lock";
        // The captions show the action the colour key will perform, e.g. a favourite row offers
        // "Remove Favorite".
        if (selectedObject.getFavorite().intValue() == 1) {
            favCaption = "Remove Favorite";
        }
        if (selectedObject.getLocked().intValue() == 1) {
            lockCaption = "Unlock";
        }
        favoriteText.setText(favCaption);
        lockText.setText(lockCaption);
        /* show channel name and epg */
        subTitle.setText(selectedObject.getLabel());
        /* load epg after a short delay */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadEpg(selectedObject);
            }
        }, 1500);

    }


    private void logStats() {
        /* no channel is previewed at the moment */
        if (previewIndex < 0 || previewIndex >= apiData.size()) {
            return;
        }
        // previewIndex may point into apiData or, after an archive click, hold an archive
        // position; the bounds check above limits it to a valid apiData index.
        Datum selectedObject = apiData.get(previewIndex);
        String url = null;
        try {
            // The label and command are URL-encoded so spaces or "&" in them can't split the query
            // string; type is fixed at 1.
            url = API_BASE + "playing-now/?id=" + selectedObject.getId() + "&type=1&label="
                    + URLEncoder.encode(selectedObject.getLabel(), "UTF-8") +
                    "&url=" + URLEncoder.encode(selectedObject.getCmd(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        restHelper.callSmartApi(url, "stats");

    }

    private void loadEpg(Datum selectedObject) {
        // The reply arrives in eventSuccess under the tag "epg".
        String url = API_BASE + "epg-list/?cid=" + selectedObject.getId();

        restHelper.callSmartApi(url, "epg");

    }

    @Override
    public void notify(String tag, String message) {
        // No tag has any handling yet.
        switch (tag) {
            case "menu":
                break;
        }
    }

    @Override
    public void eventSuccess(String tag, ApiResponse apiResponse) {
        // Each reply is routed by the tag given when its request was sent.
        switch (tag) {
            case "menu":
                break;
            case "epg":
                // Given a base table that already exists in XML,
                // set up a for loop that adds rows to the base table
                epgTable.removeAllViews();
                // The table is rebuilt on each reply; a null or empty list leaves it empty with a
                // blank info line.
                epgData = apiResponse.getData();
                infoEpg.setText("");

                if (epgData != null && !epgData.isEmpty()) {
                    TableRow row;
                    // Each entry gets its own inflated row; inflating with a null parent means no
                    // layout parameters come from the table.
                    for (Datum item : epgData) {

                        // Set the content view to our custom layout for each row
                        row = (TableRow) LayoutInflater.from(_ctx).inflate(R.layout.epg_item, null);
                        // Set the label in the corresponding TextView
                        ((TextView) row.findViewById(R.id.label)).setText(item.getLabel());
                        epgTable.addView(row);
                    }
                    // Notify the Table that the number of rows has changed
                    epgTable.requestLayout();
                    // The first entry is shown as the current programme.
                    infoEpg.setText("Now:" + epgData.get(0).getLabel());
                }
                break;
            case "favorite":
                favoriteSuccess(apiResponse);
                break;
            case "stats":
                break;
            case "unlock_play":
                unlockAndPlaySuccess(apiResponse);
                break;
            case "unlock":
                unLockSuccess(apiResponse);
                break;
        }
    }

    @Override
    public void stalkerSuccess(String tag, JSONObject js) {
        // Each reply carries the stream address in its "cmd" field, and the tag decides what to do
        // with it; a missing field only prints the exception, and nothing plays.
        switch (tag) {
            case "url":
                try {
                    // uri must be set before initPlayer, because preparePlayer builds the media
                    // source from it.
                    uri = Uri.parse(js.getString("cmd"));
                    /* release the player of an earlier reply */
                    if (exoPlayer != null) {
                        exoPlayer.release();
                    }
                    initPlayer(playerView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "url_full":
                try {
                    uri = Uri.parse(js.getString("cmd"));
                    /* release current playback */
                    if (exoPlayer != null) {
                        exoPlayer.release();
                    }
                    // Same as "url", but playback goes to the full-screen view.
                    initPlayer(playerViewFull);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "url_only":
                try {
                    // getQueryParameter already decodes once, so URLDecoder decodes a second time;
                    // a missing token gives null, the decode throws, the catch takes it, and
                    // streamToken keeps its earlier value.
                    String token = Uri.parse(js.getString("cmd")).getQueryParameter("token");
                    streamToken = URLDecoder.decode(token, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void eventFailure(String tag, String error) {
        // Only a "menu" failure has handling: it opens the activation screen with the generic API
        // error text and today's date.
        switch (tag) {
            case "menu":
                // The date is stamped again so the error carries the time of this failure, not the
                // time of onCreate.
                _errorObject.setMessage(_ctx.getResources().getString(R.string.api_error));
                _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                _errorObject.setPublishedAt((new SimpleDateFormat("dd-MM-yyyy")).format(new Date()));

                SmartHelper.ShowActivationIntent(_ctx, _errorObject);
                break;
        }
    }

    @Override
    public void EpgSuccess(EpgResponse apiResponse) {
        /* stay in epg mode only when there is an archive to show */
        inEpg = apiResponse.getStatus() == 200 && apiResponse.getCount() > 0;
        // Other statuses, or a count of zero, change nothing on screen.
        switch (apiResponse.getStatus()) {
            case 200:
                if (apiResponse.getCount() > 0) {
                    /**
                     * get channel url only video token
                     */
                    getChannelUrlOnly(apiData.get(currentIndex).getCmd());
                    // The token request above runs alongside: archive commands contain a "{TOK}"
                    // placeholder that the click handler fills from streamToken.
                    layoutFocus.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.GONE);
                    epgLayout.setVisibility(View.VISIBLE);
                    // epgDaysData is not cleared here; unloadExtendedEpg clears it when leaving
                    // EPG mode.
                    epgDaysData.addAll(apiResponse.getData());
                    showExtendedEpg();
                }
                break;
        }
    }

    private void showExtendedEpg() {
        // Focus moves to the day list and its first day is selected, which fills the item list
        // through the selection listener below.
        epgAdapter.notifyDataSetChanged();
        epgDaysList.requestFocus();
        epgDaysList.setSelection(0);

        // Selection (D-pad) and click (touch or center) both replace the item list with the chosen
        // day's entries, so either way of choosing a day works.
        epgDaysList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long index) {
                EpgNode selectedDay = epgDaysData.get(position);
                epgVideosData.clear();
                epgVideosData.addAll(selectedDay.getData());
                epgVideoAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        /** select item */
        epgDaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                // show videos of the selected day
                EpgNode selectedDay = epgDaysData.get(position);
                epgVideosData.clear();
                epgVideosData.addAll(selectedDay.getData());
                epgVideoAdapter.notifyDataSetChanged();

            }

        });

        /**
         * select epg item
         */
        epgVideoList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long index) {
                // currentEpgIndex is kept so resumePreviewScreen can select the same archive item
                // again after full screen.
                currentEpgIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        epgVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                /* no archive playback without the channel's stream token */
                if (streamToken == null) {
                    return;
                }
                // Uses the same click-twice-to-enlarge rule as the channel list, but previewIndex
                // now holds an archive position.
                currentEpgIndex = position;
                enlargeVideo = previewIndex == currentEpgIndex;
                previewIndex = currentEpgIndex;
                Datum epgObject = epgVideosData.get(currentEpgIndex);
                // The placeholder is replaced with the stream token, e.g. "x{TOK}y" with token
                // "abc" becomes "xabcy".
                uri = Uri.parse(epgObject.getCmd().replace("{TOK}", streamToken));
                // currentIndex, the channel row, is passed so that the full-screen banner shows
                // the channel name.
                preViewEPG(currentIndex);
            }

        });
    }

    private void preViewEPG(int index) {
        // uri is already set by the caller, so the archive item plays straight away, with no
        // create_link request.
        if (enlargeVideo) {
            doFullScreen();
            showChannelName(index);
        } else {
            /* release current playback */
            if (exoPlayer != null) {
                exoPlayer.release();
            }
            // The container is shown because the preview area may have been hidden before any
            // playback started.
            playerViewContainer.setVisibility(View.VISIBLE);
            /* start player */
            initPlayer(playerView);
        }

    }


    /**
     * Favorite: update list
     */
    private void favoriteSuccess(ApiResponse apiResponse) {
        // The favourite flag was already flipped in updateFavorite, so a 200 only redraws the
        // list; other statuses change nothing.
        if (apiResponse.getStatus() == 200) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlock
     */
    private void unlockAndPlaySuccess(ApiResponse apiResponse) {
        // On 200 the lock is cleared only in the in-memory row, so the database lock stays, unlike
        // in unLockSuccess.
        if (apiResponse.getStatus() == 200) {
            Datum selectedObject = apiData.get(currentIndex);
            unlockPanel.setVisibility(View.GONE);
            inUnlock = false;
            selectedObject.setLocked(0);
            mAdapter.notifyDataSetChanged();
            // enlargeVideo is set false so preViewChannel takes the preview path and requests the
            // stream link.
            enlargeVideo = false;
            preViewChannel(currentIndex);
        } else {
            // The field is cleared and focused again so the next password can be typed.
            unlockErrorTxt.setText("Provided password is wrong!");
            unlockErrorTxt.setVisibility(View.VISIBLE);
            unlockPassword.setText("");
            unlockPassword.requestFocus();
        }
    }

    private void unLockSuccess(ApiResponse apiResponse) {
        // A 200 removes the lock from both the database and the in-memory row, and the list
        // redraws without the lock.
        if (apiResponse.getStatus() == 200) {
            Datum selectedObject = apiData.get(currentIndex);
            dbHelper.removeLock(Integer.parseInt(selectedObject.getId()), selectedObject.getType());
            selectedObject.setLocked(0);
            mAdapter.notifyDataSetChanged();
            lockLayout.setVisibility(View.GONE);

            inPassword = false;
        } else {
            errorTxt.setText("Provided password is wrong!");
            errorTxt.setVisibility(View.VISIBLE);
            password.setText("");
            password.requestFocus();

        }
    }


    @SuppressWarnings("ConstantConditions")
    private void initPlayerView() {
        // Looks up the player views and the banner, and builds the banner's fade-out.
        channelNamePanel = findViewById(R.id.channelNamePanel);
        channelName = findViewById(R.id.ChannelName);
        infoEpg = findViewById(R.id.infoEpg);
        infoGenre = findViewById(R.id.infoGenre);
        /* player view */
        videoPlayerView = findViewById(R.id.videoPlayerView);
        playerViewContainer = findViewById(R.id.playerViewContainer);
        /* for OSD panel */
        fadeOut = new AlphaAnimation(1, 0);
        // The banner stays fully visible for 2000 ms, fades over 1000 ms, and the listener below
        // hides it when the fade ends.
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(2000);
        fadeOut.setDuration(1000);

        animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                channelNamePanel.setVisibility(View.GONE);
            }
        });

        // The user agent is built from the app context and the given name, and every HTTP request
        // of the data source sends it.
        userAgent = Util.getUserAgent(this, "DynIptvPlayer");
        playerView = findViewById(R.id.video_view);
        playerViewFull = findViewById(R.id.video_view_full);
    }

    private void showChannelName(int index) {
        // Clearing any running animation restarts the 3 s fade for each new channel, so quick
        // channel changes keep the banner showing.
        channelNamePanel.setAnimation(null);
        channelNamePanel.setVisibility(View.VISIBLE);
        channelName.setText(apiData.get(index).getLabel());
        infoGenre.setText(apiData.get(index).getDescription());
        channelNamePanel.setAnimation(null);
        channelNamePanel.startAnimation(fadeOut);

    }

    public void initPlayer(PlayerView player) {
        // The order matters: the player must exist before a view can attach to it, and
        // preparePlayer uses that player and the current uri.
        createPlayer();
        attachPlayerView(player);
        preparePlayer();
        // Reopens channel up/down, which onKeyDown closed after the previous step.
        eventCompleted = true;
    }

    public void createPlayer() {
        // A new player is built on each call; callers release the previous one before calling
        // initPlayer.
        mainHandler = new Handler();
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        loadControl = new DefaultLoadControl();
        exoPlayer = ExoPlayerFactory.newSimpleInstance(_ctx, trackSelector, loadControl);

    }

    public void attachPlayerView(PlayerView player) {
        // Only the given view is bound; the other PlayerView keeps whatever player it had.
        player.setPlayer(exoPlayer);

    }

    public void preparePlayer() {
        dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
        // The source is HLS, so uri must point to an HLS playlist.
        videoSource = new HlsMediaSource(uri, dataSourceFactory, mainHandler, null);
        // The only handled event is a playback error, shown as a toast; the other callbacks are
        // empty.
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
                /* notify player error */
                Toast toast =
                        Toast.makeText(_ctx, "Stream error, could not play stream!!!", Toast.LENGTH_LONG);
                toast.show();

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

        exoPlayer.prepare(videoSource);
        // Playback starts as soon as enough data has been buffered.
        exoPlayer.setPlayWhenReady(true);

    }


    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves non-HTTP URIs itself and passes HTTP ones to the factory
        // below.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Default timeouts, and the last argument allows redirects between http and https.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }

    @Override
    public void onStop() {
        // The player is released and both handlers are emptied, so no EPG request or stats report
        // runs while the activity is stopped.
        super.onStop();
        // The released instance stays in exoPlayer, and onRestart uses that non-null value to know
        // a player existed.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        statsHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        /* rebuild the player and the stats released at stop */
        if (exoPlayer != null) {
            // The rebuilt player plays the last uri in the preview view, even if the activity
            // stopped in full screen.
            initPlayer(playerView);
        }
        // statsTask is null until the first preview, so the stats restart only after a channel has
        // been previewed.
        if (statsTask != null) {
            statsHandler.postDelayed(statsTask, 1000);
        }
    }


    public void getChannelUrl(String cmd) {
        // Asks for a playable link for the channel's command; the one-argument encode uses the
        // platform default charset.
        String url = _path + "server/load.php?type=itv&action=create_link&series=&disable_ad=0&download=0&JsHttpRequest=1-xml&cmd=" + URLEncoder.encode(cmd);
        restHelper.callStalkerApi(url, "url");
    }

    public void getFullScreenChannelUrl(String cmd) {
        String url = _path + "server/load.php?type=itv&action=create_link&series=&disable_ad=0&download=0&JsHttpRequest=1-xml&cmd=" + URLEncoder.encode(cmd);
        // The same request, with the reply tag "url_full" so stalkerSuccess plays it in the
        // full-screen view.
        restHelper.callStalkerApi(url, "url_full");
    }

    /**
     * get video file token only
     */
    public void getChannelUrlOnly(String cmd) {
        // The same request, with the reply tag "url_only" so stalkerSuccess keeps only the stream
        // token.
        String url = _path + "server/load.php?type=itv&action=create_link&series=&disable_ad=0&download=0&JsHttpRequest=1-xml&cmd=" + URLEncoder.encode(cmd);
        restHelper.callStalkerApi(url, "url_only");
    }


    private int findElement(int number) {
        // Searches in order and returns the first row with the given number, so if a number
        // appears twice the earlier row wins.
        int i = 0;
        for (Datum item : apiData) {
            if (item.getNumber().intValue() == number) {
                return i;
            }
            i++;
        }
        // -1 means the number is not in the loaded list.
        return -1;
    }

    private void initUI() {
        // The MAC, server path and token from the application object must be read before
        // RestHelper is built, because it takes them as arguments.
        globalVars = ((GlobalClass) getApplicationContext());
        _ctx = this;
        _mac = globalVars.getMacAddress();
        _path = globalVars.getStalkerPath();
        _token = globalVars.getToken();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();
        restHelper = new RestHelper(this, _ctx, _mac, _token, _path);
        spinner = findViewById(R.id.progressBar);
        spinner.setIndeterminate(true);
        progressLayout = findViewById(R.id.progressBarLayout);
        activityLayout = findViewById(R.id.activityLayout);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        loadingText = findViewById(R.id.loadingTxt);
        list = findViewById(R.id.MenuGrid);
        layoutFocus = findViewById(R.id.layoutFocus);
        /* epg layout */
        epgLayout = findViewById(R.id.epgLayout);
        epgDaysList = findViewById(R.id.epgDaysList);
        epgVideoList = findViewById(R.id.epgVideoList);

        subTitle = findViewById(R.id.title);
        epgTable = findViewById(R.id.epgTable);

        descriptionPanel = findViewById(R.id.descriptionPanel);
        infoText = findViewById(R.id.infoTxt);
        favoriteText = findViewById(R.id.favoriteTxt);
        lockText = findViewById(R.id.lockTxt);
        sortText = findViewById(R.id.sortTxt);
        searchText = findViewById(R.id.searchTxt);
        lockLayout = findViewById(R.id.lockPanel);
        switchChannel = findViewById(R.id.switchChannel);
        errorTxt = findViewById(R.id.errorTxt);
        password = findViewById(R.id.password);
        unlockPanel = findViewById(R.id.unlockPanel);
        unlockPassword = findViewById(R.id.unlockPassword);
        channelNumber = findViewById(R.id.channelNumber);
        // TYPE_NULL keeps the soft keyboard off these fields; remote keys fill them through
        // onKeyDown and the focused view.
        channelNumber.setInputType(InputType.TYPE_NULL);
        unlockPassword.setInputType(InputType.TYPE_NULL);
        password.setInputType(InputType.TYPE_NULL);
        handler = new Handler();
        statsHandler = new Handler();
        // Returning false lets the key carry on after this listener, so center can still reach
        // onKeyDown.
        channelNumber.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    changeChannel();
                return false;
            }
        });
        unlockErrorTxt = findViewById(R.id.unlockErrorTxt);
        sortPanel = findViewById(R.id.sortPanel);
        searchPanel = findViewById(R.id.searchPanel);
        keywordsTxt = findViewById(R.id.keywords);
        srtNumBtn = findViewById(R.id.srtNumBtn);

    }

    public void optClickHandler(View view) {
        // On-screen buttons are turned into key events so touch and remote go through the same
        // onKeyDown logic.
        String tag = (String) view.getTag();
        int keyNum;
        switch (tag) {
            case "lock":
                keyNum = KeyEvent.KEYCODE_PROG_RED;
                break;
            case "sort":
                /* sort */
                keyNum = KeyEvent.KEYCODE_PROG_GREEN;
                break;
            case "fav":
                keyNum = KeyEvent.KEYCODE_PROG_YELLOW;
                break;
            case "search":
                keyNum = KeyEvent.KEYCODE_PROG_BLUE;
                break;
            default:
                // Any other tag must be a numeric key code, e.g. "8" gives KEYCODE_1; a
                // non-numeric tag makes parseInt throw.
                keyNum = Integer.parseInt(tag);
        }
        // A down/up pair is sent, as a real key press would send.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyNum));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyNum));
    }

    public void updateLock() {
        Datum selectedObject = apiData.get(currentIndex);
        // A lock in the database means the user is asking to remove it, so a password is required;
        // otherwise the lock is added at once.
        boolean hasLock = dbHelper.hasLock(Integer.parseInt(selectedObject.getId()), selectedObject.getType());
        if (hasLock) {
            lockLayout.setVisibility(View.VISIBLE);
            password.requestFocus();
            inPassword = true;
        } else {
            // A new lock is written to both the database and the in-memory row, with no password
            // and no remote call.
            dbHelper.insertLock(Integer.parseInt(selectedObject.getId()), selectedObject.getType());
            selectedObject.setLocked(1);
        }
        /* set tag caption */
        String lockCaption = "Lock";
        // When the password prompt opens, the row is still locked, so the caption stays "Unlock".
        if (selectedObject.getLocked() == 1) {
            lockCaption = "Unlock";
        }
        lockText.setText(lockCaption);
        mAdapter.notifyDataSetChanged();


    }

    public void unLockSelected(View view) {
        /* send password to remote api */
        String url = API_BASE + "auth-password/?pwd=" + Uri.encode(password.getText().toString());
        // Uri.encode escapes the password for the query string; the reply goes to unLockSuccess
        // under the tag "unlock".
        restHelper.callSmartApi(url, "unlock");
    }

    public void cancelUnlock(View view) {
        // Closes the prompt without changing the lock.
        lockLayout.setVisibility(View.GONE);
        inPassword = false;
    }

    public void searchClickListener(View view) {
        String tag = (String) view.getTag();
        // Both buttons close the panel; only the "search" tag reloads the list.
        searchPanel.setVisibility(View.GONE);
        inSearch = false;
        if (tag.equals("search")) {
            // Typed text "Sp" becomes "Sp%"; the genre and sort order stay as they are.
            keyWords = keywordsTxt.getText().toString() + "%";
            apiData.clear();
            mAdapter.notifyDataSetChanged();
            progressLayout.setVisibility(View.VISIBLE);
            activityLayout.setVisibility(View.GONE);
            notifier("loading Data, please wait...");
            loadMenu();
        }
    }

    public void sortClickListener(View view) {
        String tag = (String) view.getTag();
        // Tags "1" to "4" choose number or name order, ascending or descending; any other tag
        // sorts by name ascending.
        switch (tag) {
            case "1":
                sort = "number ASC";
                break;
            case "2":
                sort = "number DESC";
                break;
            case "3":
                sort = "name ASC";
                break;
            case "4":
                sort = "name DESC";
                break;
            default:
                sort = "name ASC";
        }
        // The search keywords are kept, so sorting applies to the filtered list.
        inSort = false;
        apiData.clear();
        sortPanel.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.VISIBLE);
        activityLayout.setVisibility(View.GONE);
        notifier("loading Data, please wait...");
        loadMenu();


    }

    public void updateFavorite(View view) {
        // This click overload only shows the search panel; the favourite toggle is the private
        // no-argument overload below.
        searchPanel.setVisibility(View.VISIBLE);
    }


    public void unLockAndPlay(View view) {
        String tag = (String) view.getTag();
        // The "play" tag sends the password, and the reply goes to unlockAndPlaySuccess under the
        // tag "unlock_play".
        if (tag.equals("play")) {
            String url = API_BASE + "auth-password/?pwd=" + Uri.encode(unlockPassword.getText().toString());
            restHelper.callSmartApi(url, "unlock_play");
        } else {
            // Cancel also reopens channel up/down, which stayed blocked while the locked channel
            // waited.
            unlockPanel.setVisibility(View.GONE);
            inUnlock = false;
            eventCompleted = true;
        }

    }

    private void updateFavorite() {
        // The flag is flipped before the request: a favourite row (1) sends type "remove", is
        // stored as 0 and shows the caption "Favorite".
        Datum selectedObject = apiData.get(currentIndex);
        String type = "add";
        if (selectedObject.getFavorite().intValue() == 1) {
            type = "remove";
        }
        String url;
        int isFavorite = (selectedObject.getFavorite().intValue() == 1) ? 0 : 1;
        selectedObject.setFavorite(isFavorite);
        String favCaption = "Favorite";
        if (selectedObject.getFavorite().intValue() == 1) {
            favCaption = "Remove Favorite";
        }
        favoriteText.setText(favCaption);
        // Type 1 rows are channels and use the channel endpoint; any other type uses the video
        // endpoint.
        if (selectedObject.getType() == 1) {
            url = API_BASE + "favorite-channel/?cid=" + selectedObject.getId()
                    + "&type=" + type;
        } else {
            url = API_BASE + "favorite-video/?vid=" + selectedObject.getId()
                    + "&type=" + type;
        }
        // The database and the remote service are both updated, and favoriteSuccess redraws the
        // list on a 200 reply.
        dbHelper.setFavorite(selectedObject.getId(), "" + isFavorite);
        restHelper.callSmartApi(url, "favorite");
    }

}
