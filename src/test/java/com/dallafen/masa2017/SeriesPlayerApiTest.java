/*
 * Robolectric tests walk a player-API account's series, against a StubServer started fresh for
 * each test. openBrowser clicks Home's Series tile and waits for the series of the first category.
 * openDetail opens the grid's first series and builds the detail screen from the recorded intent.
 * playFirstEpisode checks the launch the episode click makes before starting the player. The
 * player class follows the "appplayer" preference, and the end of an episode is simulated by
 * calling that player's own callback.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.PlayerCategoryDb;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * Series of a player-API account, from Home's Series tile through the detail screen to both VOD
 * players, against the stubs/ server (account demo/demo; Crime holds Blue Harbor, seasons 1-2).
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesPlayerApiTest {
    StubServer server;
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

    TvSeriesOneRunTimeActivity openBrowser() {
        HomeActivity home = Launch.home(base, false);
        home.seriesLayout.performClick();
        TvSeriesOneRunTimeActivity browser = (TvSeriesOneRunTimeActivity) Launch.follow(home);
        // Both the adapter and a non-empty series list must exist before the grid is used.
        assertTrue(Launch.idleUntil(() -> browser.seriesAdapter != null && !browser.seriesList.isEmpty()));
        return browser;
    }

    /** Opens the grid's first series (Blue Harbor) and waits for its seasons. */
    TvSeriesM3uRunTimeDetailActivity openDetail(TvSeriesOneRunTimeActivity browser) {
        browser.seriesGrid.performItemClick(null, 0, 0);
        // The browser's launch is only recorded, so the detail activity is built from that intent.
        TvSeriesM3uRunTimeDetailActivity detail = (TvSeriesM3uRunTimeDetailActivity) Launch.start(TvSeriesM3uRunTimeDetailActivity.class, shadowOf(browser).getNextStartedActivity());
        // Episodes fill in only after the seasons load, so the wait is on them.
        assertTrue(Launch.idleUntil(() -> !detail.episodes.isEmpty()));
        return detail;
    }

    /** Clicks the first episode and opens the player that it starts for request 99. */
    Activity playFirstEpisode(TvSeriesM3uRunTimeDetailActivity detail, Class<? extends Activity> player) {
        detail.episodesList.performItemClick(null, 0, 0);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        // The same launch is also recorded with its request code; reading it checks code 99 and
        // drains that second record.
        assertEquals(99, shadowOf(detail).getNextStartedActivityForResult().requestCode);
        // Episode URLs follow base/series/demo/demo/<id>.mp4; the next episode's URL is checked in
        // the player tests.
        assertEquals(base + "/series/demo/demo/20010101.mp4", intent.getStringExtra("url"));
        return Launch.start(player, intent);
    }

    void clickCategory(TvSeriesOneRunTimeActivity browser, int position) {
        ListView list = browser.categoryList;
        // The row view is built through the adapter, so a listener that reads the clicked view
        // sees a filled row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void homeOpensTheAccountsSeriesNewestFirst() {
        TvSeriesOneRunTimeActivity browser = openBrowser();
        // Four rows; the hidden-category test expects three once Crime is left out.
        assertEquals(4, browser.categoryList.getAdapter().getCount());
        // The header names the first real category, Crime, whose series fill the grid.
        assertEquals("Crime", browser.categoryView.getText().toString());
        assertEquals("Blue Harbor", browser.seriesList.get(0).name);
        // added the same day, at 20:00 and 09:30
        assertEquals("Cold Case Unit", browser.seriesList.get(1).name);
        // the info panel of the selected series
        assertTrue(Launch.idleUntil(() -> browser.descriptionView.getText().toString().equals("Detectives of a port town.")));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    public void televisionShowsTheInfoPanelBesideTheGrid() {
        // The UI mode is set to television before opening, so the browser starts on a TV device.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        TvSeriesOneRunTimeActivity browser = openBrowser();
        // D-pad right from the categories scrolls the strip and shows the info panel on the screen
        browser.categoryList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // the screen's frames run the smooth scroll
        View screen = browser.getWindow().getDecorView();
        // The canvas draws into a bitmap the size of the decor view, so every view takes part in
        // each frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        int[] at = new int[2];
        assertTrue(Launch.idleUntil(() -> {
            screen.draw(frame);
            browser.groupInfoLayout.getLocationOnScreen(at);
            // The panel passes once it has a width and lies wholly on screen: its left edge at 0
            // or more and its right edge within the screen width.
            return browser.groupInfoLayout.getWidth() > 0 && at[0] >= 0 && at[0] + browser.groupInfoLayout.getWidth() <= screen.getWidth();
        }));
    }

    @Test
    public void hiddenSeriesCategoryIsLeftOut() {
        // the hide list is keyed by the account's server address (Settings, Hide categories)
        new PlayerCategoryDb(RuntimeEnvironment.getApplication()).addCategory(base + "Crime", "seriesptable");
        TvSeriesOneRunTimeActivity browser = openBrowser();
        // With Crime hidden, three rows remain and Flatmates leads the first category shown.
        assertEquals(3, browser.categoryList.getAdapter().getCount());
        assertEquals("Flatmates", browser.seriesList.get(0).name);
    }

    @Test
    public void detailListsASeasonsEpisodesAndChangesSeason() {
        TvSeriesM3uRunTimeDetailActivity detail = openDetail(openBrowser());
        // Blue Harbor has two seasons, and the first season's three episodes are listed.
        assertEquals(2, detail.seasonsList.getAdapter().getCount());
        assertEquals(3, detail.episodesList.getAdapter().getCount());
        assertEquals("The Tide", detail.episodes.get(1).title);
        ListView seasons = detail.seasonsList;
        // Row 1 is the second season; selectedSeason holds the season number, 2, not the row.
        seasons.performItemClick(seasons.getAdapter().getView(1, null, seasons), 1, 1);
        assertEquals(2, detail.selectedSeason);
        assertEquals("Return", detail.episodes.get(0).title);
    }

    @Test
    public void exoPlayerPlaysTheEpisodeThenTheNextAndHistoryKeepsTheSeries() {
        TvSeriesOneRunTimeActivity browser = openBrowser();
        ExoRunTimeTvSeriesPlayerActivity player = (ExoRunTimeTvSeriesPlayerActivity) playFirstEpisode(openDetail(browser), ExoRunTimeTvSeriesPlayerActivity.class);
        assertEquals(base + "/series/demo/demo/20010101.mp4", player.player.getCurrentMediaItem().playbackProperties.uri.toString());
        // the player reports the end of the episode
        player.nextEpisodeListener.onPlaybackStateChanged(Player.STATE_ENDED);
        // The listener loads the next episode into the same player.
        assertEquals(base + "/series/demo/demo/20010102.mp4", player.player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The title joins the series name, the season number and the episode title with no
        // separator.
        assertEquals("Blue Harbor1The Tide", player.titleView.getText().toString());
        // Row 1 then lists only Blue Harbor, the series just played.
        clickCategory(browser, 1);
        assertEquals(1, browser.seriesList.size());
        assertEquals("Blue Harbor", browser.seriesList.get(0).name);
    }

    @Test
    public void ijkPlayerPlaysTheEpisodeThenTheNext() {
        // The preference must be committed before the episode click, which chooses the player
        // class from it.
        RuntimeEnvironment.getApplication().getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", "vodvlcplayer").commit();
        IjkRunTimeTvSeriesPlayerActivity player = (IjkRunTimeTvSeriesPlayerActivity) playFirstEpisode(openDetail(openBrowser()), IjkRunTimeTvSeriesPlayerActivity.class);
        assertEquals(base + "/series/demo/demo/20010101.mp4", player.videoView.uri.toString());
        // the player reports the end of the episode
        player.onCompletion(player.videoView.player);
        // onCompletion loads the next episode's URL into the same video view.
        assertEquals(base + "/series/demo/demo/20010102.mp4", player.videoView.uri.toString());
    }

    @Test
    public void favouriteAddedFromTheGridShowsUnderFavourite() {
        TvSeriesOneRunTimeActivity browser = openBrowser();
        // The long-click listener is called directly with a null view for position 1, Cold Case
        // Unit.
        browser.seriesGrid.getOnItemLongClickListener().onItemLongClick(browser.seriesGrid, null, 1, 1);
        // Confirming with dialog_okay adds the series to favourites.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okay).performClick();
        assertEquals("Added To Favorites.", ShadowToast.getTextOfLatestToast());
        // Row 0 is Favourite and should list only the series just added.
        clickCategory(browser, 0);
        assertEquals(1, browser.seriesList.size());
        assertEquals("Cold Case Unit", browser.seriesList.get(0).name);
    }
}
