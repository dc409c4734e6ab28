/*
 * Opens menu sections in MenuList, then checks paging, item clicks, in-place and full-screen
 * preview, the colour-key panels and locking, and the two players. Section positions in the main
 * grid are the constants below. Each list waits for its first page before use. VideoPlayer is also
 * built directly with the same extras MenuList would pass, to test stepping, lifecycle replay and
 * the playing-now reports the backend records.
 */
package tm.dynsite.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tm.dynsite.iptv.models.Datum;

/** Jobs 12 to 14: menu lists, the video player and the movie player. */
public class MenuListTest extends AppTestBase {

    /**
     * Positions in the main menu grid. Position 5 agrees with the Movies cell in MainActivityTest.
     */
    private static final int MOVIES = 5, EVENTS = 6, GENRES = 7;

    private static ListView list(MenuList screen) {
        return screen.findViewById(R.id.MenuGrid);
    }

    private static Datum item(MenuList screen, int position) {
        return (Datum) list(screen).getAdapter().getItem(position);
    }

    private static MenuList open(int section) throws InterruptedException {
        MenuList screen = openSection(section, MenuList.class);
        waitFor("first page", () -> list(screen).getAdapter().getCount() > 0);
        return screen;
    }

    /**
     * why only labels the wait. The list counts as reloaded once activityLayout shows again.
     */
    private static void reload(MenuList screen, String why) throws InterruptedException {
        waitFor(why, () -> shown(screen, R.id.activityLayout));
    }

    @SuppressWarnings("unchecked")
    private static List<Datum> subMenu(Intent intent) {
        return (List<Datum>) intent.getSerializableExtra("subMenu");
    }

