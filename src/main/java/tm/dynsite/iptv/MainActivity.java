/*
 * Launch screen that checks connectivity, gets a token through Authorization when GlobalClass has
 * none, then fetches the menu with Volley and shows it as a grid whose items open the activity
 * named by each Datum. onCreate calls displayActivity at once when online, or after a 10-second
 * wait when offline. displayActivity either starts authorization or calls loadMenu directly when a
 * token is already stored. The activity passes itself to Authorization and implements
 * IEventNotifier: SetToken and SetApiPath store values in GlobalClass, and PostEvent reveals the
 * content layout and calls loadMenu. Request failures, non-200 statuses and failed item launches
 * are shown through SmartHelper.ShowActivationIntent using the SoftErrors object built in
 * loadMenu.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.loveplusplus.update.UpdateChecker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tm.dynsite.iptv.helpers.Constants;
import tm.dynsite.iptv.helpers.CustomRequestQueue;
import tm.dynsite.iptv.helpers.ItemIconAdapter;
import tm.dynsite.iptv.helpers.SmartHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.SoftErrors;

public class MainActivity extends Activity implements IEventNotifier {

    /**
     * Same object as this, kept so the anonymous Runnable and Volley listeners, where this means
     * the inner object, can pass the activity as a Context.
     */
    private Context _ctx;
    /**
     * Filled from PackageInfo in onCreate; if that lookup throws, version stays null and
     * versionCode stays 0, and those values are what Authorization receives.
     */
    private String version;
    private int versionCode;
    private TextView loadingText;
    private RelativeLayout progressLayout, activityLayout;
    private GridView grid;
    private Button reload;
    private ItemIconAdapter mAdapter;
    /**
     * Menu items from the last successful response; the click listener indexes it by grid
     * position, which lines up because the adapter is built from this same list.
     */
    private List<Datum> apiData;
    private ProgressBar spinner;
    /**
     * Set in onCreate and set again in displayActivity, because the network may have changed by
     * the time of the delayed or manual retry.
     */
    private boolean hasNetwork;
    private GlobalClass globalVars;
    /**
     * Recreated on each loadMenu call and shared by the click listener, the non-200 branch and the
     * error listener, which change its message, subject and date before showing it.
     */
    private SoftErrors _errorObject;
    private boolean isBackground;
    private Handler handler;
    private Runnable delayRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The instanceof check keeps a recreated activity from installing a second
        // CustomExceptionHandler over one that is already the default.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, this));
        }
        globalVars = (GlobalClass) getApplicationContext();
        _ctx = this;
        spinner = findViewById(R.id.progressBar);
        spinner.setIndeterminate(true);
        progressLayout = findViewById(R.id.progressBarLayout);
        activityLayout = findViewById(R.id.activityLayout);
        loadingText = findViewById(R.id.loadingTxt);
        grid = findViewById(R.id.MenuGrid);
        // notifier writes into loadingText, so this call must come after the view lookup just
        // above.
        notifier("...");
        try {
            // Looks up this app's own package; any exception is swallowed and the title keeps its
            // default text.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
            versionCode = pinfo.versionCode;
            setTitle(getResources().getString(R.string.app_name) + " " + version);
        } catch (Exception ignored) {
        }

        hasNetwork = SmartHelper.isNetworkAvailable(_ctx);

        if (!hasNetwork) {
            loadingText.setText(getResources().getString(R.string.connect_internet));
            // Offline path: displayActivity runs once after 10000 ms on the main thread and, if
            // still offline, shows the network dialog and the reload button instead of retrying
            // again.
            handler = new Handler(Looper.getMainLooper());
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    displayActivity();
                }
            };
            handler.postDelayed(delayRunnable, 10000);
        } else {
            displayActivity();
            // The update check runs only when the app starts online, 7000 ms after displayActivity
            // has begun.
            Handler updateHandler = new Handler();
            Runnable updateDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    UpdateChecker.checkForDialog(_ctx);
                }
            };
            updateHandler.postDelayed(updateDelayRunnable, 7000);
        }
    }

    private void displayActivity() {
        hasNetwork = SmartHelper.isNetworkAvailable(_ctx);
        // reload is looked up here rather than in onCreate; because displayActivity runs before
        // loadMenu, the response handler can rely on it when it shows the button.
        reload = findViewById(R.id.reLoadBtn);
        if (hasNetwork) {
            Authorization auth = new Authorization(this, _ctx, globalVars.getMacAddress());
            // With no stored token the device info, app name plus version and the version code
            // turned into a string go to Authorization first; otherwise the menu is requested
            // straight away.
            if (globalVars.getToken() == null) {
                auth.setDevice(globalVars.getDeviceInfo());
                auth.setVersion(getResources().getString(R.string.app_name) + " " + version);
                auth.setVersionCode(versionCode + "");
                auth.isAuthorized();
            } else {
                loadMenu();
            }
        } else {
            // Still offline: the spinner is hidden and the reload button shown so the user can
            // retry through reLoadMenu.
            SmartHelper.openNetworkDialog(this, _ctx);
            spinner.setVisibility(View.GONE);
            loadingText.setText(getResources().getString(R.string.api_error));
            reload.setVisibility(View.VISIBLE);
        }
    }

    private void loadMenu() {
        // A fresh SoftErrors for each load, with activation hidden and the date formatted as
        // two-digit day, two-digit month and four-digit year joined by dashes.
        _errorObject = new SoftErrors();
        _errorObject.setShowActivation(false);
        _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        RequestQueue requestQueue = CustomRequestQueue.getmInstance(_ctx).getmRequestQueue();
        String url = "http://api.streamhub.example/menu";
        // GET with no body; the listener runs on the main thread, so it may change views directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    ApiResponse apiResponse = gson.fromJson(response.toString(), ApiResponse.class);
                    // Success is judged by the status field in the JSON body, not the HTTP code;
                    // any value other than 200 is shown as an expired subscription.
                    if (apiResponse.getStatus() == 200) {
                        apiData = apiResponse.getData();
                        mAdapter = new ItemIconAdapter(_ctx, apiData);
                        progressLayout.setVisibility(View.GONE);
                        activityLayout.setVisibility(View.VISIBLE);
                        // Datum.getClassObj resolves the activity to open and can throw
                        // ClassNotFoundException; the Datum travels as the "DataObj" extra, which
                        // MoviePlayer reads back with getSerializableExtra.
                        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                                Datum selectedObject = apiData.get(position);
                                Intent intent = new Intent();
                                try {
                                    @SuppressWarnings("rawtypes")
                                    Class clsFromObj = selectedObject.getClassObj();
                                    intent.setClass(_ctx, clsFromObj);
                                    intent.putExtra("DataObj", selectedObject);
                                    startActivity(intent);
                                } catch (ClassNotFoundException e) {
                                    _errorObject.setMessage(_ctx.getResources().getString(R.string.internal_error));
                                    _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                                    _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                                    SmartHelper.ShowActivationIntent(_ctx, _errorObject);
                                }
                            }
                        });
                        grid.setAdapter(mAdapter);
                        // Puts the selection on the first item so the grid starts with a
                        // highlighted entry.
                        grid.setSelection(0);
                    } else {
                        _errorObject.setMessage("Your subscription has been expired.");
                        _errorObject.setSubject("subscription expired!");
                        _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        SmartHelper.ShowActivationIntent(_ctx, _errorObject);
                    }
                } catch (Exception e) {
                    reload.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _errorObject.setMessage(_ctx.getResources().getString(R.string.api_error));
                _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                SmartHelper.ShowActivationIntent(_ctx, _errorObject);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Built each time the request is sent, so the MAC address and bearer token are
                // read from GlobalClass at send time, not when loadMenu ran.
                Map<String, String> params = new HashMap<String, String>();
                // Fixed set-top-box style User-Agent and model headers sent as they stand with
                // each menu request.
                params.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("X-Device-Id", globalVars.getMacAddress());
                params.put("Connection", "Keep-Alive");
                params.put("Keep-Alive", "300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                params.put("Authorization", "Bearer " + globalVars.getToken());
                return params;
            }
        };
        // Timeout per attempt from Constants.MY_SOCKET_TIMEOUT_MS, with Volley's default retry
        // count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                Constants.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void reLoadMenu(View v) {
        // Hides the button so it cannot be pressed twice, then reruns the whole network and
        // authorization check.
        reload.setVisibility(View.GONE);
        displayActivity();
    }

    public void openReadKey(View view) {
    }

    @Override
    public void notifier(String message) {
        loadingText.setText(message);
    }

    @Override
    public void PreEvent() {
    }

    @Override
    public void PostEvent() {
        progressLayout.setVisibility(View.GONE);
        activityLayout.setVisibility(View.VISIBLE);
        loadMenu();
    }

    @Override
    public void SetToken(String jsonToken) {
        globalVars.setToken(jsonToken);
    }

    @Override
    public void SetApiPath(String stalkerPath) {
        globalVars.setStalkerPath(stalkerPath);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent("android.intent.action.MAIN");
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
