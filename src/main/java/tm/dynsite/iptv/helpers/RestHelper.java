/*
 * Sends GET requests on the shared Volley queue and reports results to an IRestHelper callback,
 * tagged so the caller can tell calls apart. callSmartApi maps the JSON to ApiResponse, callEpgApi
 * maps it to EpgResponse, and callStalkerApi hands over only the inner "js" object. Every failure
 * goes to eventFailure. All requests carry set-top-box style User-Agent headers, the device id and
 * a bearer token read from this object's fields.
 */
package tm.dynsite.iptv.helpers;

import android.content.Context;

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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tm.dynsite.iptv.IRestHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.EpgResponse;
import tm.dynsite.iptv.models.SoftErrors;

public class RestHelper {

    private IRestHelper _ie;
    private Context _ctx;
    private String _mac;
    private String _path;
    private SoftErrors _errorObject;
    private List<Datum> apiData;
    private String _token;

    /**
     * Leaves context, mac, token and path unset; only the second constructor supplies them for the
     * call methods.
     */
    public RestHelper(IRestHelper event) {
        this._ie = event;
        this._errorObject = new SoftErrors();
        this._errorObject.setShowActivation(false);
        // The published date is formatted day-first, e.g. 31-01-2024.
        this._errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
    }

    public RestHelper(IRestHelper event, Context ctx, String mac, String token, String path) {
        this._ie = event;
        this._ctx = ctx;
        this._mac = mac;
        this._path = path;
        this._token = token;
        this._errorObject = new SoftErrors();
        this._errorObject.setShowActivation(false);
        this._errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
    }

    public void setMac(String mac) {
        this._mac = mac;
    }
    /**
     * Headers are built when Volley asks for them, so a new token or mac set here is used by later
     * requests.
     */
    public void setToken(String token){this._token = token;}

    public void callSmartApi(String url, final String tag) {
        // All calls share the app's one request queue.
        RequestQueue requestQueue = CustomRequestQueue.getmInstance(this._ctx).getmRequestQueue();
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        ApiResponse apiResponse = gson.fromJson(response.toString(), ApiResponse.class);
                        // Gson maps matching keys only; fields absent from the response stay at
                        // their defaults.
                        _ie.eventSuccess(tag, apiResponse);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is passed as its string form only, so status codes are not given to
                // the callback separately.
                _ie.eventFailure(tag, error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("X-Device-Id", _mac);
                params.put("Connection", "Keep-Alive");
                params.put("Keep-Alive", "300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                // An unset token still sends the header, with the text "null" after Bearer.
                params.put("Authorization", "Bearer " + _token);
                return params;
            }
        };
        // One retry with backoff multiplier 1.0: Volley doubles the timeout for the retry, so a
        // timeout of T gives attempts of T and then 2T.
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        requestQueue.add(request);
    }

    public void callEpgApi(String url, final String tag) {
        RequestQueue requestQueue = CustomRequestQueue.getmInstance(this._ctx).getmRequestQueue();
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        EpgResponse apiResponse = gson.fromJson(response.toString(), EpgResponse.class);
                        // EPG success carries no tag, so only one EPG request should be in flight
                        // when the callback must match results to requests.
                        _ie.EpgSuccess(apiResponse);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _ie.eventFailure(tag, error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("X-Device-Id", _mac);
                params.put("Connection", "Keep-Alive");
                params.put("Keep-Alive", "300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                params.put("Authorization", "Bearer " + _token);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        requestQueue.add(request);
    }

    public void callStalkerApi(String url, final String tag) {
        RequestQueue requestQueue = CustomRequestQueue.getmInstance(this._ctx).getmRequestQueue();
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject js = null;
                        try {
                            // A response without a "js" object throws JSONException, which is
                            // reported as a failure under the same tag.
                            js = new JSONObject(response.toString()).getJSONObject("js");
                            _ie.stalkerSuccess(tag, js);
                        } catch (JSONException e) {
                            _ie.eventFailure(tag, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _ie.eventFailure(tag, error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("Host", "stb.portal.example:88");
                // The portal session is identified by a cookie holding the mac, with fixed
                // language and timezone values.
                params.put("Cookie", "mac=" + _mac + "; stb_lang=en; timezone=America%2FChicago");
                // The referer is _path followed by "c/", so _path should end with a slash.
                params.put("Referer", _path + "c/");
                params.put("Connection", "Keep-Alive");
                params.put("Keep-Alive", "300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                params.put("Authorization", "Bearer " + _token);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.MY_SOCKET_TIMEOUT_MS, 1, 1.0f));
        // Requests run asynchronously; callbacks arrive later on Volley's delivery thread.
        requestQueue.add(request);
    }


}
