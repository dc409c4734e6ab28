package tm.dynsite.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StubBackend;
import tm.dynsite.iptv.helpers.CustomRequestQueue;

/**
 * Starts a fresh stub backend for each test and gives the tests the app's own way in: MainActivity, then the
 * activities it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new stub each test. It is static so the static helpers can reach it.
     */
    protected static StubBackend backend;

    /** The controller of the activity next() built last, to stop and restart it as the system does. */
    protected static ActivityController<? extends Activity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new StubBackend();
        // Set up before the test builds any activity, so the app's first request already reaches
        // the stub.
        backend.useAsProxy();
    }

    @After
    public void stopBackend() throws Exception {
        // Stopping the old queue ends its network threads. Clearing the field makes the next
        // getmInstance build a new queue.
        backend.stop();
        // the next test starts as a new process does, with a new request queue
        Field instance = CustomRequestQueue.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((CustomRequestQueue) instance.get(null)).getmRequestQueue().stop();
            instance.set(null, null);
        }
    }

    /**
     * The address the app itself reports, so the stub is keyed the same way the authorization
     * request is.
     */
    protected static String mac() {
        return ((GlobalClass) RuntimeEnvironment.getApplication()).getMacAddress();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms is ten seconds. Each round first runs the main looper, so answers
        // posted by Volley's threads are handled before the check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits until the activity starts another and builds that one from the intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity hands each intent out only once, so the lambda keeps the one it
        // found.
        waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // On a mismatch, the failure message names the activity actually started.
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(type.getName()));
        // setup takes the new activity through create, start and resume, as the system would.
        ActivityController<T> built = Robolectric.buildActivity(type, started[0]).setup();
        controller = built;
        return built.get();
    }

    /** Starts the app as a user does; a subscribed box ends on the main menu. */
    protected static MainActivity startApp(boolean subscribed) throws InterruptedException {
        if (subscribed) {
            // The box is subscribed before the activity is built, so no authorization reply can
            // come before it.
            backend.subscribe(mac());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (subscribed) {
            // Both checks are needed: the grid must be shown and must have its adapter.
            waitFor("main menu", () -> main.findViewById(R.id.MenuGrid).isShown()
                    && ((android.widget.GridView) main.findViewById(R.id.MenuGrid)).getAdapter() != null);
        }
        return main;
    }

    /** Like waitFor, but runs the main looper's tasks one at a time, so what lies between two answers shows. */
    protected static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 rounds at most. An idle looper costs 25 ms of sleep, otherwise a single task runs,
        // and the condition is checked between any two tasks.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(25);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Volley's network threads alive in this JVM. */
    protected static long volleyThreads() {
        // Each request queue brings its own dispatchers. An unchanged count shows that no extra
        // queue was made.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the main menu's section at position, as a click on it does. */
    protected static <T extends Activity> T openSection(int position, Class<T> type) throws InterruptedException {
        MainActivity main = startApp(true);
        ((android.widget.GridView) main.findViewById(R.id.MenuGrid)).performItemClick(null, position, position);
        return next(main, type);
    }

    /** Clicks the first shown view under root whose text or tag is the given one. */
    protected static boolean click(View root, String textOrTag) {
        // A hidden view, and everything under it, is never clicked.
        if (!root.isShown()) {
            return false;
        }
        // The tag is checked before the text. The first match in depth-first order wins, and the
        // result is performClick's.
        if (textOrTag.equals(root.getTag()) || root instanceof TextView && ((TextView) root).getText().toString().equals(textOrTag)) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), textOrTag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper for a while, for answers that show no sign of their own. */
    protected static void settle() throws InterruptedException {
        // 20 rounds of 50 ms, about one second.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void key(Activity activity, int keyCode) {
        // Only the key-down event is sent; onKeyUp is never called.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** The Uri the stand-in player under the view was prepared with. */
    protected static String playing(Activity activity, int playerViewId) {
        Player player = ((PlayerView) activity.findViewById(playerViewId)).getPlayer();
        // Null both when no player is attached and when one is attached but not set to play.
        return player == null || !player.getPlayWhenReady() ? null : String.valueOf(((ExoPlayer) player).getUri());
    }
}
