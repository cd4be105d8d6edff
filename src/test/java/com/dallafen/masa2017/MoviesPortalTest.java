package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.AppConstants;
import app.ui.AppState;
import app.ui.Category2;
import app.ui.Movie;
import app.ui.MovieDramaDetailFragment;
import app.ui.MoviesDetailFragment;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * Movies on a portal against the local stand-in server: Home's Movies tile opens the browser of
 * the VOD style; each browser pages, searches, asks the PIN of a censored category and opens a
 * movie, and each detail screen plays it with both VOD player choices.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesPortalTest {
    StubServer server;
    String base;
    String vod;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        base = Launch.reset(server);
        vod = base + "/stalker_portal/vod/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in to the stand-in portal through the server screen and opens Home's Movies tile. */
    Activity movies(String style) {
        RuntimeEnvironment.getApplication().getSharedPreferences("vodPreferences", 0).edit().putString("vodstyle", style).commit();
        HomeActivity home = Launch.home(base, true);
        home.moviesLayout.performClick();
        return Launch.follow(home);
    }

    /** Idles until done, at most about a minute of real time (a loaded machine loads slowly). */
    static boolean waitFor(BooleanSupplier done) {
        return Launch.idleUntil(done) || Launch.idleUntil(done) || Launch.idleUntil(done);
    }

    /** Waits for the screen to start another one and builds it, without running it to its end. */
    Activity opened(Activity from) {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Launch.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void vodPlayer(String choice) {
        RuntimeEnvironment.getApplication().getSharedPreferences("playerPreferences", 0).edit().putString("appplayer", choice).commit();
    }

    /** The link the player was given: the Exo player's media item, or the ijk view's URI. */
    static String playing(Activity player) {
        if (player instanceof ExoMoviesPlayerActivity) {
            return ((ExoMoviesPlayerActivity) player).player.getCurrentMediaItem().playbackProperties.uri.toString();
        }
        return ((PlayerActivity) player).videoView.uri.toString();
    }

    /** Types into the latest dialog's field and clicks its button. */
    static void answer(int field, String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        Launch.idle();
    }

    static boolean toastShown(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Vector<String> names(java.util.List<Movie> movies) {
        Vector<String> names = new Vector<>();
        for (Movie movie : movies) {
            names.add(movie.name);
        }
        return names;
    }

    @Test
    public void listBrowserPagesSearchesAndPlaysWithEitherPlayer() {
        MoviesActivity browser = (MoviesActivity) movies("vodclassicstyle");
        assertTrue(waitFor(() -> browser.channelAdapter != null && browser.channelAdapter.getCount() == 5));
        // scrolling to the last row loads the second page
        Category2 action = browser.channelAdapter.category;
        browser.channelList.setSelection(4);
        assertTrue(waitFor(() -> action.items.size() == 5));
        assertEquals("[Blackout, Border Run, Alpha Strike, Crossfire Bay, Avalanche]", names(action.items).toString());
        // the focused row is previewed
        browser.channelList.setSelection(1);
        Launch.idle();
        assertEquals("Border Run", browser.titleView.getText().toString());
        // type-ahead: the first letter lists the names that start with it, more text searches names
        browser.searchView.setQuery("b", false);
        assertTrue(waitFor(() -> browser.channelAdapter.category.checked && browser.searchResults.items.size() == 2));
        assertEquals("[Blackout, Border Run]", names(browser.searchResults.items).toString());
        browser.searchView.setQuery("bla", false);
        assertTrue(waitFor(() -> browser.searchResults.items.size() == 1));
        assertEquals("Blackout", browser.searchResults.items.get(0).name);
        // open it: the single-movie screen plays the portal's link with the Exo player, then the ijk one
        browser.channelList.performItemClick(null, 0, 0);
        MoviesSingleActivity single = (MoviesSingleActivity) opened(browser);
        assertEquals("Blackout", ((TextView) single.findViewById(R.id.movie_name_is)).getText().toString());
        single.findViewById(R.id.play_movie_button).performClick();
        assertEquals(vod + "1004.mp4", playing(opened(single)));
        vodPlayer("vodvlcplayer");
        single.findViewById(R.id.play_movie_button).performClick();
        Activity ijk = opened(single);
        assertEquals(VlcNewMoviesPlayerActivity.class, ijk.getClass());
        assertEquals(vod + "1004.mp4", playing(ijk));
    }

    @Test
    public void listBrowserCensoredCategoryAndLockedMovieAskThePin() {
        MoviesActivity browser = (MoviesActivity) movies("vodclassicstyle");
        assertTrue(waitFor(() -> browser.channelAdapter != null && browser.channelAdapter.getCount() > 0));
        browser.categoryList.performItemClick(null, 2, 2);
        answer(R.id.lock_et, "9999", R.id.lock_ok_button);
        assertTrue(toastShown("Incorrect Pin"));
        answer(R.id.lock_et, "1234", R.id.lock_ok_button);
        assertTrue(waitFor(() -> browser.channelAdapter.category.items.size() == 1));
        // the movie is locked too: its PIN opens the player at once
        browser.channelList.performItemClick(null, 0, 0);
        answer(R.id.pin_text, "1234", R.id.button_ok);
        assertEquals(vod + "1201.mp4", playing(opened(browser)));
    }

    @Test
    public void gridBrowserPagesShowsInfoSearchesAndAsksThePin() {
        MoviesGridActivity browser = (MoviesGridActivity) movies("vodgridstyle");
        assertTrue(waitFor(() -> browser.gridAdapter != null && browser.gridAdapter.getCount() == 5 && browser.hasInitialSelection));
        Category2 action = browser.gridAdapter.category;
        browser.movieGrid.setSelection(4);
        assertTrue(waitFor(() -> action.items.size() == 5));
        // the info panel shows the focused movie
        browser.movieGrid.setSelection(1);
        Launch.idle();
        assertEquals("Border Run", browser.movieNameText.getText().toString());
        assertEquals("2 / 5", browser.channelsCountText.getText().toString());
        // the focused category opens after a pause; Menu searches it by first letter or by text
        browser.categoryList.setSelection(1);
        assertTrue(waitFor(() -> "Drama".equals(browser.gridAdapter.category.title) && browser.gridAdapter.category.items.size() == 4));
        browser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        answer(R.id.search_et, "l", R.id.search_ok_button);
        assertTrue(waitFor(() -> browser.gridAdapter.category.checked && browser.movieListCache.items.size() == 2));
        assertEquals("[Letters Home, Long Summer]", names(browser.movieListCache.items).toString());
        browser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        answer(R.id.search_et, "harbour", R.id.search_ok_button);
        assertTrue(waitFor(() -> names(browser.movieListCache.items).toString().equals("[Quiet Harbour, Harbour Saga]")));
        // the censored category asks the account's PIN
        browser.categoryList.setSelection(2);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lock_et) != null));
        answer(R.id.lock_et, "0000", R.id.lock_ok_button);
        assertTrue(toastShown("Incorrect Pin"));
        answer(R.id.lock_et, "1234", R.id.lock_ok_button);
        assertTrue(waitFor(() -> "Adult".equals(browser.gridAdapter.category.title) && browser.gridAdapter.category.items.size() == 1));
    }

    @Test
    public void gridBrowserOpensAMultiPartTitleWithTrailerAndPlaysAPart() {
        MoviesGridActivity browser = (MoviesGridActivity) movies("vodgridstyle");
        assertTrue(waitFor(() -> browser.gridAdapter != null && browser.gridAdapter.getCount() == 5 && browser.hasInitialSelection));
        browser.categoryList.setSelection(1);
        assertTrue(waitFor(() -> "Drama".equals(browser.gridAdapter.category.title) && browser.gridAdapter.category.items.size() == 4));
        click(browser.movieGrid, 2);
        MoviesVivaDramaDetailActivity detail = (MoviesVivaDramaDetailActivity) opened(browser);
        assertEquals("Harbour Saga", detail.movieNameView.getText().toString());
        // trailer key and backdrop from the movie-database stand-in
        assertTrue(waitFor(() -> "trailerHS13".equals(detail.trailerId)));
        ImageView backdrop = detail.findViewById(R.id.mainImg);
        assertTrue(waitFor(() -> backdrop.getDrawable() != null));
        // seasons, then a season's episodes, then the episode's file, which plays
        assertTrue(waitFor(() -> detail.episodeNames.toString().equals("[Season 1, Season 2]")));
        click(detail.episodesGridView, 0);
        assertTrue(waitFor(() -> detail.episodeNames.toString().equals("[Arrival, Storm]")));
        click(detail.episodesGridView, 1);
        assertTrue(waitFor(() -> detail.episodeNames.toString().equals("[Storm]")));
        click(detail.episodesGridView, 0);
        assertEquals(vod + "1103/1/2.mp4", playing(opened(detail)));
        vodPlayer("vodvlcplayer");
        click(detail.episodesGridView, 0);
        Activity ijk = opened(detail);
        assertEquals(VlcNewMoviesPlayerActivity.class, ijk.getClass());
        assertEquals(vod + "1103/1/2.mp4", playing(ijk));
    }

    @Test
    public void newGridKeepsFavouritesAndHistoryRows() {
        MoviesNewGridActivity browser = (MoviesNewGridActivity) movies("vodnewgridstyle");
        assertTrue(waitFor(() -> browser.movieAdapter != null && browser.movieAdapter.getCount() == 5 && browser.selectionReady));
        assertEquals("[Action, Favourite, History, Drama, Adult]", AppState.getMovieNames().toString());
        Category2 action = browser.movieAdapter.category;
        browser.channelGrid.setSelection(4);
        assertTrue(waitFor(() -> action.items.size() == 5));
        // long press adds a favourite, the favourite key adds another
        longPress(browser.channelGrid, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okay).performClick();
        assertTrue(toastShown("Added To Favorites."));
        browser.channelGrid.setSelection(1);
        browser.onKeyDown(AppConstants.keyFavourite, new KeyEvent(KeyEvent.ACTION_DOWN, AppConstants.keyFavourite));
        assertEquals(2, AppState.movieIds.size());
        // a movie played from its detail screen goes to the history
        click(browser.channelGrid, 2);
        MoviesSingleActivity single = (MoviesSingleActivity) opened(browser);
        single.findViewById(R.id.play_movie_button).performClick();
        assertEquals(vod + "1001.mp4", playing(opened(single)));
        MoviesDetailFragment detail = (MoviesDetailFragment) single.getSupportFragmentManager().findFragmentById(R.id.channel_detail_container);
        View play = single.findViewById(R.id.play_movie_button);
        tapAfterLeaving(single, detail, play::performClick, () -> detail.task.link);
        // row 1 lists the favourites, where a long press removes one
        browser.categoryList.setSelection(1);
        assertTrue(waitFor(() -> browser.channelGrid.getAdapter() == browser.favouriteAdapter));
        assertEquals("[Blackout, Border Run]", names(browser.currentList).toString());
        longPress(browser.channelGrid, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okay).performClick();
        assertEquals("[Border Run]", names(browser.currentList).toString());
        // row 2 lists the history
        browser.categoryList.setSelection(2);
        assertTrue(waitFor(() -> browser.channelGrid.getAdapter() == browser.historyAdapter));
        assertEquals("[Alpha Strike]", names(browser.currentList).toString());
    }

    @Test
    public void newGridOpensATitleWithPartsAndAsksTheLocalPin() {
        MoviesNewGridActivity browser = (MoviesNewGridActivity) movies("vodnewgridstyle");
        assertTrue(waitFor(() -> browser.movieAdapter != null && browser.movieAdapter.getCount() == 5 && browser.selectionReady));
        browser.categoryList.setSelection(3);
        assertTrue(waitFor(() -> "Drama".equals(browser.movieAdapter.category.title) && browser.movieAdapter.category.items.size() == 4));
        // a title with a list of parts: part 1 plays with the Exo player, then with the ijk one
        click(browser.channelGrid, 3);
        MoviesDramaDetailActivity detail = (MoviesDramaDetailActivity) opened(browser);
        MovieDramaDetailFragment parts = (MovieDramaDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.channel_detail_container);
        assertEquals("[3, 2, 1]", parts.episodeList.toString());
        click(parts.episodesGrid, 2);
        assertEquals(vod + "1104/1.mp4", playing(opened(detail)));
        vodPlayer("vodvlcplayer");
        click(parts.episodesGrid, 2);
        Activity ijk = opened(detail);
        assertEquals(VlcMoviesPlayerActivity.class, ijk.getClass());
        assertEquals(vod + "1104/1.mp4", playing(ijk));
        tapAfterLeaving(detail, parts, () -> click(parts.episodesGrid, 2), () -> parts.playerLoader.result);
        // the censored category asks the app's own PIN
        browser.categoryList.setSelection(4);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lock_et) != null));
        answer(R.id.lock_et, "1234", R.id.lock_ok_button);
        assertTrue(toastShown("Incorrect Pin"));
        answer(R.id.lock_et, AppConstants.parentalPin, R.id.lock_ok_button);
        assertTrue(waitFor(() -> "Adult".equals(browser.movieAdapter.category.title) && browser.movieAdapter.category.items.size() == 1));
    }

    /**
     * Takes the detail fragment off its screen, as leaving it does, then taps play: the link fetch
     * that ends afterwards opens no player and throws nothing on its thread.
     */
    static void tapAfterLeaving(FragmentActivity screen, Fragment detail, Runnable tap, Supplier<String> link) {
        Vector<Throwable> crashes = new Vector<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        screen.getSupportFragmentManager().beginTransaction().remove(detail).commitNow();
        tap.run();
        assertTrue(waitFor(() -> link.get() != null && !link.get().isEmpty()));
        for (int i = 0; i < 10; i++) {
            Launch.idle();
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals("[]", crashes.toString());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /** Long-presses a row as the list reports it to its listener. */
    static void longPress(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        Launch.idle();
    }

    /** Clicks a row of a list or grid with its view, as a tap or the centre key does. */
    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Launch.idle();
    }
}
