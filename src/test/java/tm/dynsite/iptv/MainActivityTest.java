/*
 * Drives MainActivity through startApp and checks the nine-section menu, the back key, the error
 * screens for a token the backend did not issue and for an unreachable backend, the offline dialog
 * and reload, the update dialog and the crash handler. Some tests stop or replace the shared
 * backend field. When they do, they leave a running StubBackend in it for the code that uses it
 * afterwards. Error screens are read as Unauthorized activities, whose SoftErrors payload arrives
 * in the DataObj extra.
 */
package tm.dynsite.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stub.StubBackend;
import tm.dynsite.iptv.models.Datum;
import tm.dynsite.iptv.models.SoftErrors;

/** Jobs 2, 3 and 4: main menu, update check and crash handler. */
public class MainActivityTest extends AppTestBase {

    /**
     * The adapter builds a fresh cell for the click because performItemClick needs a view. The
     * position is passed again as the row id.
     */
    private static void click(GridView grid, int position) {
        ListAdapter adapter = grid.getAdapter();
        grid.performItemClick(adapter.getView(position, null, grid), position, position);
    }

    private static SoftErrors errorOf(Unauthorized screen) {
        return (SoftErrors) screen.getIntent().getSerializableExtra("DataObj");
    }

    @Test
    public void menuSectionOpensItsActivityWithTheItem() throws Exception {
        MainActivity main = startApp(true);
        GridView grid = main.findViewById(R.id.MenuGrid);
        // Nine sections. Position 5 is Movies, and its label and icon are read from a cell the
        // adapter builds.
        assertEquals(9, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(5, null, grid);
        assertEquals("Movies", ((TextView) cell.findViewById(R.id.label)).getText().toString());
        ImageView icon = cell.findViewById(R.id.icon);
        // the placeholder until the backend's 32 px icon arrives; the image loader hands answers out every 100 ms
        waitFor("icon", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 32;
        });
        click(grid, 5);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuList.class.getName(), opened.getComponent().getClassName());
        // The section's Datum travels in the DataObj extra, and its endpoint names the API list
        // that MenuList loads.
        assertEquals("movies", ((Datum) opened.getSerializableExtra("DataObj")).getEndpoint());
    }

    @Test
    public void backGoesToTheHomeScreen() throws Exception {
        MainActivity main = startApp(true);
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        // Back does not finish the menu. It starts the launcher home screen through ACTION_MAIN
        // with CATEGORY_HOME.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void tokenTheBackendDidNotIssueShowsSubscriptionExpired() throws Exception {
        ((GlobalClass) RuntimeEnvironment.getApplication()).setToken("revoked");
        Unauthorized screen = next(startApp(false), Unauthorized.class);
        assertEquals("subscription expired!", text(screen, R.id.headingTxt));
    }

    @Test
    public void failedMenuRequestShowsTheApiError() throws Exception {
        ((GlobalClass) RuntimeEnvironment.getApplication()).setToken("revoked");
        // With the backend stopped, the menu request fails, and the screen shows the generic app
        // error with the API error message.
        backend.stop();
        Unauthorized screen = next(startApp(false), Unauthorized.class);
        assertEquals(app().getString(R.string.app_error), errorOf(screen).getSubject());
        assertEquals(app().getString(R.string.api_error), errorOf(screen).getMessage());
        // Puts a fresh backend back in the field in place of the stopped one.
        backend = new StubBackend();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void withoutNetworkTheDialogAndReloadShowAndReloadAuthorizes() throws Exception {
        // The active network is kept here so it can be restored before the reload.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = startApp(false);
        assertEquals(app().getString(R.string.connect_internet), text(activity, R.id.loadingTxt));
        // Ten seconds of looper time let the app's delayed no-network dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shown(activity, R.id.reLoadBtn));

        // Subscribing this device's mac lets the reload authorize, so the menu fills with its nine
        // sections.
        backend.subscribe(mac());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.reLoadBtn).performClick();
        waitFor("main menu", () -> ((GridView) activity.findViewById(R.id.MenuGrid)).getAdapter() != null);
        assertEquals(9, ((GridView) activity.findViewById(R.id.MenuGrid)).getAdapter().getCount());
    }

    @Test
    public void updateDialogShowsOnlyForAHigherVersionCode() throws Exception {
        startApp(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The stub catalog carries versionCode 2, which gives the dialog title "New version 1.1".
        assertEquals("New version 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ShadowAlertDialog.reset();
        backend.stop();
        Path catalog = Files.createTempFile("catalog", ".json");
        // A copy of the catalog with versionCode 1 is served by a new backend, and with it no
        // update dialog may appear.
        Files.writeString(catalog, Files.readString(Paths.get("stubs/backend/catalog.json"))
                .replace("\"versionCode\": 2", "\"versionCode\": 1"));
        backend = new StubBackend(catalog);
        backend.useAsProxy();
        ((GlobalClass) RuntimeEnvironment.getApplication()).setToken(null);
        startApp(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Twenty rounds of 50 ms sleeps and idling give the backend's answer time to arrive before
        // the dialog's absence is asserted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uncaughtExceptionOpensTheErrorScreenAndEndsTheProcess() throws Exception {
        // Clearing the default handler first proves that startApp itself installs
        // CustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        MainActivity activity = startApp(false);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        // Drains the activity the start already launched, so the next lookup finds the one the
        // crash opens.
        shadowOf(activity).getNextStartedActivity();

        // An exception thrown on a plain thread reaches the default uncaught-exception handler.
        // The test expects that handler to open the error screen, finish the activity and kill the
        // process.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        Unauthorized screen = next(activity, Unauthorized.class);
        assertEquals(app().getString(R.string.internal_error), text(screen, R.id.messageTxt));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
