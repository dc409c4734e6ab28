/*
 * Asks the backend whether this box may run, and reports progress and results through an
 * IEventNotifier. The caller builds it with the MAC, sets the device, version and version code,
 * then calls isAuthorized. That call queues one GET on the shared Volley queue and returns at
 * once. A reply with status 200 hands the token and path to the notifier, stores the reply's items
 * through DatabaseHelper and ends with PostEvent. Any other status, or a failed request, opens the
 * Unauthorized screen with a SoftErrors built from the reply or from string resources.
 */
package tm.dynsite.iptv;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tm.dynsite.iptv.helpers.Constants;
import tm.dynsite.iptv.helpers.CustomRequestQueue;
import tm.dynsite.iptv.helpers.DatabaseHelper;
import tm.dynsite.iptv.helpers.SmartHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.SoftErrors;

/**
 * Authorizes the box: sends its MAC, device and app version to the backend. A subscribed box gets
 * its token, the portal path and its channels, which are cached in SQLite; a refused one is sent
 * to the Unauthorized screen with the backend's message.
 */
public class Authorization {

    /**
     * Gets PreEvent and the progress text before the request, and the token, the path and
     * PostEvent after a 200 reply; on refusal or failure only the first two are called.
     */
    private IEventNotifier _ie;
    private Context _ctx;
    private String _mac;
    private String _device;
    private String _version;
    private String _versionCode;

    /**
     * The device, version and version code are sent in the query, so their setters must run before
     * isAuthorized.
     */
    public Authorization(IEventNotifier event, Context ctx, String mac) {
        this._ie = event;
        this._ctx = ctx;
        this._mac = mac;
    }

    public void setDevice(String device) {
        this._device = device;
    }

    public void setVersion(String version) {
        this._version = version;
    }

    public void setVersionCode(String versionCode) {
        this._versionCode = versionCode;
    }

    /**
     * The listeners below run later, when Volley delivers the reply on the main thread; this
     * method itself only queues the request.
     */
    public void isAuthorized() {
        _ie.PreEvent();
        _ie.notifier("Authorizing device...");
        RequestQueue requestQueue = CustomRequestQueue.getmInstance(_ctx).getmRequestQueue();
        // Each value is URL-encoded, so characters such as a MAC's colons or spaces in the device
        // name cannot break the query string.
        String url = "http://api.streamhub.example/authorize?mac=" + Uri.encode(_mac) + "&device=" + Uri.encode(_device)
                + "&version=" + Uri.encode(_version) + "&version_code=" + Uri.encode(_versionCode);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                // The same JSON is read twice: Gson maps status and data into ApiResponse, while
                // token and path are read straight from the JSONObject because ApiResponse has no
                // fields for them.
                ApiResponse apiResponse = gson.fromJson(response.toString(), ApiResponse.class);
                if (apiResponse.getStatus() == 200) {
                    // If the key is missing, optString gives an empty string rather than null.
                    _ie.SetToken(response.optString("token"));
                    _ie.SetApiPath(response.optString("path"));
                    DatabaseHelper dbHelper = new DatabaseHelper(_ctx);
                    // The channels are written before PostEvent, so whatever PostEvent triggers
                    // can already read them.
                    dbHelper.insertChannels(apiResponse.getData());
                    dbHelper.close();
                    _ie.PostEvent();
                } else {
                    // Gson maps the refusal reply onto SoftErrors by field name, so the reply's
                    // subject and message become what the Unauthorized screen shows; publishedAt
                    // is stamped with today's date as day-month-year.
                    SoftErrors _errorObject = gson.fromJson(response.toString(), SoftErrors.class);
                    _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                    SmartHelper.ShowActivationIntent(_ctx, _errorObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, network failures and HTTP statuses outside 2xx arrive here. The
                // message and subject come from local string resources because there may be no
                // usable body.
                SoftErrors _errorObject = new SoftErrors();
                _errorObject.setMessage(_ctx.getResources().getString(R.string.api_error));
                _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                SmartHelper.ShowActivationIntent(_ctx, _errorObject);
            }
        }) {

            // Every attempt carries these headers: a fixed User-Agent and X-User-Agent, and the
            // MAC again as X-Device-Id.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("X-Device-Id", _mac);
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                return params;
            }
        };
        // The timeout of each attempt is Constants.MY_SOCKET_TIMEOUT_MS (10000 ms); the retry
        // count and backoff multiplier are Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                Constants.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
