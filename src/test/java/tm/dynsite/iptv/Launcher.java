/*
 * Runs the app under Robolectric against a stub backend used as its proxy and prints the class,
 * the title and each non-empty text of the visible text views on the screen it ends on. start
 * waits on MainActivity, follows at most one activity it started by building that activity from
 * its intent, then walks the view tree through print.
 */
package tm.dynsite.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubBackend;

/**
 * Starts the app as a box does, against the stub backend, and prints the screen it ends on. Not a
 * test: the README's start command runs it (mvn test -Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubBackend backend = new StubBackend();
        backend.useAsProxy();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        // Up to 100 rounds of idling the main looper plus a 50 ms sleep, about five seconds. The
        // loop ends early once an activity has been started or the menu grid is shown.
        for (int i = 0; i < 100 && next == null && !screen.findViewById(R.id.MenuGrid).isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        if (next != null) {
            // Robolectric records a started activity but does not create it, so it is built here
            // from the intent's class name and its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        backend.stop();
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
