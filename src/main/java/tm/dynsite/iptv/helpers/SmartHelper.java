package tm.dynsite.iptv.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import tm.dynsite.iptv.R;
import tm.dynsite.iptv.Unauthorized;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.SoftErrors;

/**
 * Helpers shared by the screens: network state, the error screen and the list window handed on to
 * the players.
 */
public class SmartHelper {

    /**
     * True only when there is an active network and it is connected. No network at all gives
     * false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openNetworkDialog(Activity activity, Context ctx) {
        new AlertDialog.Builder(activity)
                .setTitle(ctx.getResources().getString(R.string.app_error))
                .setMessage(ctx.getResources().getString(R.string.connect_internet))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Opens the Unauthorized screen with the error as "DataObj".
     */
    public static void ShowActivationIntent(Context ctx, SoftErrors errors) {
        Intent intent = new Intent(ctx, Unauthorized.class);
        // Goes as a Serializable extra, so SoftErrors must stay Serializable.
        intent.putExtra("DataObj", errors);
        ctx.startActivity(intent);
    }

    /**
     * Fills subMenu with at most SUBLIST_LIMIT items of list around index and returns the
     * position of index in it.
     */
    public static int getSubListSize(int listCount, int index, List<Datum> list, List<Datum> subMenu) {
        // The window is centred on index and clamped to the list. With 50 items: index 30 gives
        // start 20 and end 40; index 48 gives start 30 and end 50; with 8 items, index 5 gives
        // start 0 and end 8.
        int start = Math.max(0, Math.min(index - Constants.SUBLIST_LIMIT / 2, listCount - Constants.SUBLIST_LIMIT));
        int end = Math.min(listCount, start + Constants.SUBLIST_LIMIT);
        // Appends to subMenu without clearing it first.
        subMenu.addAll(list.subList(start, end));
        // Where index sits in subMenu: 10, 18 and 5 in the cases above.
        return index - start;
    }
}
