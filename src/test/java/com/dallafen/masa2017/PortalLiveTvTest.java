/*
 * Robolectric tests cover the live TV screens that Home opens after a portal login, against a
 * StubServer started fresh for each test. Which activity the tile starts depends on the
 * "tvlivestyle" preference and the qualifier configuration, so each test casts the followed
 * activity to the class it expects for that pair. The helpers share one flow. openLiveTv commits
 * the style before the click, and playSecondPage waits for the full list, then checks the stream
 * URL and the portal header that reach the video view. enterPin fills the latest lock dialog, and
 * toastShown polls the last toast. Some tests read or clear the favourites and sessions that the
 * server's portal object holds.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.AppState;
import app.ui.Channel;
import app.ui.ScheduleList;
import stubs.launcher.Launch;
import stubs.server.StubServer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Live TV on a portal with the android player: each screen as Home's Live TV tile opens it for the
 * style setting and the device kind (TV, tablet, phone), against the local stand-in portal, whose
 * "All" genre holds 7 channels in pages of 4.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalLiveTvTest {
    /**
     * Qualifier strings for Config: TV and TABLET share size and landscape orientation and differ
     * only in density, while PHONE is smaller at 420dpi.
     */
    static final String TV = "w960dp-h540dp-land-tvdpi";
    static final String TABLET = "w960dp-h540dp-land-mdpi";
    static final String PHONE = "w731dp-h411dp-land-420dpi";
    StubServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        // Launch.reset returns the server's base URL, which the stream URL checks below embed.
        base = Launch.reset(server);
    }

    @After
    public void stopServer() {
        // Stopping after every test means the next test's start never meets a running server.
        server.stop();
    }

    /** Logs in to the portal as the program does, sets the live style and presses Live TV. */
    Activity openLiveTv(String style) {
        return liveTile(home(), style);
    }

    HomeActivity home() {
        // Passes true, where the player-API tests pass false; per openLiveTv's note this is the
        // portal login.
        return Launch.home(base, true);
    }

    Activity liveTile(HomeActivity home, String style) {
        // The style must be committed before the click, because the tile reads it to choose the
        // activity to start.
        RuntimeEnvironment.getApplication().getSharedPreferences("livetvPreferences", 0).edit().putString("tvlivestyle", style).commit();
        home.tvLayout.performClick();
        // follow returns the launched activity; callers cast it to the screen class their style
        // and qualifiers lead to.
        return Launch.follow(home);
    }

    /** Waits for the 7 rows of "All", clicks row 4 (first of the second page) and waits for the player. */
    void playSecondPage(AdapterView<?> list, IjkVideoView video) {
        // Checking item 4 as well as the count of 7 matters with pages of 4: the second page (rows
        // 4 to 6) can arrive after the count is known.
        assertTrue(Launch.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7 && list.getAdapter().getItem(4) != null));
        list.performItemClick(null, 4, 4);
        assertTrue(Launch.idleUntil(() -> video.uri != null));
        // Stream 202 is Bike Channel's, the channel each caller then checks as playing.
        assertEquals(base + "/stalker_portal/live/202.ts", video.uri.toString());
        // The portal's device header must travel with the stream request set on the video view.
        assertEquals("Model: MAG250; Link: Ethernet", video.headers.get("X-User-Agent"));
    }

    void key(Activity screen, int code) {
        // Calls onKeyDown directly rather than dispatching the event, so only the activity's own
        // key handling runs, then idles for its follow-up work.
        screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Launch.idle();
    }

    boolean toastShown(String text) {
        // Matches the latest toast only, but any earlier toast with the same text that is still
        // the latest also passes.
        return Launch.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types a PIN into the latest lock dialog and presses OK. */
    void enterPin(String pin) {
        // Takes the newest dialog, so each call acts on the lock dialog opened or reopened most
        // recently.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.lock_et)).setText(pin);
        dialog.findViewById(R.id.lock_ok_button).performClick();
        // Idling lets the dialog's check run and post its toast or its unlock work.
        Launch.idle();
    }

    @Test
    @Config(qualifiers = TV)
    public void smartStyleCategoryPlaysSecondPageAndMenuOpensGuide() {
        TvCatActivity categories = (TvCatActivity) openLiveTv("tvsmartstyle");
        GridView grid = categories.categoryGrid;
        // Six cells are expected: All, FAVORITE, News, Sport, Movies and For adults.
        assertTrue(Launch.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6));
        // the first cell is the genre "All"
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // On TV qualifiers the smart style's category click starts ChannelsNewActivity5.
        ChannelsNewActivity5 screen = (ChannelsNewActivity5) Launch.follow(categories);
        playSecondPage(screen.channelList, screen.videoView);
        assertEquals("Bike Channel", screen.currentChannel.name);
        // the options menu's guide entry opens the guide for the focused channel
        screen.channelList.requestFocus();
        // setSelection only moves focus; the screen tracks the focused channel in selectedChannel,
        // apart from currentChannel, which is playing.
        screen.channelList.setSelection(5);
        assertTrue(Launch.idleUntil(() -> screen.selectedChannel != null && screen.selectedChannel.name.equals("Cinema One")));
        key(screen, KeyEvent.KEYCODE_MENU);
        // In this menu dialog the view with id series_button is the guide entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.series_button).performClick();
        // No wait is needed: the guide is launched during the click itself.
        Intent guide = shadowOf(screen).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The channel is passed to the guide as a Serializable extra under currentChannelObj.
        assertEquals("Cinema One", ((Channel) guide.getSerializableExtra("currentChannelObj")).name);
    }

    @Test
    @Config(qualifiers = TV)
    public void classicStyleOnTvPlaysSecondPage() {
        // Classic style on TV qualifiers opens ChannelsFormulerActivity, while the tablet tests
        // get ChannelsNewActivity2.
        ChannelsFormulerActivity screen = (ChannelsFormulerActivity) openLiveTv("tvclassicstyle");
        playSecondPage(screen.channelList, screen.videoView);
        assertEquals("Bike Channel", screen.currentChannel.name);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void classicStyleOnTabletPlaysSecondPage() {
        ChannelsNewActivity2 screen = (ChannelsNewActivity2) openLiveTv("tvclassicstyle");
        playSecondPage(screen.channelList, screen.videoView);
        // This screen keeps its playing channel in playingChannel, not currentChannel.
        assertEquals("Bike Channel", screen.playingChannel.name);
    }

    @Test
    @Config(qualifiers = TV)
    public void gridStylePlaysSecondPage() {
        // The grid style shows channels in a GridView, which playSecondPage accepts as any
        // AdapterView.
        ChannelsNewActivity3 screen = (ChannelsNewActivity3) openLiveTv("tvgridstyle");
        playSecondPage(screen.channelGrid, screen.videoView);
        assertEquals("Bike Channel", screen.currentChannel.name);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phonePlaysSecondPage() {
        // On phone qualifiers the smart style opens ChannelsNewActivity4 straight away, without
        // the category grid.
        ChannelsNewActivity4 screen = (ChannelsNewActivity4) openLiveTv("tvsmartstyle");
        playSecondPage(screen.chanList, screen.videoView);
        // a cell shows the channel's name, and the fullscreen controls stay hidden outside fullscreen
        assertTrue(screen.chanList.getChildAt(0).findViewById(R.id.chan_name).getWidth() > 0);
        assertFalse(screen.nextButton.isShown());
        assertEquals("Bike Channel", screen.currentChannel.name);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void censoredCategoryWrongThenRightPin() {
        ChannelsNewActivity2 screen = (ChannelsNewActivity2) openLiveTv("tvclassicstyle");
        // All 7 channels of All must be loaded before the category changes.
        assertTrue(Launch.idleUntil(() -> screen.channelItems.size() == 7));
        // rows: All, FAVORITE, News, Sport, Movies, For adults
        screen.categoryList.performItemClick(null, 5, 5);
        Launch.idle();
        // An empty field is rejected with its own toast before any PIN comparison.
        enterPin("");
        assertTrue(toastShown("Field cannot be empty"));
        enterPin("9999");
        assertTrue(toastShown("Incorrect Pin"));
        // Only this third entry unlocks the genre, which then holds a single channel.
        enterPin("1234");
        assertTrue(Launch.idleUntil(() -> screen.channelList.getAdapter().getCount() == 1 && screen.channelItems.size() == 1));
        assertEquals("Night Lounge", screen.channelItems.get(0).name);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void lockedChannelPlaysAfterPin() {
        ChannelsNewActivity2 screen = (ChannelsNewActivity2) openLiveTv("tvclassicstyle");
        assertTrue(Launch.idleUntil(() -> screen.channelItems.size() == 7));
        // row 6 of All is the censored genre's channel
        screen.channelList.performItemClick(null, 6, 6);
        Launch.idle();
        enterPin("0000");
        assertTrue(toastShown("Incorrect Pin"));
        // A wrong PIN must leave the player without any stream.
        assertNull(screen.videoView.uri);
        enterPin("1234");
        assertTrue(Launch.idleUntil(() -> screen.videoView.uri != null));
        // Stream 401 belongs to the censored genre's channel.
        assertEquals(base + "/stalker_portal/live/401.ts", screen.videoView.uri.toString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void favouriteAddThenRemoveFromMenu() {
        ChannelsNewActivity2 screen = (ChannelsNewActivity2) openLiveTv("tvclassicstyle");
        assertTrue(Launch.idleUntil(() -> screen.channelItems.size() == 7));
        screen.channelList.requestFocus();
        // Row 2 is City Line, the channel whose id 103 the portal's favourites are checked for
        // below.
        screen.channelList.setSelection(2);
        assertTrue(Launch.idleUntil(() -> screen.selectedChannel != null && screen.selectedChannel.name.equals("City Line")));
        key(screen, KeyEvent.KEYCODE_MENU);
        // In this menu the movies_button entry toggles the focused channel's favourite state: the
        // first press adds it, the second press below removes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.movies_button).performClick();
        // The portal keeps favourites as lists of id strings; any stored list equal to ["103"]
        // passes.
        assertTrue(Launch.idleUntil(() -> server.portal.favourites.values().contains(Arrays.asList("103"))));
        // the favourites row lists it from the portal
        screen.categoryList.performItemClick(null, 1, 1);
        assertTrue(Launch.idleUntil(() -> screen.channelItems.size() == 1));
        screen.channelList.setSelection(0);
        Launch.idle();
        key(screen, KeyEvent.KEYCODE_MENU);
        ShadowDialog.getLatestDialog().findViewById(R.id.movies_button).performClick();
        // Removing the channel leaves an empty list on the portal and empties the shown list too.
        assertTrue(Launch.idleUntil(() -> server.portal.favourites.values().contains(Arrays.asList()) && screen.channelItems.isEmpty()));
    }

    @Test
    @Config(qualifiers = TV)
    public void zapUpPlaysNextChannelInFullscreen() {
        ChannelsFormulerActivity screen = (ChannelsFormulerActivity) openLiveTv("tvclassicstyle");
        // AppState.channels is a static list that the screen fills with all 7 channels of All.
        assertTrue(Launch.idleUntil(() -> screen.channelList.getAdapter() != null && AppState.channels.size() == 7));
        // row 3 asks the portal for a link
        screen.channelList.performItemClick(null, 3, 3);
        assertTrue(Launch.idleUntil(() -> screen.videoView.uri != null));
        assertEquals(base + "/stalker_portal/live/201.ts", screen.videoView.uri.toString());
        // Clicking the video enters fullscreen.
        screen.videoView.performClick();
        assertTrue(screen.fullscreen);
        // In fullscreen, D-pad up moves to the next row: from row 3 (stream 201) to row 4 (stream
        // 202, Bike Channel).
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Launch.idleUntil(() -> screen.videoView.uri.toString().endsWith("/live/202.ts")));
        assertEquals("Bike Channel", screen.currentChannel.name);
        // The first back press leaves fullscreen rather than closing the screen.
        key(screen, KeyEvent.KEYCODE_BACK);
        assertFalse(screen.fullscreen);
        // leaving right after a playback error reloads nothing
        screen.videoView.onErrorListener.onError(screen.videoView.player, 1, 0);
        key(screen, KeyEvent.KEYCODE_BACK);
        Launch.finish(screen);
        // Clearing uri makes any later reload visible; 60 idle passes give delayed retries time to
        // run.
        screen.videoView.uri = null;
        for (int i = 0; i < 60; i++) {
            Launch.idle();
        }
        assertNull(screen.videoView.uri);
    }

    @Test
    @Config(qualifiers = TV)
    public void shortEpgOfFocusedChannel() {
        ChannelsNewActivity3 screen = (ChannelsNewActivity3) openLiveTv("tvgridstyle");
        // Waits for all 7 cells before focusing the grid.
        assertTrue(Launch.idleUntil(() -> screen.channelGrid.getAdapter() != null && screen.channelGrid.getAdapter().getCount() == 7));
        screen.channelGrid.requestFocus();
        // the first channel's guide comes first (each focus change asks for its own)
        assertTrue(Launch.idleUntil(() -> screen.selectedChannel != null && screen.selectedChannel.epg != null
                && screen.shortEpgList.getAdapter().getCount() > 0 && screen.shortEpgList.getAdapter().getItem(0).equals(onAir(screen.selectedChannel))));
        // Moving to cell 1 makes Bulletin 24 the selected channel, which needs its own guide
        // before the list can match.
        screen.channelGrid.setSelection(1);
        // the programme on air of the focused channel comes first
        assertTrue(Launch.idleUntil(() -> screen.selectedChannel.name.equals("Bulletin 24") && screen.selectedChannel.epg != null
                && screen.shortEpgList.getAdapter().getCount() > 0 && screen.shortEpgList.getAdapter().getItem(0).equals(onAir(screen.selectedChannel))));
    }

    String onAir(Channel channel) {
        // The first schedule item is formatted the way each short list row appears: its raw start
        // time, " - ", then its title.
        ScheduleList.Item item = channel.epg.items.get(0);
        return item.startTimeRaw + " - " + item.title;
    }

    @Test
    public void expiredAccountShowsDialogAndCloses() throws Exception {
        HomeActivity home = home();
        // the account expires and the portal drops the session: the screen logs in again
        server.data.find("portal_accounts", "login", "demo").put("expire_billing_date", "2020-01-01 00:00:00");
        server.portal.sessions.clear();
        // Without qualifiers the classic style opens ChannelsNewActivity4, the same class the
        // phone test gets for the smart style.
        ChannelsNewActivity4 screen = (ChannelsNewActivity4) liveTile(home, "tvclassicstyle");
        // The instanceof check means only an AppCompat alert counts, not a different kind of
        // dialog that happens to be latest.
        assertTrue(Launch.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppCompat's alert layout holds its title in the alertTitle view.
        assertEquals("Account Expired", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // OK closes the dialog and the screen
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // isFinishing shows the OK button called finish on the screen.
        assertTrue(screen.isFinishing());
    }
}
