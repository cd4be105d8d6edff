/*
 * Robolectric tests drive a player-API account's movie screens against a StubServer that is
 * started fresh for each test. Each test begins with openMovies, which opens Home, clicks the
 * Movies tile, follows the launched browser and waits until its adapter and first item list exist.
 * pick clicks a category row, and started pops the next launch intent, which the test then passes
 * to Launch.start to build the next screen by hand. Results are checked by comparing joined names
 * from Vector.toString, so item order matters.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.PlayerCategoryDb;
import app.database.VodCategoryDatabase;
import app.ui.AppConstants;
import app.ui.model.ChannelInfo;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * Movies of a player-API account: Home's Movies tile opens the browser (MoviesOneRunTimeActivity),
 * a movie opens in the detail screen (MoviesOneSingleActivity) and plays with either VOD player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMoviesTest {
    StubServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; Launch.reset returns its base URL, which
        // later checks embed in stream URLs and database keys.
        server = StubServer.start(0);
        base = Launch.reset(server);
    }

    @After
    public void stopServer() {
        // Stopping after every test means the next test's start never meets a running server.
        server.stop();
    }

    MoviesOneRunTimeActivity openMovies() {
        Activity home = Launch.home(base, false);
        home.findViewById(R.id.movies_layout).performClick();
        MoviesOneRunTimeActivity movies = (MoviesOneRunTimeActivity) Launch.follow(home);
        // idleUntil runs the main looper until the condition holds; asserting its result makes a
        // load that never finishes fail here instead of in a later check.
        assertTrue(Launch.idleUntil(() -> movies.vodAdapter != null && movies.channelItems.size() > 0));
        return movies;
    }

    void pick(MoviesOneRunTimeActivity movies, int row) {
        ListView list = movies.categoryList;
        // The row view is built through the adapter, so a listener that reads the clicked view
        // sees a filled row; the id passed is simply the position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Keeps item order, so toString gives a string such as "[Quiet Harbour]" that can be compared
     * whole.
     */
    Vector<String> names(Vector<ChannelInfo> items) {
        Vector<String> names = new Vector<String>();
        for (ChannelInfo item : items) {
            names.add(item.name);
        }
        return names;
    }

    Intent started(Activity from) {
        // The launch can follow background work, so the looper is driven until an intent is
        // queued.
        Launch.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // each start is listed twice, the second time with its request code
        shadowOf(from).getNextStartedActivityForResult();
        return intent;
    }

    @Test
    public void movieOpensPlaysAndIsKeptInFavouritesAndHistory() {
        MoviesOneRunTimeActivity movies = openMovies();
        // Row 3 is the category that the header later names Drama; the test waits for one of its
        // titles because the old list is replaced only after loading.
        pick(movies, 3);
        assertTrue(Launch.idleUntil(() -> names(movies.channelItems).contains("Letters Home")));
        // newest first
        assertEquals("[Quiet Harbour, Letters Home, Harbour Saga, Long Summer]", names(movies.channelItems).toString());
        assertEquals("Drama", movies.channelsCategoryView.getText().toString());

        // Position 0 is the newest title, Quiet Harbour, which the detail screen must then show.
        movies.channelGrid.performItemClick(null, 0, 0);
        Intent open = started(movies);
        // Robolectric only records the launch, so the detail activity is built from the captured
        // intent.
        MoviesOneSingleActivity detail = (MoviesOneSingleActivity) Launch.start(MoviesOneSingleActivity.class, open);
        assertEquals("A family by the sea.", ((TextView) detail.findViewById(R.id.description)).getText().toString());
        assertEquals("Quiet Harbour", detail.titleView.getText().toString());

        // the Exo player by default, the ijk player for "vodvlcplayer"
        detail.playButton.performClick();
        Intent play = started(detail);
        assertEquals(ExoMoviesPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(base + "/movie/demo/demo/1101.mp4", play.getStringExtra("url"));
        ExoMoviesPlayerActivity exo = (ExoMoviesPlayerActivity) Launch.start(ExoMoviesPlayerActivity.class, play);
        assertEquals(base + "/movie/demo/demo/1101.mp4", exo.streamUrl);
        // The player is chosen from this preference at click time, so commit writes it before the
        // second click.
        RuntimeEnvironment.getApplication().getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", "vodvlcplayer").commit();
        detail.playButton.performClick();
        play = started(detail);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        PlayerActivity ijk = (PlayerActivity) Launch.start(PlayerActivity.class, play);
        assertEquals(base + "/movie/demo/demo/1101.mp4", ijk.streamUrl);

        // back from the player the detail screen shows the movie that played
        detail.plotView.setText("");
        // Sending the player's intent back as a cancelled result runs the detail screen's result
        // handling, which must refill the plot cleared just above.
        shadowOf(detail).receiveResult(play, Activity.RESULT_CANCELED, null);
        assertTrue(Launch.idleUntil(() -> "A family by the sea.".equals(detail.plotView.getText().toString())));

        // The label changing to the remove string shows the movie is now stored as a favourite.
        detail.favButton.performClick();
        assertEquals(detail.getString(R.string.remove_fav), detail.favButton.getText().toString());
        // Returning from the detail screen gives the browser its result callback before the
        // special rows are read.
        shadowOf(movies).receiveResult(open, Activity.RESULT_CANCELED, null);
        // Row 0 is Favourite and holds only the movie marked above.
        pick(movies, 0);
        assertEquals("[Quiet Harbour]", names(movies.channelItems).toString());
        // Row 1 is Recents; only Quiet Harbour was played, so it holds the same single title.
        pick(movies, 1);
        assertEquals("[Quiet Harbour]", names(movies.channelItems).toString());
    }

    @Test
    public void hiddenCategoriesSkippedAndSortedOrderKept() {
        // The key is set to the base URL, the same value passed with each ordering entry below.
        AppConstants.appKey = base;
        // A hide entry is the base URL followed by the category name, here hiding Action in the
        // movie table.
        new PlayerCategoryDb(RuntimeEnvironment.getApplication()).addCategory(base + "Action", "movieptable");
        VodCategoryDatabase order = new VodCategoryDatabase(RuntimeEnvironment.getApplication());
        // The saved order puts Adult before Drama; the expected rows keep that order after
        // Favourite and Recents and leave Action out.
        order.addCategory("Adult", base);
        order.addCategory("Drama", base);
        MoviesOneRunTimeActivity movies = openMovies();
        ListView list = movies.categoryList;
        Vector<String> rows = new Vector<String>();
        // Every adapter item is a String label, read in display order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        assertEquals("[Favourite, Recents, Adult, Drama]", rows.toString());
        // the first category's movies come first, here the locked one's
        assertEquals("[Velvet Night]", names(movies.channelItems).toString());
        // the info panel shows the grid's selected movie
        assertTrue(Launch.idleUntil(() -> "For grown-ups.".equals(movies.descriptionView.getText().toString())));
    }
}
