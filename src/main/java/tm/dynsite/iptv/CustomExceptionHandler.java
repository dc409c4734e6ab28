/*
 * Handles an uncaught exception on any thread it is installed for. It shows the Unauthorized
 * screen with a generic internal-error message and no activation option, then finishes the given
 * activity and kills the whole process.
 */
package tm.dynsite.iptv;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import tm.dynsite.iptv.helpers.SmartHelper;
import tm.dynsite.iptv.models.SoftErrors;

/**
 * Default handler for uncaught exceptions: instead of the system's crash dialog the box shows the
 * error screen, then the crashed process ends.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context _ctx;
    private Activity _activity;

    public CustomExceptionHandler(Context ctx, Activity activity) {
        this._ctx = ctx;
        this._activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        SoftErrors _errorObject = new SoftErrors();
        _errorObject.setShowActivation(false);
        _errorObject.setMessage(_ctx.getResources().getString(R.string.internal_error));
        _errorObject.setSubject(_ctx.getResources().getString(R.string.app_error));
        _errorObject.setPublishedAt(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        // The error screen is started before finish and killProcess, because nothing in this
        // process runs after the kill.
        SmartHelper.ShowActivationIntent(_ctx, _errorObject);
        _activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
