/*
 * Logs in to the StubServer portal through Launch.home, stores a VOD style and a player choice in
 * preferences, presses Series and follows to the browser activity that the style selects.
 * openSeasons waits for a row to load, clicks it and returns the season list of the dialog that
 * opens. playSecondRow opens season 1, checks the detail screen and clicks episode row 1,
 * returning the player Intent. Every step waits through Launch.idleUntil, because the lists fill
 * from network replies.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.channels.ui.ChannelListAdapter2;
import app.ui.AppState;
import app.ui.UnlockDialog;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * The portal series browsers, opened from Home's Series tile by the VOD style, down to the player
 * of an episode, against the local stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class TvSeriesTest {
    StubServer server;
    String portal;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        portal = Launch.reset(server) + "/stalker_portal";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in to the portal through the server screen, sets the VOD style and player, and presses Series. */
    Activity openSeries(String style, String player) {
        // Launch.home takes the server root, so the /stalker_portal suffix is removed again here.
        HomeActivity home = Launch.home(portal.replace("/stalker_portal", ""), true);
        // Both choices are committed before the tile is pressed, so the Series click reads them.
        home.getSharedPreferences("vodPreferences", 0).edit().putString("vodstyle", style).commit();
        home.getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", player).commit();
        home.seriesLayout.performClick();
        // The class of the activity returned depends on the stored style, which is why callers
        // cast it.
        return Launch.follow(home);
    }

    /** Clicks a grid or list row once its series has loaded, and returns the season dialog's list. */
    ListView openSeasons(AdapterView<?> list, int position) {
        // The item is checked as well as the count, so a row whose data has not arrived yet is
        // never clicked.
        assertTrue(Launch.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position
                && list.getAdapter().getItem(position) != null));
        list.performItemClick(null, position, position);
        // The season dialog opens only after the series details load, so the test waits until it
        // is showing.
        assertTrue(Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.series_ep_listview);
    }

    /** Opens the first season's detail, checks its episodes and plays the second row (last episode first). */
    Intent playSecondRow(Activity browser, ListView seasons, String series, int episodes) {
        // getView with a null convertView builds a fresh row, from which the first season's label
        // is read.
        assertEquals("Season 1", ((TextView) seasons.getAdapter().getView(0, null, seasons).findViewById(R.id.tvtext_item)).getText().toString());
        seasons.performItemClick(null, 0, 0);
        TvSeriesDetailActivity detail = (TvSeriesDetailActivity) Launch.follow(browser);
        assertEquals(series, detail.movieName.getText().toString());
        assertEquals(episodes, detail.episodesGrid.getAdapter().getCount());
        // Episodes are listed last first, so row 1 is the second highest. With three episodes (3,
        // 2, 1) that is episode 2, which gives .../1/2.mp4. With two episodes (2, 1) it is episode
        // 1, which gives .../1/1.mkv.
        detail.episodesGrid.performItemClick(null, 1, 1);
        assertTrue(Launch.idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null));
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void classicStyleListPlaysAnEpisodeWithExo() {
        TvSeriesActivity browser = (TvSeriesActivity) openSeries("vodclassicstyle", "vodexoplayer");
        assertTrue(Launch.idleUntil(() -> browser.categoryList.getAdapter() != null && browser.categoryList.getAdapter().getCount() == 2));
        // typing searches the shown category
        assertTrue(Launch.idleUntil(() -> browser.adapter != null));
        browser.searchView.setQuery("harbor", false);
        // Waits until the search has narrowed the shown category to the one matching series.
        assertTrue(Launch.idleUntil(() -> browser.adapter.category.checked && browser.vodList.getAdapter().getCount() == 1));
        Intent player = playSecondRow(browser, openSeasons(browser.vodList, 0), "Blue Harbor", 3);
        assertEquals(ExoMoviesPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(portal + "/vod/2001/1/2.mp4", player.getStringExtra("url"));
        // the player's next episode (epPos counts down) is the third
        assertEquals(1, player.getIntExtra("epPos", -1));
        // The series extra starts with "3", the highest episode, which matches the reversed order.
        assertEquals("3", player.getStringArrayListExtra("series").get(0));
    }

    @Test
    public void gridStylePlaysAnEpisodeWithTheOtherPlayer() {
        TvSeriesGridActivity browser = (TvSeriesGridActivity) openSeries("vodgridstyle", "vodvlcplayer");
        assertTrue(Launch.idleUntil(() -> browser.gridAdapter != null));
        // Menu opens the search dialog
        browser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_et)).setText("cold case");
        search.findViewById(R.id.search_ok_button).performClick();
        assertTrue(Launch.idleUntil(() -> browser.gridAdapter.category.checked && browser.gridAdapter.getCount() == 1));
        ListView seasons = openSeasons(browser.movieGrid, 0);
        // The searched series has one season, while the other series has two.
        assertEquals(1, seasons.getAdapter().getCount());
        Intent player = playSecondRow(browser, seasons, "Cold Case Unit", 2);
        assertEquals(VlcMoviesPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(portal + "/vod/2002/1/1.mkv", player.getStringExtra("url"));
    }

    @Test
    public void newGridFavouriteIsListedAndOpensInItsCategory() {
        TvSeriesNewGridActivity browser = (TvSeriesNewGridActivity) openSeries("vodnewgridstyle", "vodexoplayer");
        GridView grid = browser.channelGrid;
        ListView seasons = openSeasons(grid, 0);
        assertEquals(2, seasons.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        // long press: the dialog adds the series to the favourites
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add", ((TextView) dialog.findViewById(R.id.dialog_okay)).getText().toString());
        dialog.findViewById(R.id.dialog_okay).performClick();
        assertEquals("Added To Favorites.", ShadowToast.getTextOfLatestToast());
        // Once added, the series' row shows fav_icon.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.fav_icon).getVisibility());
        // the Favourite row (index 1) shows it
        ListView categories = browser.categoryList;
        for (int i = 0; i < 2; i++) {
            categories.getOnItemSelectedListener().onItemSelected(categories, categories.getAdapter().getView(1, null, categories), 1, 1);
        }
        // The favourites list uses ChannelListAdapter2, so waiting for that adapter type shows the
        // list has switched.
        assertTrue(Launch.idleUntil(() -> grid.getAdapter() instanceof ChannelListAdapter2));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Blue Harbor", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.label)).getText().toString());
        // opened from the favourites, the series has its own category and its seasons
        assertEquals(2, openSeasons(grid, 0).getAdapter().getCount());
        assertEquals("Crime", AppState.selectedSeries.title);
    }

    @Test
    public void censoredSeriesPlaysAfterTheParentalPin() {
        TvSeriesActivity browser = (TvSeriesActivity) openSeries("vodclassicstyle", "vodexoplayer");
        assertTrue(Launch.idleUntil(() -> browser.adapter != null));
        // Category 1 holds the series behind the parental PIN.
        browser.categoryList.performItemClick(null, 1, 1);
        assertTrue(Launch.idleUntil(() -> browser.vodList.getAdapter().getCount() == 2 && browser.adapter.getItem(1) != null));
        browser.vodList.performItemClick(null, 1, 1);
        // Clicking a series in this category shows UnlockDialog instead of starting playback.
        UnlockDialog pin = (UnlockDialog) ShadowDialog.getLatestDialog();
        // "0000" is refused here and nothing starts; the "1234" entered below is accepted.
        pin.pinText.setText("0000");
        pin.okButton.performClick();
        Launch.idle();
        assertNull(shadowOf(browser).peekNextStartedActivity());
        browser.vodList.performItemClick(null, 1, 1);
        pin = (UnlockDialog) ShadowDialog.getLatestDialog();
        pin.pinText.setText("1234");
        pin.okButton.performClick();
        assertTrue(Launch.idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null));
        Intent player = shadowOf(browser).getNextStartedActivity();
        // This series opens PlayerActivity rather than ExoMoviesPlayerActivity, even though
        // vodexoplayer is stored.
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(portal + "/vod/2102.mp4", player.getStringExtra("url"));
    }
}
