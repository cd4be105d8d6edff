package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.GridView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.VolleyRequests;
import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.AuthRunnable;
import app.ui.PortalApi;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * Live TV on a portal with the exo player: Home's Live TV tile opens the screen of the live screen
 * style, which plays a channel of the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoLiveTvTest {
    StubServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.port;
        VolleyRequests.queue = null;
        AppConstants.m3uLabel = "";
        AuthRunnable.hostConfig = null;
        AuthRunnable.portalSettings = null;
        AuthRunnable.authToken = null;
        PortalApi.portalUrl = "";
        AppState.items.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in to the portal as a user would, chooses the exo player and a style, and opens Live TV. */
    Activity openLiveTv(String style, boolean tv) {
        SettingsActivity screen = (SettingsActivity) Launch.follow(Launch.start(SplashActivity.class, null));
        Launch.enterPortal(screen, base + "/stalker_portal/c/", "demo", "demo").findViewById(R.id.button_connect).performClick();
        HomeActivity home = (HomeActivity) Launch.follow(screen);
        home.getSharedPreferences("liveplayerPreferences", 0).edit().putString("liveappplayer", "liveexoplayer").commit();
        home.getSharedPreferences("livetvPreferences", 0).edit().putString("tvlivestyle", style).commit();
        if (tv) {
            shadowOf((UiModeManager) home.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        home.tvLayout.performClick();
        return Launch.follow(home);
    }

    static String played(SimpleExoPlayer player) {
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void smartStyleOpensCategoryThenPlaysChannel() {
        TvCatActivity categories = (TvCatActivity) openLiveTv("tvsmartstyle", true);
        assertTrue(Launch.idleUntil(() -> categories.categoryGrid.getAdapter() != null && categories.categoryGrid.getAdapter().getCount() > 2));
        GridView grid = categories.categoryGrid;
        // row 2 is the first genre after All and FAVORITE
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        ExoSmartTvPlayerActivity player = (ExoSmartTvPlayerActivity) Launch.follow(categories);
        assertEquals("News", player.categoryName);
        assertTrue(Launch.idleUntil(() -> player.channels.size() == 3));
        // a channel with a temporary link: the link is created first
        player.channelList.performItemClick(null, 1, 1);
        assertTrue(Launch.idleUntil(() -> player.player != null));
        assertEquals(base + "/stalker_portal/live/102.ts", played(player.player));
    }
}
