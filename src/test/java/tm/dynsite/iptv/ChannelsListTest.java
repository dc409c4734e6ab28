/*
 * Drives the live channel screen from start to end against the backend that AppTestBase starts for
 * each test. Each test opens a main-menu section, then clicks, selects or presses keys. It then
 * waits until the views, the player's Uri, the local database or the backend's records show the
 * effect. Section positions and channel ids, numbers and names all come from that backend's data.
 */
package tm.dynsite.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tm.dynsite.iptv.helpers.DatabaseHelper;
import tm.dynsite.iptv.models.Datum;

/** Jobs 5 to 11: the live channel list and everything it drives. */
public class ChannelsListTest extends AppTestBase {

    /**
     * These are grid positions in the main menu, so they depend on the order of the backend's
     * sections.
     */
    private static final int ALL = 0, NEWS = 1, SPORTS = 2, FAVOURITES = 4;
    /**
     * waitPlaying also asks for "?token=", so a live link counts only once its stream token has
     * been appended.
     */
    private static final String LIVE = "http://streams.example/live/";

    private static ListView list(ChannelsList screen) {
        return screen.findViewById(R.id.MenuGrid);
    }

    private static Datum channel(ChannelsList screen, int position) {
        return (Datum) list(screen).getAdapter().getItem(position);
    }

    private static void select(ListView list, int position) {
        // Calls the list's selection listener directly, with no view, as a focus move onto that
        // row would.
        list.getOnItemSelectedListener().onItemSelected(list, null, position, position);
    }

    private static void clickChannel(ChannelsList screen, int position) {
        // With a null view, performItemClick still calls the item-click listener for the position.
        list(screen).performItemClick(null, position, position);
    }

    /**
     * playing returns null until the player is set to play, so this wait passes only for a started
     * stream under the prefix that carries a token.
     */
    private static void waitPlaying(ChannelsList screen, String prefix) throws InterruptedException {
        waitFor(prefix, () -> {
            String uri = playing(screen, R.id.video_view);
            return uri != null && uri.startsWith(prefix) && uri.contains("?token=");
        });
    }

