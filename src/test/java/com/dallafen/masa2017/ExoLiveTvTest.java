/*
 * Drives the live TV screens under Robolectric against a StubServer: each test logs in through
 * Home, stores the player and style preferences, taps the Live TV tile and follows the activity it
 * starts. Loading is asynchronous, so every check first waits with Launch.idleUntil, and played
 * then reads the URI of the exo player's current item to compare with the stream URLs the server
 * hands out. The tests cover the smart, classic, grid and tablet screens, the favourite menu, the
 * PIN of a censored category, zapping in full screen, and closing a screen when the account
 * expires.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.AuthRunnable;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * Live TV on a portal with the exo player: Home's Live TV tile opens the screen of the live screen
 * style, which plays a channel of the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoLiveTvTest {
    /**
     * A new server for each test; the last test changes its data and session table directly.
     */
    StubServer server;
    /**
     * Base address returned by Launch.reset, the prefix of every expected stream URL.
     */
    String base;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        base = Launch.reset(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in to the portal as a user would. */
    HomeActivity login() {
        return Launch.home(base, true);
    }

    /** Logs in, chooses the exo player and a style, and opens Live TV. */
    Activity openLiveTv(String style, boolean tv) {
        return openLiveTv(login(), style, tv);
    }

    Activity openLiveTv(HomeActivity home, String style, boolean tv) {
        // The tile reads these preference files, so they are written with commit, which stores
        // them before it returns and so before the click.
        home.getSharedPreferences("liveplayerPreferences", 0).edit().putString("liveappplayer", "liveexoplayer").commit();
        home.getSharedPreferences("livetvPreferences", 0).edit().putString("tvlivestyle", style).commit();
        if (tv) {
            // Television mode makes the smart style open the TvCatActivity category grid; without
            // it the same style opens XExoPlayerActivity, as tabletPlaysFirstChannel shows.
            shadowOf((UiModeManager) home.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        home.tvLayout.performClick();
        // Returns the activity the click started.
        return Launch.follow(home);
    }

    /** Opens the smart style's category grid and the player for one of its rows. */
    ExoSmartTvPlayerActivity openSmartCategory(int row) {
        TvCatActivity categories = (TvCatActivity) openLiveTv("tvsmartstyle", true);
        // The grid must hold more than row items before that row can be clicked.
        assertTrue(Launch.idleUntil(() -> categories.categoryGrid.getAdapter() != null && categories.categoryGrid.getAdapter().getCount() > row));
        GridView grid = categories.categoryGrid;
        // performItemClick needs the row's view, taken here straight from the adapter.
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
        return (ExoSmartTvPlayerActivity) Launch.follow(categories);
    }

    static void press(Activity screen, int keyCode) {
        // Calls onKeyDown directly instead of dispatching the key, then idles so the work it
        // posted has run before the test looks.
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Launch.idle();
    }

    static String played(SimpleExoPlayer player) {
        // Throws when no item is loaded, so callers wait for the player and its item first.
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void smartStyleOpensCategoryThenPlaysChannel() {
        // row 2 is the first genre after All and FAVORITE
        ExoSmartTvPlayerActivity player = openSmartCategory(2);
        assertEquals("News", player.categoryName);
        // News holds 3 channels on the server.
        assertTrue(Launch.idleUntil(() -> player.channels.size() == 3));
        // a channel with a temporary link: the link is created first
        player.channelList.performItemClick(null, 1, 1);
        assertTrue(Launch.idleUntil(() -> player.player != null));
        // Position 1 is channel 102, whose stream is the link the portal created for it.
        assertEquals(base + "/stalker_portal/live/102.ts", played(player.player));
    }

    @Test
    public void classicStylePlaysChannel() {
        ExoClassicTvPlayerActivity screen = (ExoClassicTvPlayerActivity) openLiveTv("tvclassicstyle", true);
        assertTrue(Launch.idleUntil(() -> screen.channelAdapter != null && screen.channelAdapter.getCount() > 0 && AppState.channels.size() > 0));
        screen.channelList.performItemClick(null, 0, 0);
        assertTrue(Launch.idleUntil(() -> screen.player != null));
        assertEquals(base + "/stalker_portal/live/101.ts", played(screen.player));
        // leaving the screen releases the player, coming back plays the channel again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        assertTrue(Launch.idleUntil(() -> screen.player != null));
        assertEquals(base + "/stalker_portal/live/101.ts", played(screen.player));
    }

    @Test
    public void gridStylePlaysChannel() {
        ExoGridTvPlayerActivity screen = (ExoGridTvPlayerActivity) openLiveTv("tvgridstyle", true);
        // The grid screen's cells come from its current group, which must be loaded before the
        // first cell is clicked.
        assertTrue(Launch.idleUntil(() -> screen.channelAdapter != null && screen.channelAdapter.getCount() > 0 && screen.currentGroup != null && screen.currentGroup.channels.size() > 0));
        screen.channelGrid.performItemClick(null, 0, 0);
        assertTrue(Launch.idleUntil(() -> screen.player != null && screen.player.getCurrentMediaItem() != null));
        assertEquals(base + "/stalker_portal/live/101.ts", played(screen.player));
    }

    @Test
    public void tabletPlaysFirstChannel() {
        // Without television mode the smart style opens the tablet player, which starts the first
        // channel, 101, with no click.
        XExoPlayerActivity screen = (XExoPlayerActivity) openLiveTv("tvsmartstyle", false);
        assertTrue(Launch.idleUntil(() -> screen.player != null && screen.player.getCurrentMediaItem() != null));
        assertEquals(base + "/stalker_portal/live/101.ts", played(screen.player));
    }

    @Test
    public void menuDialogTogglesFavourite() {
        ExoSmartTvPlayerActivity screen = openSmartCategory(2);
        assertTrue(Launch.idleUntil(() -> screen.channels.size() == 3));
        // Leaving touch mode lets setSelection mark the row that the menu key then acts on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Row 2 of News is channel 103.
        screen.channelList.setSelection(2);
        press(screen, KeyEvent.KEYCODE_MENU);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("Add To Favourites", ((Button) menu.findViewById(R.id.movies_button)).getText().toString());
        menu.findViewById(R.id.movies_button).performClick();
        assertEquals("Added To Favorites.", ShadowToast.getTextOfLatestToast());
        // The favourite is stored both in the screen's favourites store under the active appKey
        // and in AppState.favouriteChannelIds.
        assertTrue(screen.favourites.isFavChannel(103, AppConstants.appKey));
        assertTrue(AppState.favouriteChannelIds.contains(103));
        // Clicking the menu button also closes the dialog.
        assertFalse(menu.isShowing());
        // the same button removes it again
        press(screen, KeyEvent.KEYCODE_MENU);
        ShadowDialog.getLatestDialog().findViewById(R.id.movies_button).performClick();
        assertEquals("Removed From Favorites.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.favourites.isFavChannel(103, AppConstants.appKey));
    }

    @Test
    public void censoredCategoryAsksForPin() {
        // row 5: For adults
        ExoSmartTvPlayerActivity screen = openSmartCategory(5);
        // The PIN dialog appears as soon as the censored category opens, before any channel is
        // loaded.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.lock_et)).setText("0000");
        pin.findViewById(R.id.lock_ok_button).performClick();
        // A wrong PIN keeps the dialog up and loads nothing.
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.channels.size());
        ((EditText) pin.findViewById(R.id.lock_et)).setText("1234");
        pin.findViewById(R.id.lock_ok_button).performClick();
        assertFalse(pin.isShowing());
        assertTrue(Launch.idleUntil(() -> screen.channels.size() == 1));
        assertEquals("Night Lounge", screen.channels.get(0).name);
    }

    @Test
    public void fullscreenZapsToNextChannel() {
        ExoGridTvPlayerActivity screen = (ExoGridTvPlayerActivity) openLiveTv("tvgridstyle", true);
        assertTrue(Launch.idleUntil(() -> screen.channelAdapter != null && screen.currentGroup.channels.size() > 1));
        screen.channelGrid.performItemClick(null, 0, 0);
        // Clicking the video surface switches to full screen, where the D-pad zaps.
        screen.surfaceView.performClick();
        assertTrue(screen.fullScreen);
        // Up moves from channel 101 to the next one, 102.
        press(screen, KeyEvent.KEYCODE_DPAD_UP);
        // the next channel asks for a temporary link
        assertTrue(Launch.idleUntil(() -> screen.currentChannel != null && screen.currentChannel.id == 102));
        assertEquals(base + "/stalker_portal/live/102.ts", played(screen.player));
        // Zapping shows the channel info panel.
        assertEquals(View.VISIBLE, screen.channelInfoLayout.getVisibility());
    }

    @Test
    public void expiredAccountClosesScreen() {
        TvCatActivity categories = (TvCatActivity) openLiveTv("tvsmartstyle", true);
        assertTrue(Launch.idleUntil(() -> categories.categoryGrid.getAdapter() != null && categories.categoryGrid.getAdapter().getCount() > 2));
        // the portal account of this device expires while the categories are shown
        AuthRunnable.portalMac = "00:1A:79:00:00:02";
        // The static login state now names an expired device and holds no token, so the next load
        // cannot reuse the old session.
        AuthRunnable.authToken = null;
        GridView grid = categories.categoryGrid;
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        ExoSmartTvPlayerActivity screen = (ExoSmartTvPlayerActivity) Launch.follow(categories);
        // The dialog only appears once the failed load has come back.
        assertTrue(Launch.idleUntil(() -> screen.errorDialog != null && screen.errorDialog.isShowing()));
        assertEquals("Account Expired", ((TextView) screen.errorDialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the dialog finishes the screen.
        screen.errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void expiredSessionClosesClassicScreen() throws Exception {
        HomeActivity home = login();
        // the account expires and the portal drops the session: the screen's genre load is refused
        server.data.find("portal_accounts", "login", "demo").put("expire_billing_date", "2020-01-01 00:00:00");
        server.portal.sessions.clear();
        ExoClassicTvPlayerActivity screen = (ExoClassicTvPlayerActivity) openLiveTv(home, "tvclassicstyle", true);
        // The classic screen shows its own alert, app_alert_dialog, not errorDialog.
        assertTrue(Launch.idleUntil(() -> screen.app_alert_dialog != null && screen.app_alert_dialog.isShowing()));
        assertEquals("Account Expired", ((TextView) screen.app_alert_dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        screen.app_alert_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(screen.isFinishing());
    }
}
