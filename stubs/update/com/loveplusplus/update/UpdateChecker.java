/*
 * Stand-in for com.loveplusplus.update.UpdateChecker (not served by any registry here): asks the
 * backend for the newest app version and offers the update in a dialog when its versionCode is
 * above the installed one.
 */
package com.loveplusplus.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class UpdateChecker {

    static final String UPDATE_URL = "http://backend.example/app-version";

    private static RequestQueue queue;

    public static void checkForDialog(final Context context) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, UPDATE_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int installed;
                        try {
                            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (Exception e) {
                            return;
                        }
                        if (response.optInt("versionCode") > installed) {
                            showDialog(context, response);
                        }
                    }
                }, null);
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(request);
    }

    private static void showDialog(final Context context, JSONObject version) {
        final String url = version.optString("url");
        new AlertDialog.Builder(context)
                .setTitle("New version " + version.optString("versionName"))
                .setMessage(version.optString("updateMessage"))
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