    @Test
    public void sectionsListTheirChannelsAndSelectionLoadsTheEpg() throws Exception {
        // News holds two channels and Favourites none at first, which the screen reports with a
        // toast.
        assertEquals(2, list(openSection(NEWS, ChannelsList.class)).getAdapter().getCount());
        openSection(FAVOURITES, ChannelsList.class);
        assertEquals("No record found!", ShadowToast.getTextOfLatestToast());

        ChannelsList screen = openSection(ALL, ChannelsList.class);
        assertEquals(6, list(screen).getAdapter().getCount());
        assertEquals("ⓘ Total: 6 channels", text(screen, R.id.infoTxt));
        select(list(screen), 0);
        assertEquals("1: City News", text(screen, R.id.title));
        // Moves the main looper's clock 1.5 seconds ahead, then waits for the EPG rows to be
        // filled from the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TableLayout epg = screen.findViewById(R.id.epgTable);
        waitFor("epg rows", () -> epg.getChildCount() > 0);
        assertTrue(text(screen, R.id.infoEpg).startsWith("Now:"));
        // The info line starts with "Now:" and ends with the label of the first EPG row.
        assertTrue(text(screen, R.id.infoEpg).endsWith(text(epg.getChildAt(0), R.id.label)));

        // a channel without programmes leaves the panel empty
        select(list(screen), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Rows left from the first channel must go away. settle then lets late replies land before
        // the empty info line is checked.
        waitFor("epg cleared", () -> epg.getChildCount() == 0);
        settle();
        assertEquals("", text(screen, R.id.infoEpg));
    }

    /**
     * This overload reads from a row view rather than from an activity.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void clickPreviewsSecondClickGoesFullScreenAndKeysZapWithWrapAround() throws Exception {
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        clickChannel(screen, 0);
        waitPlaying(screen, LIVE + "101/");
        // Counts Volley threads once the first stream plays; the same count after zapping shows no
        // new request queue was started.
        long threads = volleyThreads();
        assertTrue(shown(screen, R.id.playerViewContainer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One playing-now report follows the start of playback, and a second comes once the clock
        // moves three minutes on.
        waitFor("playing-now", () -> backend.plays().stream().anyMatch(p -> p.startsWith("api.stream.example?id=101&type=1")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor("second report", () -> backend.plays().size() == 2);

        // A second click on the playing channel goes full screen: the list layout hides and the
        // name panel shows.
        clickChannel(screen, 0);
        assertFalse(shown(screen, R.id.layoutFocus));
        assertTrue(shown(screen, R.id.channelNamePanel));
        assertEquals("1: City News", text(screen, R.id.ChannelName));

        // The All list runs 101 to 106. Up moves to 102, channel down goes back to 101, page down
        // wraps from the first to 106, and up wraps from 106 to 101.
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        waitPlaying(screen, LIVE + "102/");
        key(screen, KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitPlaying(screen, LIVE + "101/");
        key(screen, KeyEvent.KEYCODE_PAGE_DOWN);
        waitPlaying(screen, LIVE + "106/");
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        waitPlaying(screen, LIVE + "101/");
        assertEquals(threads, volleyThreads());

        key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(screen, R.id.layoutFocus));
    }

    @Test
    public void twoQuickClicksLeaveOnlyTheLastPreviewPlaying() throws Exception {
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        PlayerView view = screen.findViewById(R.id.video_view);
        List<Player> players = new ArrayList<>();
        clickChannel(screen, 0);
        clickChannel(screen, 1);
        // stepUntil runs one task at a time and records each player the view gets, so the first
        // player is seen even if the second replaces it at once. Only the second may be left set
        // to play.
        stepUntil("both links", () -> {
            if (view.getPlayer() != null && !players.contains(view.getPlayer())) {
                players.add(view.getPlayer());
            }
            return players.size() == 2;
        });
        assertFalse(players.get(0).getPlayWhenReady());
        assertTrue(players.get(1).getPlayWhenReady());
    }

    @Test
    public void channelNumberSwitchesGenreAndChannelAndF1ReturnsToTheLastOne() throws Exception {
        ChannelsList screen = openSection(NEWS, ChannelsList.class);
        clickChannel(screen, 0);
        waitPlaying(screen, LIVE + "101/");

        // Channel 5 is 103, which is not in News. Confirming it switches the list to its
        // two-channel genre and plays it.
        key(screen, KeyEvent.KEYCODE_5);
        assertTrue(shown(screen, R.id.switchChannel));
        assertEquals("5", text(screen, R.id.channelNumber));
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        waitPlaying(screen, LIVE + "103/");
        assertFalse(shown(screen, R.id.switchChannel));
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals("5: Arena Sport", channel(screen, 0).getLabel());

        // F1 goes back to the previous channel and to the list it was in.
        key(screen, KeyEvent.KEYCODE_F1);
        waitPlaying(screen, LIVE + "101/");
        assertEquals("1: City News", channel(screen, 0).getLabel());

        // no channel 3: the panel just closes
        key(screen, KeyEvent.KEYCODE_3);
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown(screen, R.id.switchChannel));
        // A number that finds no channel closes the panel, clears the typed digits and leaves the
        // list as it was.
        assertEquals("", text(screen, R.id.channelNumber));
        assertEquals("1: City News", channel(screen, 0).getLabel());
    }

    @Test
    public void lockAndUnlockWithThePassword() throws Exception {
        // The password holds an '&', a character that must be escaped inside a query string.
        backend.setPassword("12&34");
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        DatabaseHelper db = new DatabaseHelper(screen);
        // Locking needs no password: clicking lockTxt stores a lock for channel 101, type 1, and
        // the label turns to Unlock.
        screen.findViewById(R.id.lockTxt).performClick();
        assertTrue(db.hasLock(101, 1));
        assertEquals("Unlock", text(screen, R.id.lockTxt));

        // On a locked channel the red key asks for the password; a wrong one shows an error and
        // keeps the lock.
        key(screen, KeyEvent.KEYCODE_PROG_RED);
        View panel = screen.findViewById(R.id.lockPanel);
        assertTrue(panel.isShown());
        ((EditText) screen.findViewById(R.id.password)).setText("0000");
        click(panel, "Unlock");
        waitFor("wrong password", () -> shown(screen, R.id.errorTxt));
        assertEquals("Provided password is wrong!", text(screen, R.id.errorTxt));
        assertTrue(db.hasLock(101, 1));

        ((EditText) screen.findViewById(R.id.password)).setText(backend.password());
        click(panel, "Unlock");
        waitFor("unlocked", () -> !panel.isShown());
        assertFalse(db.hasLock(101, 1));
    }

    @Test
    public void lockedChannelAsksThePasswordBeforeItPlays() throws Exception {
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        // On an unlocked channel the red key locks it at once, so the following click asks for the
        // password before anything plays.
        key(screen, KeyEvent.KEYCODE_PROG_RED);
        clickChannel(screen, 0);
        View panel = screen.findViewById(R.id.unlockPanel);
        assertTrue(panel.isShown());
        // settle gives a late stream time to start, so the null check is meaningful.
        settle();
        assertEquals(null, playing(screen, R.id.video_view));

        ((EditText) screen.findViewById(R.id.unlockPassword)).setText("0000");
        click(panel, "play");
        waitFor("wrong password", () -> shown(screen, R.id.unlockErrorTxt));
        assertEquals("Provided password is wrong!", text(screen, R.id.unlockErrorTxt));

        ((EditText) screen.findViewById(R.id.unlockPassword)).setText(backend.password());
        click(panel, "play");
        waitPlaying(screen, LIVE + "101/");
        assertFalse(panel.isShown());
    }

    @Test
    public void lockedChannelsAskThePasswordInFullScreenToo() throws Exception {
        ChannelsList screen = openSection(SPORTS, ChannelsList.class);
        // In Sports, row 0 is 103 and row 1 is 104. Row 0 is locked, and 104 then plays full
        // screen.
        select(list(screen), 0);
        key(screen, KeyEvent.KEYCODE_PROG_RED);
        select(list(screen), 1);
        clickChannel(screen, 1);
        waitPlaying(screen, LIVE + "104/");
        clickChannel(screen, 1);
        View panel = screen.findViewById(R.id.unlockPanel);

        // channel up onto the locked channel
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(panel.isShown());
        settle();
        assertTrue(playing(screen, R.id.video_view).startsWith(LIVE + "104/"));
        click(panel, "cancel");

        // its number, typed after zapping
        key(screen, KeyEvent.KEYCODE_5);
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(panel.isShown());
        settle();
        assertTrue(playing(screen, R.id.video_view).startsWith(LIVE + "104/"));

        ((EditText) screen.findViewById(R.id.unlockPassword)).setText(backend.password());
        click(panel, "play");
        waitPlaying(screen, LIVE + "103/");
        assertFalse(shown(screen, R.id.layoutFocus));
    }

    @Test
    public void favouriteTogglesAndTheFavouritesSectionListsIt() throws Exception {
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        select(list(screen), 2);
        // Row 2 is 103. Marking it is stored at the backend under "c103", and it then lists in
        // Favourites.
        screen.findViewById(R.id.favoriteTxt).performClick();
        assertEquals("Remove Favorite", text(screen, R.id.favoriteTxt));
        waitFor("favourite stored", () -> backend.favorites().contains("c103"));

        ChannelsList favourites = openSection(FAVOURITES, ChannelsList.class);
        assertEquals(1, list(favourites).getAdapter().getCount());
        assertEquals("5: Arena Sport", channel(favourites, 0).getLabel());

        // The yellow key in Favourites removes the channel both at the backend and from the local
        // favourites table.
        key(favourites, KeyEvent.KEYCODE_PROG_YELLOW);
        waitFor("favourite removed", () -> !backend.favorites().contains("c103"));
        assertEquals(0, new DatabaseHelper(favourites).getFavoriteChannels("number ASC", "%").size());
    }

    @Test
    public void sortAndSearchReloadTheList() throws Exception {
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        screen.findViewById(R.id.sortTxt).performClick();
        assertTrue(shown(screen, R.id.sortPanel));
        // Sort option "4" puts World Today first and Animal Planet Kids last among the six
        // channels.
        click(screen.findViewById(R.id.sortPanel), "4");
        assertEquals("2: World Today", channel(screen, 0).getLabel());
        assertEquals("14: Animal Planet Kids", channel(screen, 5).getLabel());

        key(screen, KeyEvent.KEYCODE_PROG_BLUE);
        ((EditText) screen.findViewById(R.id.keywords)).setText("Ca");
        click(screen.findViewById(R.id.searchPanel), "search");
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("12: Cartoon Town", channel(screen, 0).getLabel());

        key(screen, KeyEvent.KEYCODE_PROG_BLUE);
        ((EditText) screen.findViewById(R.id.keywords)).setText("Zz");
        click(screen.findViewById(R.id.searchPanel), "search");
        assertEquals(0, list(screen).getAdapter().getCount());
        assertEquals("No record found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archiveListsDaysAndPlaysAProgrammeWithItsToken() throws Exception {
        ChannelsList screen = openSection(ALL, ChannelsList.class);
        long threads = volleyThreads();
        // Channel 102 has no archive, so right does nothing; on 101 it opens three archive days.
        select(list(screen), 1);
        key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        settle();
        assertFalse(shown(screen, R.id.epgLayout));

        select(list(screen), 0);
        key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        stepUntil("archive days", () -> shown(screen, R.id.epgLayout));
        ListView days = screen.findViewById(R.id.epgDaysList);
        assertEquals(3, days.getAdapter().getCount());
        // before the stream token comes, a programme does not play
        ListView programmes = screen.findViewById(R.id.epgVideoList);
        select(days, 0);
        // Until the stream token has come, a programme click plays nothing, and fetching that
        // token starts no new Volley threads.
        programmes.performItemClick(null, 0, 0);
        assertNull(playing(screen, R.id.video_view));
        waitFor("stream token", () -> !backend.streamTokens().isEmpty());
        settle();
        assertEquals(threads, volleyThreads());
        select(days, 1);
        // Day two lists five programmes. The first one plays its archive link with the token the
        // backend issued, appended.
        assertEquals(5, programmes.getAdapter().getCount());
        programmes.performItemClick(null, 0, 0);
        String uri = playing(screen, R.id.video_view);
        assertNotNull(uri);
        assertTrue(uri, uri.matches("http://streams\\.example/archive/101/\\d{8}-0000\\.m3u8\\?token=\\w+"));
        assertTrue(backend.streamTokens().contains(uri.substring(uri.indexOf("token=") + 6)));

        // Back closes the archive panel.
        key(screen, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(screen, R.id.epgLayout));
    }
}