    @Test
    public void pagesLoadOnScrollAndAClickOpensTheItemWithAWindowOfTheList() throws Exception {
        MenuList screen = open(MOVIES);
        // A page holds 20 items while the info text reports 25 in all, so the last 5 arrive only
        // after scrolling.
        assertEquals(20, list(screen).getAdapter().getCount());
        assertEquals("ⓘ Movies (25)", text(screen, R.id.infoTxt));
        assertEquals("Alpine Rescue", text(screen, R.id.title));
        assertEquals("Movies: Alpine Rescue", text(screen, R.id.description));
        assertEquals("Release Year: 2019", text(screen, R.id.description2));
        ImageView thumb = screen.findViewById(R.id.thumb);
        waitFor("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 32);

        // Selecting the last loaded row, 19, triggers the next page, which brings the count from
        // 20 to 25.
        list(screen).setSelection(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("second page", () -> list(screen).getAdapter().getCount() == 25);

        // Position 22 sits on the second page. The player receives a 20-item window of the list,
        // and its index extra points to White Sails inside that window.
        list(screen).performItemClick(null, 22, 22);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("White Sails", ((Datum) intent.getSerializableExtra("DataObj")).getLabel());
        assertEquals(20, subMenu(intent).size());
        assertEquals("White Sails", subMenu(intent).get(intent.getIntExtra("index", -1)).getLabel());
    }

    @Test
    public void genreItemsOpenTheChannelList() throws Exception {
        MenuList screen = open(GENRES);
        list(screen).performItemClick(null, 1, 1);
        ChannelsList channels = next(screen, ChannelsList.class);
        assertEquals(2, ((ListView) channels.findViewById(R.id.MenuGrid)).getAdapter().getCount());
        assertEquals("Sports", channels.getTitle());
    }

    @Test
    public void videoItemsPreviewInPlaceGoFullScreenAndBackReturns() throws Exception {
        MenuList screen = open(EVENTS);
        // the second click comes before the link
        list(screen).performItemClick(null, 0, 0);
        list(screen).performItemClick(null, 0, 0);
        // The portal link begins with this prefix and carries a token after it, so only startsWith
        // is checked.
        String link = "http://streams.example/events/401/index.m3u8?token=";
        waitFor("preview", () -> String.valueOf(playing(screen, R.id.video_view)).startsWith(link));
        assertTrue(shown(screen, R.id.playerViewContainer));
        assertFalse(shown(screen, R.id.thumb));

        // A click on the item already playing in preview switches to the full-screen player with
        // the same link.
        list(screen).performItemClick(null, 0, 0);
        assertTrue(shown(screen, R.id.videoPlayerView));
        assertTrue(playing(screen, R.id.video_view_full).startsWith(link));

        // Key code 4 is KEYCODE_BACK. It leaves full screen, and the preview keeps playing the
        // same link.
        key(screen, 4);
        assertFalse(shown(screen, R.id.videoPlayerView));
        assertTrue(playing(screen, R.id.video_view).startsWith(link));
    }

    @Test
    public void colourKeysLockFavouriteSortAndSearchThroughTheMenuApi() throws Exception {
        MenuList screen = open(MOVIES);
        // In Android, 185, 184 and 186 are KEYCODE_PROG_YELLOW, GREEN and BLUE. Here yellow marks
        // the selected item as a favourite, and the backend records its id v301.
        key(screen, 185);
        assertEquals("Remove Favorite", text(screen, R.id.favoriteTxt));
        waitFor("favourite stored", () -> backend.favorites().contains("v301"));

        key(screen, 184);
        // Sort option "4" reorders the list so that Zero Gravity Club comes first.
        click(screen.findViewById(R.id.sortPanel), "4");
        reload(screen, "sorted");
        assertEquals("Zero Gravity Club", item(screen, 0).getLabel());

        key(screen, 186);
        ((EditText) screen.findViewById(R.id.keywords)).setText("lake");
        click(screen.findViewById(R.id.searchPanel), "search");
        reload(screen, "found");
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("Hidden Lake", item(screen, 0).getLabel());

        // A search with no matches shows a toast and leaves the list empty instead of keeping the
        // old rows.
        key(screen, 186);
        ((EditText) screen.findViewById(R.id.keywords)).setText("qqq");
        click(screen.findViewById(R.id.searchPanel), "search");
        waitFor("no record", () -> "No record found!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(screen).getAdapter().getCount());
    }

    @Test
    public void lockedItemAsksThePasswordThenOpensAndRedUnlocks() throws Exception {
        backend.setPassword("12&34");
        MenuList screen = open(MOVIES);
        // 183 is KEYCODE_PROG_RED. It locks the selected item, and the label then offers Unlock.
        key(screen, 183);
        assertEquals("Unlock", text(screen, R.id.lockTxt));
        // Clicking a locked item asks for its password first. A wrong one shows an error, and the
        // right one opens the movie player.
        list(screen).performItemClick(null, 0, 0);
        assertTrue(shown(screen, R.id.unlockPanel));
        ((EditText) screen.findViewById(R.id.unlockPassword)).setText("0000");
        click(screen.findViewById(R.id.unlockPanel), "play");
        waitFor("wrong password", () -> shown(screen, R.id.unlockErrorTxt));
        assertEquals("Provided password is wrong!", text(screen, R.id.unlockErrorTxt));

        ((EditText) screen.findViewById(R.id.unlockPassword)).setText(backend.password());
        click(screen.findViewById(R.id.unlockPanel), "play");
        MoviePlayer player = next(screen, MoviePlayer.class);
        assertEquals("Alpine Rescue", ((Datum) player.getIntent().getSerializableExtra("DataObj")).getLabel());

        // Red on a locked item opens the lock panel. The right password clears the item's lock
        // flag to 0.
        key(screen, 183);
        assertTrue(shown(screen, R.id.lockPanel));
        ((EditText) screen.findViewById(R.id.password)).setText("0000");
        click(screen.findViewById(R.id.lockPanel), "Unlock");
        waitFor("wrong password", () -> shown(screen, R.id.errorTxt));
        ((EditText) screen.findViewById(R.id.password)).setText(backend.password());
        click(screen.findViewById(R.id.lockPanel), "Unlock");
        waitFor("unlocked", () -> !shown(screen, R.id.lockPanel));
        assertEquals(0, (int) item(screen, 0).getLocked());
    }

    /** VideoPlayer as MenuList's extras would start it on these events, from the first. */
    private static ActivityController<VideoPlayer> videoPlayer(List<Datum> events) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra("DataObj", events.get(0))
                .putExtra("subMenu", new java.util.ArrayList<>(events))
                .putExtra("index", 0);
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup();
    }

    /**
     * valueOf turns a null result from playing into "null", so the check is simply false when
     * nothing plays.
     */
    private static boolean plays(VideoPlayer player, String event) {
        return String.valueOf(playing(player, R.id.video_view)).startsWith("http://streams.example/events/" + event + "/index.m3u8?token=");
    }

    @Test
    public void videoPlayerPlaysThePortalLinkAndStepsWithWrapAround() throws Exception {
        MenuList screen = open(EVENTS);
        List<Datum> events = List.of(item(screen, 0), item(screen, 1), item(screen, 2));
        // the portal makes no link for the second one
        events.get(1).setCmd("http://streams.example/events/499/index.m3u8");
        // Events: index 0 plays 401, index 1 has only the 499 link, and index 2 plays 403.
        VideoPlayer player = videoPlayer(events).get();
        waitFor("401", () -> plays(player, "401"));
        // The volley thread count taken here must be unchanged at the end, after all the stepping.
        long threads = volleyThreads();
        assertEquals("Harbour Concert", text(player, R.id.ChannelName));
        // After a second of play the player reports 401 with type=2 to the stats host that the
        // backend records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("playing-now", () -> backend.plays().stream().anyMatch(p -> p.startsWith("stats.example?id=401&type=2")));

        // Traced here: DPAD_DOWN (20) steps back with wrap-around, from index 0 to index 2 (403).
        // DPAD_UP (19) and the "up" button step forward, from index 2 to index 0.
        key(player, 20);
        waitFor("403", () -> plays(player, "403"));
        assertEquals("Science Fair", text(player, R.id.ChannelName));
        // Three minutes of looper time produce another playing-now report, this time for 403.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor("playing-now 403", () -> backend.plays().stream().anyMatch(p -> p.startsWith("stats.example?id=403&type=2")));
        click(player.getWindow().getDecorView(), "up");
        waitFor("401 by button", () -> plays(player, "401"));
        // Stepping up to index 1 finds no portal link, so nothing plays and the view has no video.
        key(player, 19);
        settle();
        assertNull(playing(player, R.id.video_view));
        // Up from the failed index 1 reaches index 2, so 403 plays again. The "down" button then
        // goes back to index 1.
        key(player, 19);
        waitFor("403 after a failed link", () -> plays(player, "403"));
        click(player.getWindow().getDecorView(), "down");
        assertEquals(events.get(1).getLabel(), text(player, R.id.ChannelName));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void videoPlayerPlaysAgainOnReturnAndStopsReportingWhenClosed() throws Exception {
        MenuList screen = open(EVENTS);
        ActivityController<VideoPlayer> player = videoPlayer(List.of(item(screen, 0), item(screen, 1), item(screen, 2)));
        waitFor("401", () -> plays(player.get(), "401"));
        key(player.get(), 19);
        waitFor("402", () -> plays(player.get(), "402"));
        // Stopping the activity clears the video, and restarting it plays the current item, 402,
        // again.
        player.pause().stop();
        assertNull(playing(player.get(), R.id.video_view));
        player.restart().resume();
        waitFor("402 on return", () -> plays(player.get(), "402"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one playing-now report. After destroy, three more minutes of looper time add
        // none, so reporting ends with the activity.
        waitFor("playing-now", () -> backend.plays().size() == 1);
        player.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settle();
        assertEquals(1, backend.plays().size());
    }

    @Test
    public void moviePlayerPlaysTheItemsCmdAndReportsIt() throws Exception {
        MenuList screen = open(MOVIES);
        list(screen).performItemClick(null, 1, 1);
        MoviePlayer player = next(screen, MoviePlayer.class);
        // The movie player plays the item's cmd URL directly, with no portal token added.
        assertEquals("http://vod.example/movies/302.mp4", playing(player, R.id.video_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("playing-now", () -> backend.plays().stream().anyMatch(p -> p.startsWith("api.streamhub.example?id=302&type=2")));

        // The lifecycle steps stop the player, which clears the video, then restart it with the
        // same URL. Each start of playback is followed by its own report, two in all.
        controller.pause().stop();
        assertNull(playing(player, R.id.video_view));
        controller.restart().resume();
        assertEquals("http://vod.example/movies/302.mp4", playing(player, R.id.video_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("playing-now again", () -> backend.plays().size() == 2);
    }
}
