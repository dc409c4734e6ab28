/*
 * Drives start-up authorization twice through startApp: with true it expects a token, the portal
 * path, six stored channels and the menu shown; with false it expects the Unauthorized screen and
 * its texts.
 */
package tm.dynsite.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tm.dynsite.iptv.helpers.DatabaseHelper;
import tm.dynsite.iptv.models.Datum;

/** Job 1: device authorization at start. */
public class StartTest extends AppTestBase {

    @Test
    public void subscribedBoxGetsTokenPortalAndChannels() throws Exception {
        MainActivity main = startApp(true);
        GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
        assertTrue(app.getToken().length() > 0);
        assertEquals("http://portal.example/stalker_portal/", app.getStalkerPath());
        // Reads back the channels that start-up stored in the local database, ordered by number,
        // so index 0 is the lowest-numbered channel.
        List<Datum> channels = new DatabaseHelper(main).getChannelsList("-1", "number ASC", "%");
        assertEquals(6, channels.size());
        assertEquals("1: City News", channels.get(0).getLabel());
        // PostEvent swapped the progress for the menu
        assertTrue(shown(main, R.id.activityLayout));
    }

    @Test
    public void refusedBoxEndsOnUnauthorizedWithItsMac() throws Exception {
        MainActivity main = startApp(false);
        Unauthorized screen = next(main, Unauthorized.class);
        assertEquals("Device not subscribed", text(screen, R.id.headingTxt));
        assertTrue(text(screen, R.id.messageTxt).contains("no active subscription"));
        // The screen must print exactly what mac() returns, after the fixed prefix.
        assertEquals("Your Mac ID: " + mac(), text(screen, R.id.macId));
    }
}
