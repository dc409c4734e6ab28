/*
 * Shows one menu level of an IPTV client as a paged list fetched from a REST API. It adds a
 * description panel, an inline video preview and remote-control colour-key actions for lock, sort,
 * favourite and search. The Datum passed in as "DataObj" supplies the endpoint; loadMenu builds
 * the request, RestHelper answers through the IRestHelper callbacks, and eventSuccess routes each
 * reply by its type string to handlers that append rows, toggle flags or open the next screen.
 * Scrolling to the end requests the next page until the page limit is reached. Clicking a video
 * row asks the portal for a stream link, stalkerSuccess builds an ExoPlayer on the preview view,
 * and a second click on the same row moves playback to the full-screen view.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tm.dynsite.iptv.helpers.Constants;
import tm.dynsite.iptv.helpers.DatabaseHelper;
import tm.dynsite.iptv.helpers.ItemAdapter;
import tm.dynsite.iptv.helpers.RestHelper;
import tm.dynsite.iptv.helpers.SmartHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.EpgResponse;
import tm.dynsite.iptv.models.SoftErrors;

public class MenuList extends Activity implements IEventNotifier, IRestHelper {

    private ListView list;
    private ItemAdapter mAdapter;
    private ProgressBar spinner;
    private RelativeLayout progressLayout;
    private LinearLayout activityLayout;
    /**
     * Next page to request; 1 for the first load and after every search or sort reset, raised only
     * by the scroll listener.
     */
    private int page = 1;
    /**
     * Rows of every page loaded so far; menuSuccess appends to it and a search or sort clears it,
     * each time followed by notifyDataSetChanged on mAdapter.
     */
    private List<Datum> apiData;
    /**
     * Set while a next-page request is pending so the scroll listener sends only one; menuSuccess
     * clears it when rows arrive.
     */
    private boolean isLoading;
    private TextView loadingText;
    private Datum dataObj;
    private Intent in;
    private Context _ctx;
    private SoftErrors _errorObject;
    /**
     * Position of the row that lock, favourite and the unlock-and-play reply act on; set by
     * selection and by clicks.
     */
    private int currentIndex = 0;
    private RelativeLayout playerViewContainer;
    private DataSource.Factory dataSourceFactory;
    /**
     * Static, so one bandwidth meter is shared by every instance and by both the track selection
     * and the HTTP data sources of each player built here.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private Handler mainHandler;
    private Uri uri;
    private MediaSource videoSource;
    private DatabaseHelper dbHelper;
    private PlayerView playerView, playerViewFull;
    private ExoPlayer exoPlayer;
    private TrackSelector trackSelector;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private LoadControl loadControl;
    private boolean eventCompleted = true;
    /**
     * The show flags come from the latest menu reply and gate the colour keys; the in flags mark
     * which panel is open and decide what BACK does in onKeyDown.
     */
    private boolean showLock, showFavorite, showSearch, showSort, inSearch, inSort, inPassword, inUnlock;
    private String userAgent;
    private TextView errorTxt, infoText, favoriteText, lockText, sortText, searchText, unlockErrorTxt;
    private RelativeLayout lockLayout, sortPanel, searchPanel, unlockPanel;
    private EditText password, keywordsTxt, unlockPassword;
    private Button srtNumBtn;
    /**
     * Page limit taken from the reply's getTotal(); a further page is requested only while page is
     * below it.
     */
    private int totalPages;
    /**
     * hasRecord turns false when a reply has no rows, which stops further page requests until a
     * search or sort resets it.
     */
    private boolean hasRecord = true, hasNetwork;
    /**
     * Search text sent with every menu request; kept when the sort changes and replaced only by a
     * search.
     */
    private String keyWords = "", version;
    /**
     * Sort code 1 to 4 sent with every menu request; any unknown button tag falls back to 1.
     */
    private int sortOrder = 1;
    private GlobalClass globalVars;
    /**
     * True after a video row was clicked and its preview requested; a second click on that row
     * while true goes full screen, and selecting any row clears it.
     */
    private boolean enlargeVideo;
    private TextView channelName;
    private RelativeLayout channelNamePanel;
    private Animation fadeOut;
    private AnimationSet animation;
    private String _mac;
    private String _path;
    private String _token;
    private RestHelper restHelper;
    private TextView subTitle, subDescription, subDescription2;
    private LinearLayout descriptionPanel;
    private ImageView subThumb;
    private RelativeLayout videoPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_list);

        // Mac address, portal path and token come from the application object and are handed to
        // RestHelper, which reports back to this activity through its callbacks.
        globalVars = (GlobalClass) getApplicationContext();
        _ctx = this;
        _mac = globalVars.getMacAddress();
        _path = globalVars.getStalkerPath();
        _token = globalVars.getToken();



        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getActionBar().hide();
        restHelper = new RestHelper(this, _ctx, _mac, _token, _path);
        //spinner
        spinner = findViewById(R.id.progressBar);
        spinner.setIndeterminate(true);
        progressLayout = findViewById(R.id.progressBarLayout);
        activityLayout = findViewById(R.id.activityLayout);
        loadingText = findViewById(R.id.loadingTxt);
        // Get the ListView

        list = findViewById(R.id.MenuGrid);
        //sub-title etc...
        subTitle = findViewById(R.id.title);
        subDescription = findViewById(R.id.description);
        subDescription2 = findViewById(R.id.description2);
        descriptionPanel = findViewById(R.id.descriptionPanel);
        subThumb = findViewById(R.id.thumb);

        descriptionPanel.setBackgroundResource(R.drawable.desc_bg);

        infoText = findViewById(R.id.infoTxt);
        favoriteText = findViewById(R.id.favoriteTxt);
        lockText = findViewById(R.id.lockTxt);
        sortText = findViewById(R.id.sortTxt);
        searchText = findViewById(R.id.searchTxt);

        lockLayout = findViewById(R.id.lockPanel);
        errorTxt = findViewById(R.id.errorTxt);
        password = findViewById(R.id.password);

        unlockPanel = findViewById(R.id.unlockPanel);
        unlockPassword = findViewById(R.id.unlockPassword);
        unlockErrorTxt = findViewById(R.id.unlockErrorTxt);

        sortPanel = findViewById(R.id.sortPanel);
        searchPanel = findViewById(R.id.searchPanel);
        keywordsTxt = findViewById(R.id.keywords);
        srtNumBtn = findViewById(R.id.srtNumBtn);

        // Player views and the name-panel animation are looked up before the first load, so they
        // exist before any click can start a preview.
        initPlayerView();
        in = getIntent();
        // The caller must supply the menu Datum under "DataObj"; its endpoint drives every menu
        // request here and its label becomes the title.
        dataObj = (Datum) in.getSerializableExtra("DataObj");

        // One error object is reused for every error screen; each use sets message, subject and
        // date again before showing it.
        _errorObject = new SoftErrors();
        _errorObject.setShowActivation(false);
        _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        setTitle(dataObj.getLabel());
        dbHelper = new DatabaseHelper(_ctx);
        // Populate list from the api
        displayActivity();
    }

    /**
     * Starts the first load only when a network is available; otherwise it opens the network
     * dialog, hides the spinner and leaves the API error text on the loading screen.
     */
    private void displayActivity() {
        hasNetwork = SmartHelper.isNetworkAvailable(_ctx);
        if (hasNetwork) {
            // A fresh empty list and adapter are set on the ListView before loading; later code
            // changes apiData in place and then calls notifyDataSetChanged.
            apiData = new ArrayList<Datum>();
            mAdapter = new ItemAdapter(_ctx,apiData);

            list.setAdapter(mAdapter);
            notifier("loading Data, please wait...");
            loadMenu();
        } else {
            SmartHelper.openNetworkDialog(this, _ctx);
            spinner.setVisibility(View.GONE);
            loadingText.setText(getResources().getString(R.string.api_error));
        }
    }

    /**
     * Copies the caption and the four feature flags from a menu reply into the info bar; a key
     * whose flag is false is hidden here and also ignored by onKeyDown.
     */
    private void updateUIBtns(ApiResponse apiResponse) {
        infoText.setText("\u24d8 " + apiResponse.getCaption());
        showFavorite =apiResponse.getFavorite();
        showLock =apiResponse.getLock();
        showSearch =apiResponse.getSearch();
        showSort =apiResponse.getSort();
        favoriteText.setVisibility(showFavorite ? View.VISIBLE : View.GONE);
        lockText.setVisibility(showLock ? View.VISIBLE : View.GONE);
        searchText.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        sortText.setVisibility(showSort ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after each page of rows arrives; it refreshes the adapter and registers the
     * selection, click and scroll listeners again, each set call replacing the earlier listener.
     */
    private void updateList() {
        // notify the list on data change
        mAdapter.notifyDataSetChanged();
        list.requestFocus();
        list.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // Moving the selection makes that row current and clears enlargeVideo, so
                        // the next click on a video row starts a new preview instead of going full
                        // screen.
                        currentIndex = position;
                        enlargeVideo = false;
                        Datum selectedObject = apiData.get(position);
                        //UI Refresh
                        UpdateDescriptionPanel(selectedObject);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {
                Datum selectedObject = apiData.get(index);

                // Prefix test on the first 18 characters, with Math.min keeping substring in range
                // for shorter endpoints; for example "tv-channels/?genre=5" matches and the row
                // opens as ChannelsList whatever class the API gave.
                if (selectedObject.getEndpoint().substring(0, Math.min(selectedObject.getEndpoint().length(), 18)).equals("tv-channels/?genre")) {
                    //force to go to channels
                    selectedObject.setClass_("ChannelsList");
                }
                if (selectedObject.getClass_().equals("VideoPlayer")) {
                    // second click on the previewed item, once its player is built, goes full screen
                    if (enlargeVideo && currentIndex == index && exoPlayer != null) {
                        fullScreenWithRelease();
                    } else {
                        // Any running preview is released before the portal is asked for the new
                        // link; stalkerSuccess builds the player when the link arrives.
                        if (exoPlayer!=null){
                            exoPlayer.release();
                        }
                        playerViewContainer.setVisibility(View.VISIBLE);
                        subThumb.setVisibility(View.GONE);
                        getChannelUrl(selectedObject.getCmd());
                        currentIndex = index;
                        enlargeVideo = true;
                    }
                } else {

                    // A locked non-video row is not opened directly: its index is remembered and
                    // the unlock panel asks for the password, and unlockAndPlaySuccess opens the
                    // row once the server accepts it.
                    if (selectedObject.getLocked() == 1) {
                        currentIndex = index;
                        inUnlock = true;
                        unlockPanel.setVisibility(View.VISIBLE);
                        unlockPassword.requestFocus();

                    } else {
                        Intent intent = new Intent();
                        try {
                            //get the class for Intent
                            List<Datum> subMenu = new ArrayList<Datum>();
                            int listCount = apiData.size();
                            int subIndex = index;
                            // Lists longer than Constants.SUBLIST_LIMIT are not passed whole:
                            // SmartHelper fills subMenu and its return value is sent as the index;
                            // shorter lists go as they are with the clicked index.
                            if (listCount > Constants.SUBLIST_LIMIT) {
                                subIndex = SmartHelper.getSubListSize(listCount, index, apiData, subMenu);
                            } else {
                                subMenu = apiData;
                            }
                            // getClassObj resolves the screen class for the row; if it throws
                            // ClassNotFoundException the error screen is shown instead of
                            // navigating.
                            Class clsFromObj = selectedObject.getClassObj();
                            intent.setClass(_ctx, clsFromObj);
                            intent.putExtra("DataObj", selectedObject);
                            intent.putExtra("subMenu", (Serializable) subMenu);
                            intent.putExtra("index", subIndex);
                            startActivity(intent);
                        } catch (ClassNotFoundException e) {
                            _errorObject.setMessage(_ctx.getResources().getString(R.string.internal_error));
                            _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                            _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                            SmartHelper.ShowActivationIntent(_ctx, _errorObject);
                        }
                    }
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is on screen; the totalItemCount check keeps an empty
                // list (0 + 0 == 0) from triggering a load. With totalPages 3 and page 1, reaching
                // the end sets isLoading and requests page 2, and the guard holds until
                // menuSuccess clears it.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!isLoading && hasRecord) {
                        if (page < totalPages) {
                            isLoading = true;
                            page += 1;
                            loadMenu();
                        }
                    }
                }
            }
        });

    }

    /**
     * Moves playback to the full-screen view by releasing the preview player first, because
     * initPlayer overwrites the exoPlayer field; the new player reuses the uri of the last link
     * reply, so the stream starts again rather than carrying over.
     */
    private void fullScreenWithRelease() {
        exoPlayer.release();
        isFullScreen =true;
        playerViewContainer.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        videoPlayerView.setVisibility(View.VISIBLE);
        initPlayer(playerViewFull);
    }

    /**
     * Builds the menu request from the Datum's endpoint and the current page, search text and
     * sort, and sends it as type "menu" so the reply reaches menuSuccess or eventFailure.
     */
    public void loadMenu() {
        String appendString;
        String type = "menu";
        String restapi = "http://menu-api.example/" + dataObj.getEndpoint();

        // A '?' after the first character means the endpoint already has a query, so page joins
        // with '&'; endpoint "movies", page 2, keywords "news", sort 1 gives
        // movies?page=2&keywords=news&sort=1, while "tv-channels/?genre=5" gives
        // tv-channels/?genre=5&page=2 and so on.
        if (dataObj.getEndpoint().indexOf("?") > 0) {
            appendString = "&page=" + page;
        } else {
            appendString = "?page=" + page;
        }
        restapi = restapi + appendString + "&keywords=" + Uri.encode(keyWords) + "&sort=" + sortOrder;

        restHelper.callSmartApi(restapi, type);
    }



    /**
     * True while playback is in the full-screen view; BACK then returns to the preview, and
     * onRestart picks the view to rebuild on from it.
     */
    private boolean isFullScreen;

    /**
     * Reverse of fullScreenWithRelease: releases the full-screen player and builds a new one on
     * the preview view from the same uri before swapping visibility.
     */
    private void doNormalScreen() {
        isFullScreen = false;
        exoPlayer.release();
        initPlayer(playerView);
        videoPlayerView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        playerViewContainer.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is checked against the open panel in a fixed order: search, lock password, unlock
        // password, sort, then full screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In the three text panels BACK works as a backspace, removing one character and
                // consuming the key; with an empty field nothing changes and the panel stays open,
                // so these panels close through their buttons.
                if (inSearch) {
                    int length = keywordsTxt.getText().length();
                    if (length > 0) {
                        keywordsTxt.getText().delete(length - 1, length);
                    }
                    return true;
                } else if (inPassword) {
                    int length = password.getText().length();
                    if (length > 0) {
                        password.getText().delete(length - 1, length);
                    }
                    return true;
                } else if (inUnlock) {
                    int length = unlockPassword.getText().length();
                    if (length > 0) {
                        unlockPassword.getText().delete(length - 1, length);
                    }
                    return true;
                } else if (inSort) {
                    sortPanel.setVisibility(View.GONE);
                    inSort = false;
                    return true;
                }else if(isFullScreen){
                    doNormalScreen();
                    return true;

                }
                // With no panel open and no full screen, BACK falls through to the default
                // handling, which leaves the activity.
                break;
            // Each colour key acts only when the last menu reply enabled that feature, and
            // afterwards still falls through to the default handling.
            case KeyEvent.KEYCODE_PROG_RED:
                if (showLock)
                    updateLock();
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (showSort) {
                    inSort = true;
                    sortPanel.setVisibility(View.VISIBLE);
                    srtNumBtn.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (showFavorite)
                    updateFavorite();
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                if (showSearch) {
                    inSearch = true;
                    searchPanel.setVisibility(View.VISIBLE);
                    keywordsTxt.requestFocus();
                    // Focus moves to the keyword field first so the soft keyboard shown next is
                    // bound to it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(keywordsTxt, InputMethodManager.SHOW_IMPLICIT);
                }
                break;

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the lock of the current row, kept in the local database by id and type. An unlocked
     * row is locked at once; a locked row is unlocked only after the password is checked, so here
     * it only opens the password panel and unLockSuccess removes the record.
     */
    public void updateLock() {
        Datum selectedObject = apiData.get(currentIndex);
        boolean hasLocked = dbHelper.hasLock(Integer.parseInt(selectedObject.getId()), selectedObject.getType());
        if (hasLocked) {
            lockLayout.setVisibility(View.VISIBLE);
            password.requestFocus();
            inPassword = true;
        } else {
            dbHelper.insertLock(Integer.parseInt(selectedObject.getId()), selectedObject.getType());
            selectedObject.setLocked(1);
        }
        // In the locked case the flag is not changed here, so the caption stays "Unlock" until the
        // server accepts the password.
        String caption = (selectedObject.getLocked() == 1) ? "Unlock" : "Lock";

        lockText.setText(caption);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the typed password to the auth-password endpoint as type "unlock"; the reply goes to
     * unLockSuccess, which removes the lock only on status 200.
     */
    public void unLockSelected(View v) {
        String type = "unlock";
        String password_val = password.getText().toString();
        String restapi = "http://menu-api.example/auth-password/?pwd=" + Uri.encode(password_val);
        restHelper.callSmartApi(restapi, type);

    }

    /**
     * Closes the lock panel without a request; the typed text stays in the field.
     */
    public void cancelUnlock(View v) {

        lockLayout.setVisibility(View.GONE);
        inPassword = false;
    }

    /**
     * Both search buttons close the panel; only the one tagged "search" starts a new query,
     * resetting paging, flags and the sort to 1 before clearing the rows and showing the loading
     * screen.
     */
    public void searchClickListener(View v) {

        String tag = (String) v.getTag();
        searchPanel.setVisibility(View.GONE);
        inSearch = false;
        if (tag.equals("search")) {
            page = 1;
            isLoading = false;
            hasRecord = true;
            sortOrder = 1;
            keyWords = keywordsTxt.getText().toString();
            apiData.clear();
            mAdapter.notifyDataSetChanged();
            progressLayout.setVisibility(View.VISIBLE);
            activityLayout.setVisibility(View.GONE);
            notifier("loading Data, please wait...");
            loadMenu();
        }
    }

    /**
     * Maps the button tag to sort code 1 to 4, with anything else giving 1, then reloads from page
     * 1; the current search text is kept, so the sort applies to the searched rows.
     */
    public void sortClickListener(View v) {
        String tag = (String) v.getTag();
        page = 1;
        isLoading = false;
        hasRecord = true;
        switch (tag) {
            case "1":
                sortOrder = 1;
                break;
            case "2":
                sortOrder = 2;
                break;
            case "3":
                sortOrder = 3;
                break;
            case "4":
                sortOrder = 4;
                break;
            default:
                sortOrder = 1;
                break;

        }

        inSort = false;
        // Rows are cleared and the adapter told before the request, so the list is empty while the
        // loading screen shows.
        apiData.clear();
        sortPanel.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.VISIBLE);
        activityLayout.setVisibility(View.GONE);
        notifier("loading Data, please wait...");
        loadMenu();
    }

    public void updateFavorite(View v) {
        searchPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Button handler of the unlock panel: the "play" tag sends the typed password as type
     * "unlock_play", answered in unlockAndPlaySuccess; any other tag closes the panel.
     */
    public void unLockAndPlay(View v) {
        String tag = (String) v.getTag();
        String type = "unlock_play";
        if (tag.equals("play")) {
            String password_val = unlockPassword.getText().toString();
            String restapi = "http://menu-api.example/auth-password/?pwd=" + Uri.encode(password_val);
            restHelper.callSmartApi(restapi, type);
        } else {
            unlockPanel.setVisibility(View.GONE);
            inUnlock = false;
        }
    }

    /**
     * Flips the favourite flag of the current row before the request is sent, so the caption
     * already shows the new state; a row with favourite 1 gets action "remove", flag 0 and caption
     * "Favorite".
     */
    private void updateFavorite() {
        String type = "favorite";
        Datum selectedObject = apiData.get(currentIndex);
        String action = (selectedObject.getFavorite() == 1) ? "remove" : "add";
        selectedObject.setFavorite(selectedObject.getFavorite() == 1 ? 0 : 1);
        String caption = (selectedObject.getFavorite() == 1) ? "Remove Favorite" : "Favorite";
        favoriteText.setText(caption);
        //call to restapi
        String cid = (selectedObject.getType() == 1) ? "favorite-channel/?cid=" : "favorite-video/?vid=";
        String restapi = "http://menu-api.example/" + cid + selectedObject.getId() + "&type=" + action;
        restHelper.callSmartApi(restapi, type);
    }


    /**
     * Sets the text of the loading screen; each load started here calls it before the request.
     */
    @Override
    public void notifier(String message) {
        loadingText.setText(message);
    }

    @Override
    public void PreEvent() {

    }

    /**
     * Swaps the loading screen for the list; menuSuccess calls it once rows are in.
     */
    @Override
    public void PostEvent() {
        progressLayout.setVisibility(View.GONE);
        activityLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores a token delivered through the callbacks in the application object, where onCreate
     * reads it for RestHelper.
     */
    @Override
    public void SetToken(String token) {
        globalVars.setToken(token);
    }

    @Override
    public void SetApiPath(String path) {

    }

    /**
     * Fills the side panel from one row: captions for the favourite and lock keys, thumbnail,
     * title, description and release year.
     */
    private void UpdateDescriptionPanel(Datum selectedObject) {
        String thumbnail = selectedObject.getThumbnail();
        String fav = (selectedObject.getFavorite() == 1) ? "Remove Favorite" : "Favorite";
        String lock = (selectedObject.getLocked() == 1) ? "Unlock" : "Lock";
        favoriteText.setText(fav);
        lockText.setText(lock);

        // The image is loaded only for a real URL; the literal text "null" is skipped like null or
        // empty, and in those cases the thumbnail view keeps its earlier image.
        if (thumbnail != null && !thumbnail.contentEquals("null") && !thumbnail.isEmpty()) {
            Picasso.with(_ctx).
                    load(thumbnail).
                    placeholder(R.drawable.ic_launcher).
                    error(R.drawable.ic_launcher).
                    into(subThumb);
        }

        subTitle.setText(selectedObject.getLabel());
        subDescription.setText(selectedObject.getDescription());
        // An empty year leaves the second line blank instead of a bare label.
        String year = (selectedObject.getYear().isEmpty()) ? "" :  "Release Year: " + selectedObject.getYear();
        subDescription2.setText(year);
    }

    @Override
    public void notify(String type, String error) {
        switch (type) {
            case "menu":
                break;
        }
    }

    /**
     * Routes each REST reply by the type string given when its request was sent; the link reply of
     * getChannelUrl comes through stalkerSuccess instead.
     */
    @Override
    public void eventSuccess(String type, ApiResponse apiResponse) {
        switch (type) {
            case "menu":
                menuSuccess(apiResponse);
                break;
            case "favorite":
                favoriteSuccess(apiResponse);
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
    public void stalkerSuccess(String type, JSONObject js) {
        // Takes the "cmd" field of the link reply as the stream URI and builds a player on the
        // preview view; a reply without that field is logged and no player is built.
        switch (type) {
            case "url":
                try {
                    uri = Uri.parse(js.getString("cmd"));
                    // release the player of an earlier reply
                    if (exoPlayer != null) {
                        exoPlayer.release();
                    }
                    initPlayer(playerView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void EpgSuccess(EpgResponse apiResponse) {

    }

    @Override
    public void eventFailure(String type, String error) {
        // Only a failed menu load shows the error screen; other failed requests leave the UI as it
        // is.
        switch (type) {
            case "menu":
                _errorObject.setMessage(_ctx.getResources().getString(R.string.api_error));
                _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                SmartHelper.ShowActivationIntent(_ctx, _errorObject);
                break;
            default:
                break;
        }
    }

    /**
     * Appends one page of rows and refreshes the panel, key flags and listeners; the panel is
     * filled from the first row of the whole list, also on later pages. A reply with no rows sets
     * hasRecord false, so no further pages are requested, and only the progress layout is hidden.
     */
    private void menuSuccess(ApiResponse apiResponse) {
        if (apiResponse.getCount() > 0) {

            apiData.addAll(apiResponse.getData());
            Datum selectedObject = apiData.get(0);
            UpdateDescriptionPanel(selectedObject);
            isLoading = false;
            totalPages = apiResponse.getTotal();
            updateUIBtns(apiResponse);
            updateList();
            PostEvent();
        } else {
            hasRecord = false;
            Toast toast = Toast.makeText(_ctx, "No record found!", Toast.LENGTH_LONG);
            toast.show();
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void favoriteSuccess(ApiResponse apiResponse) {
        if (apiResponse.getStatus() == 200) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On status 200 opens the row stored in currentIndex when the unlock panel was raised, by the
     * same steps as a click on an unlocked row; on any other status it shows the error, clears the
     * field and keeps the panel open.
     */
    private void unlockAndPlaySuccess(ApiResponse apiResponse) {
        if (apiResponse.getStatus() == 200) {
            Datum selectedObject = apiData.get(currentIndex);
            unlockPanel.setVisibility(View.GONE);
            inUnlock = false;
            Intent intent = new Intent();
            try {
                //get the class for Intent
                List<Datum> subMenu = new ArrayList<Datum>();
                int listCount = apiData.size();
                int subIndex = currentIndex;
                if (listCount > Constants.SUBLIST_LIMIT) {
                    subIndex = SmartHelper.getSubListSize(listCount, currentIndex, apiData, subMenu);
                } else {
                    subMenu = apiData;
                }
                Class clsFromObj = selectedObject.getClassObj();
                intent.setClass(_ctx, clsFromObj);
                intent.putExtra("DataObj", selectedObject);
                intent.putExtra("subMenu", (Serializable) subMenu);
                intent.putExtra("index", subIndex);

                startActivity(intent);
            } catch (ClassNotFoundException e) {
                _errorObject.setMessage(_ctx.getResources().getString(R.string.internal_error));
                _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                SmartHelper.ShowActivationIntent(_ctx, _errorObject);
            }
        } else {
            unlockErrorTxt.setText("Provided password is wrong!");
            unlockErrorTxt.setVisibility(View.VISIBLE);
            unlockPassword.setText("");
            unlockPassword.requestFocus();
        }
    }

    /**
     * On status 200 removes the lock record of the current row and marks it unlocked; otherwise
     * the lock panel stays open with an error and an empty field.
     */
    private void unLockSuccess(ApiResponse apiResponse) {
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

    /**
     * Looks up the player views and prepares the name-panel fade: after a 6000 ms start offset it
     * fades over 1000 ms and then hides the panel.
     */
    private void initPlayerView() {
        channelNamePanel = findViewById(R.id.channelNamePanel);
        channelName = findViewById(R.id.ChannelName);
        videoPlayerView = findViewById(R.id.videoPlayerView);
        playerViewContainer = findViewById(R.id.playerViewContainer);

        fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(6000);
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

        // The user agent is built once here and sent with every HTTP request of each player built
        // later.
        userAgent = Util.getUserAgent(this, "DynIptvPlayer");
        playerView = findViewById(R.id.video_view);
        playerViewFull = findViewById(R.id.video_view_full);

    }

    private void showChannelName(int currentWindowIndex) {
    }

    /**
     * Order matters: createPlayer sets the exoPlayer field the next two steps use, and
     * preparePlayer reads uri, which must already hold a link from stalkerSuccess. Callers release
     * any earlier player first, since this overwrites the field.
     */
    public void initPlayer(PlayerView _playView) {

        createPlayer();
        attachPlayerView(_playView);
        preparePlayer();
        eventCompleted = true;

    }

    /**
     * Builds a new player whose adaptive track selection is driven by the shared bandwidth meter;
     * the no-argument Handler is bound to the looper of the calling thread.
     */
    public void createPlayer() {
        mainHandler = new Handler();
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        loadControl = new DefaultLoadControl();
        exoPlayer = ExoPlayerFactory.newSimpleInstance(_ctx, trackSelector, loadControl);
    }

    public void attachPlayerView(PlayerView _playView) {
        _playView.setPlayer(exoPlayer);
    }


    /**
     * Wraps uri as an HLS source, so the link must point to an HLS playlist, then prepares it and
     * starts playback as soon as it is ready.
     */
    public void preparePlayer() {


        dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
        videoSource = new HlsMediaSource(uri, dataSourceFactory, mainHandler, null);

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
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * The default factory serves local and content URIs itself and hands http and https to the
     * HTTP factory below.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }


    /**
     * Uses the library's default connect and read timeouts; the final true allows redirects
     * between http and https.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }

    @Override
    public void onStop() {
        // The player is released whenever the activity is stopped; onRestart builds a fresh one.
        super.onStop();
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // rebuild the player released at stop
        if (exoPlayer != null) {
            // The field still points at the released player, so non-null here means a player
            // existed; the new one goes on the full-screen or preview view to match isFullScreen
            // and plays the last uri.
            initPlayer(isFullScreen ? playerViewFull : playerView);
        }
    }

    /**
     * Asks the portal at _path to create a playable link for the row's cmd, URL-encoded into the
     * query; the reply arrives in stalkerSuccess with type "url".
     */
    public void getChannelUrl(String cmd) {
        String type = "url";
        String url = _path + "server/load.php?type=itv&action=create_link&series=&disable_ad=0&download=0&JsHttpRequest=1-xml&cmd=" + URLEncoder.encode(cmd);
        restHelper.callStalkerApi(url, type);
    }

}
