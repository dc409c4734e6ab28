/*
 * Shows the account screen: device id, service plan and expiry fetched from the backend, plus a
 * panel for changing the password. onCreate reads the MAC and token from GlobalClass, binds the
 * views and takes the title from the Datum extra. It then calls displayActivity, which checks the
 * network, starts getProfile and registers focus listeners. A 200 profile response calls
 * PostEvent, which swaps the progress layout for the content. Every failure path opens the
 * activation screen with the shared SoftErrors object. The focus flags let onKeyDown turn the back
 * key into a backspace for whichever password field has focus.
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
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tm.dynsite.iptv.helpers.Constants;
import tm.dynsite.iptv.helpers.CustomRequestQueue;
import tm.dynsite.iptv.helpers.SmartHelper;
import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.SoftErrors;

public class Settings extends Activity implements IEventNotifier {

    private Intent in;
    private Context _ctx;
    private Runnable delayRunnable;
    private Handler handler;
    private String _mac, _token;
    /**
     * Set by the focus listeners registered in displayActivity and read by onKeyDown; they stay
     * false when there is no network, because the listeners are then never registered.
     */
    private boolean inOldPwd, inNewPwd, inConfirmPwd;
    /**
     * inUpdate is true while the change-password panel is open; hasNetwork holds the result of the
     * check made in displayActivity.
     */
    private boolean hasNetwork, inUpdate;
    private String version;
    private GlobalClass globalVars;
    private ProgressBar spinner;
    /**
     * Taken from the launching intent and used only for the title; getProfile declares its own
     * local of the same name.
     */
    private Datum dataObj;
    /**
     * One instance reused by every failure path; its message, subject and date are overwritten
     * each time before it is shown.
     */
    private SoftErrors _errorObject;

    //view components
    private EditText oldPassword, newPassword, confirmPassword;
    private RelativeLayout changePasswordPanel, progressLayout, activityLayout;
    private TextView loadingText, macTxt, packageTxt, expiryTxt, errorTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Requires the application class to be GlobalClass. The MAC and token are copied once
        // here, so a later SetToken does not change the token sent in request headers.
        globalVars = (GlobalClass) getApplicationContext();
        _ctx = this;
        _mac = globalVars.getMacAddress();
        _token = globalVars.getToken();

        spinner = findViewById(R.id.progressBar);
        spinner.setIndeterminate(true);
        progressLayout = findViewById(R.id.progressBarLayout);
        activityLayout = findViewById(R.id.activityLayout);

        oldPassword = findViewById(R.id.oldPassword);
        newPassword = findViewById(R.id.newPassword);
        confirmPassword = findViewById(R.id.confirmPassword);

        loadingText = findViewById(R.id.loadingTxt);
        macTxt = findViewById(R.id.macTxt);
        packageTxt = findViewById(R.id.packageTxt);
        expiryTxt = findViewById(R.id.expiryTxt);
        errorTxt = findViewById(R.id.errorTxt);

        changePasswordPanel = findViewById(R.id.changePasswordPanel);

        in = getIntent();
        // getSerializableExtra returns null when the "DataObj" extra is missing, and setTitle
        // below would then throw.
        dataObj = (Datum) in.getSerializableExtra("DataObj");

        _errorObject = new SoftErrors();
        _errorObject.setShowActivation(false);
        _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

        setTitle(dataObj.getLabel());

        displayActivity();
    }

    private void displayActivity() {
        // Only on the online path does the profile request run and the focus listeners get
        // attached.
        hasNetwork = SmartHelper.isNetworkAvailable(_ctx);

        if (hasNetwork) {
            getProfile();
            oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    inOldPwd = hasFocus;
                }
            });

            newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    inNewPwd = hasFocus;
                }
            });

            confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    inConfirmPwd = hasFocus;
                }
            });
        } else {
            // Offline, the progress layout stays visible with the spinner hidden and an error
            // text, since PostEvent is never reached.
            SmartHelper.openNetworkDialog(this, _ctx);
            spinner.setVisibility(View.GONE);
            loadingText.setText(getResources().getString(R.string.api_error));
        }
    }

    public void openPasswordView(View view) {
        changePasswordPanel.setVisibility(View.VISIBLE);
        oldPassword.setText("");
        newPassword.setText("");
        confirmPassword.setText("");
        // Requesting focus fires the listener, so inOldPwd becomes true and the back key starts
        // deleting characters.
        oldPassword.requestFocus();
        inUpdate = true;
    }

    public void changePassword(View view) {
        // Both panel buttons must carry a String tag: "save" submits, and any other tag closes the
        // panel without a request.
        if (((String) view.getTag()).equals("save")) {
            String oldPwdTxt = oldPassword.getText().toString();
            String newPwdTxt = newPassword.getText().toString();
            String confirmPwdTxt = confirmPassword.getText().toString();

            // Requires at least two characters; for example "a" is rejected, while "ab" passes on
            // to the new-password check.
            if (oldPwdTxt.length() > 1) {
                // The new password must equal the confirmation and be at least two characters;
                // "ab"/"ab" is sent, while "ab"/"ac" clears both fields.
                if (newPwdTxt.equals(confirmPwdTxt) && newPwdTxt.length() > 1) {
                    updatePassword(oldPwdTxt, newPwdTxt);
                } else {
                    newPassword.setText("");
                    confirmPassword.setText("");
                    newPassword.requestFocus();
                    errorTxt.setText("password doesnot match!");
                    errorTxt.setVisibility(View.VISIBLE);
                }
            } else {
                oldPassword.setText("");
                oldPassword.requestFocus();
                errorTxt.setText("Please provided old password!");
                errorTxt.setVisibility(View.VISIBLE);
            }

        } else {
            changePasswordPanel.setVisibility(View.GONE);
            inUpdate = false;
        }
    }

    private void getProfile() {
        // Uses the app-wide queue held by CustomRequestQueue rather than a queue per activity.
        RequestQueue requestQueue = CustomRequestQueue.getmInstance(_ctx).getmRequestQueue();
        String url = "http://backend.example/profile";

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                // The status field in the JSON body decides success, not the HTTP status code,
                // which the error listener handles separately.
                ApiResponse apiResponse = gson.fromJson(response.toString(), ApiResponse.class);

                if (apiResponse.getStatus() == 200) {
                    // Only the first entry is used: its cmd value is shown as the plan and its
                    // label as the expiry.
                    Datum dataObj = apiResponse.getData().get(0);
                    macTxt.setText("Mac Id:" + _mac);
                    packageTxt.setText("Service Plan: " + dataObj.getCmd());
                    expiryTxt.setText("Service Expiry: " + dataObj.getLabel());
                    PostEvent();
                } else {
                    _errorObject.setMessage(_ctx.getResources().getString(R.string.api_error));
                    _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
                    _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                    // A non-200 body status is treated like a network failure and leaves this
                    // screen for the activation screen.
                    SmartHelper.ShowActivationIntent(_ctx, _errorObject);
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent",
                        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("X-Device-Id", _mac);
                params.put("Connection", "Keep-Alive");
                params.put("Keep-Alive", "300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                params.put("Authorization", "Bearer " + _token);

                return params;
            }
        };

        // Timeout comes from Constants; the retry count and backoff multiplier are Volley's
        // defaults.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(
                Constants.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonReq);
    }

    private void updatePassword(String oldPwd, String newPwd) {

        RequestQueue requestQueue = CustomRequestQueue.getmInstance(_ctx).getmRequestQueue();
        // Uri.encode escapes characters such as & or = in the passwords so that they cannot split
        // the query string.
        String url = "http://backend.example/update-password/?old_pwd=" + Uri.encode(oldPwd) + "&pwd=" + Uri.encode(newPwd);

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                ApiResponse apiResponse = gson.fromJson(response.toString(), ApiResponse.class);

                // Success only closes the panel. Any other status is reported as a wrong old
                // password, and all three fields are cleared.
                if (apiResponse.getStatus() == 200) {
                    changePasswordPanel.setVisibility(View.GONE);
                    inUpdate = false;
                } else {
                    errorTxt.setText("Provided old password is wrong!");
                    errorTxt.setVisibility(View.VISIBLE);
                    oldPassword.setText("");
                    newPassword.setText("");
                    confirmPassword.setText("");
                    oldPassword.requestFocus();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent",
                        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3");
                params.put("X-Device-Id", _mac);
                params.put("Connection", "Keep-Alive");
                params.put("Keep-Alive", "300");
                params.put("X-User-Agent", "Model: MAG254; Link: Ethernet");
                params.put("Authorization", "Bearer " + _token);

                return params;
            }
        };

        jsonReq.setRetryPolicy(new DefaultRetryPolicy(
                Constants.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonReq);
    }

    /**
     * Removes the last character, for example "abc" becomes "ab"; an empty field is left
     * unchanged.
     */
    private void deleteChar(EditText editView) {
        int length = editView.getText().length();
        if (length > 0) {
            editView.getText().delete(length - 1, length);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as consumed, so a back press that only deletes a character does not close the
        // activity.
        boolean eventConsumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Checked in the order old, new, confirm; only the first true flag is acted on.
                if (inOldPwd) {
                    deleteChar(oldPassword);
                    break;
                }
                if (inNewPwd) {
                    deleteChar(newPassword);
                    break;
                }
                if (inConfirmPwd) {
                    deleteChar(confirmPassword);
                    break;
                }
                // no password field focused: fall through to the default back handling
            default:
                // Reached for other keys and for back with no password field focused, so normal
                // back navigation applies.
                eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
    }

    @Override
    public void notifier(String message) {
        // Shows progress or status messages in the loading text while the progress layout is
        // visible.
        loadingText.setText(message);
    }

    @Override
    public void PreEvent() {

    }

    @Override
    public void PostEvent() {
        // Called only after a successful profile response, and reveals the content that stays
        // hidden until then.
        progressLayout.setVisibility(View.GONE);
        activityLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void SetToken(String token) {
        // Updates the global token only; this activity's _token field keeps its old value.
        globalVars.setToken(token);
    }

    @Override
    public void SetApiPath(String path) {

    }
}
