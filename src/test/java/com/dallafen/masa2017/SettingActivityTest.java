/*
 * Drives SettingActivity under Robolectric against a fresh StubServer for each test: setup starts
 * the server, resets the Launch helpers against it, grants storage write permission and builds the
 * activity from an empty Intent. Tests open menu entries through open, which clicks an entry,
 * idles the main looper and reads the fragment in settings_frame_container. Choices made on a page
 * are checked by reading SharedPreferences back. PIN-gated pages go through unlock, and the
 * category tests then build the started activity themselves and poll it with waitFor until its
 * background loads finish. The static fields in AppConstants, PortalApi and AuthRunnable are set
 * before the server-backed tests, because the screens read them.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.categorysort.CategorySortFragment;
import app.database.CategoryOrderDb;
import app.ui.AllSettingsFragment;
import app.ui.AppConstants;
import app.ui.AppInfoFragment;
import app.ui.AppState;
import app.ui.AuthRunnable;
import app.ui.ChangeMainScreenFragment;
import app.ui.ClearCacheFragment;
import app.ui.HideCatFragment;
import app.ui.HwInfoFragment;
import app.ui.LivePlayerOptionsFragment;
import app.ui.LiveScreenOptionsFragment;
import app.ui.LogoutFragment;
import app.ui.NetworkFragment;
import app.ui.ParentalControlFragment;
import app.ui.PortalApi;
import app.ui.StalkerProtocol;
import app.ui.StbModelFragment;
import app.ui.UpdateFragment;
import app.ui.VodPlayerChooserFragment;
import app.ui.VodStyleOptionsFragment;
import app.ui.WallpaperFragment;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * The settings menu as Home's Settings tile opens it (a plain Intent), its option pages, the
 * parental PIN, and hiding and sorting categories against the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Used both as AuthRunnable.portalMac and in the handshake and genre-list calls, so the token
     * and the later genre request belong to the same MAC.
     */
    static final String MAC = "00%3A1A%3A79%3A00%3A00%3A01";
    StubServer server;
    SettingActivity settings;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, and tests read the chosen one back from
        // server.port to build URLs.
        server = StubServer.start(0);
        // Runs before buildActivity, so SettingActivity's setup already sees the state that
        // Launch.reset leaves for this server.
        Launch.reset(server);
        // Robolectric denies runtime permissions unless they are granted through the shadow
        // application, so this must happen before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // setup() moves the activity through create, start, resume and visible, so the menu
        // entries can be found and clicked at once.
        settings = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
    }

    @After
    public void stop() {
        // Runs after every test, including the sorting test, which has already stopped the server
        // itself.
        server.stop();
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now. Delayed posts stay queued
        // unless the clock is advanced, as idleFor does in the sorting test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background work (AsyncTask, Volley) has made cond true. */
    static void waitFor(BooleanSupplier cond) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds. Each round sleeps first so background
        // threads can make progress, then idles so the results they posted to the main looper get
        // to run.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue(cond.getAsBoolean());
    }

    /** Clicks a menu entry and returns the page shown in the frame. */
    Fragment open(int entryId) {
        settings.findViewById(entryId).performClick();
        idle();
        // Returns null if the click put no fragment in the frame, and callers then fail on
        // getView.
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_frame_container);
    }

    void click(Fragment page, int viewId) {
        page.getView().findViewById(viewId).performClick();
        idle();
    }

    String stored(String file, String key) {
        // Returns null when the key was never written. The PIN test relies on this to show that a
        // wrong PIN stored nothing.
        return settings.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /** Opens a PIN-gated page, types the PIN, sends it and returns the screen it starts. */
    Intent unlock(int entryId, String pin) {
        Fragment page = open(entryId);
        ((EditText) page.getView().findViewById(R.id.parent_pass_et)).setText(pin);
        click(page, R.id.req_send_button);
        // getNextStartedActivity removes the intent it returns, and it returns null when no
        // activity was started, for example after a refused PIN.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void everyEntryReplacesThePageInTheFrame() {
        // entries and pages are parallel arrays, so entries[i] must open pages[i]. Adding a menu
        // entry means adding to both arrays at the same index.
        int[] entries = {R.id.wifi_tv, R.id.update_tv, R.id.appinfo_tv, R.id.clearcache_tv, R.id.stbplayer_tv,
                R.id.allsettings_tv, R.id.manage_cat_tv, R.id.parental_control_tv, R.id.stb_background,
                R.id.stbplayer_live, R.id.user_account_tv, R.id.sort_cat_tv, R.id.live_options_tv,
                R.id.main_screen_options_tv, R.id.stbhw_tv, R.id.stbmodel_tv, R.id.vod_options_tv};
        Class<?>[] pages = {NetworkFragment.class, UpdateFragment.class, AppInfoFragment.class, ClearCacheFragment.class,
                VodPlayerChooserFragment.class, AllSettingsFragment.class, HideCatFragment.class,
                ParentalControlFragment.class, WallpaperFragment.class, LivePlayerOptionsFragment.class,
                LogoutFragment.class, CategorySortFragment.class, LiveScreenOptionsFragment.class,
                ChangeMainScreenFragment.class, HwInfoFragment.class, StbModelFragment.class, VodStyleOptionsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(pages[i], open(entries[i]).getClass());
            // Exactly one fragment after each click shows that the new page replaces the previous
            // one rather than being stacked on it.
            assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void allSettingsOpensTheSystemSettings() {
        click(open(R.id.allsettings_tv), R.id.open_all_settings_btn);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void livePlayerPageWritesWhatTheLiveScreensRead() {
        Fragment page = open(R.id.stbplayer_live);
        // With a fresh preferences file, the Android player box is the one checked by default.
        assertTrue(((CheckBox) page.getView().findViewById(R.id.android_player_checkbox)).isChecked());
        click(page, R.id.exo_player_checkbox);
        assertEquals("liveexoplayer", stored("liveplayerPreferences", "liveappplayer"));
        // The boxes behave as a single choice: checking the Exo box clears the Android one.
        assertFalse(((CheckBox) page.getView().findViewById(R.id.android_player_checkbox)).isChecked());
    }

    @Test
    public void liveStylePageWritesWhatHomeReads() {
        click(open(R.id.live_options_tv), R.id.grid_checkbox);
        assertEquals("tvgridstyle", stored("livetvPreferences", "tvlivestyle"));
    }

    @Test
    public void vodPlayerPageWritesWhatTheMovieScreensRead() {
        click(open(R.id.stbplayer_tv), R.id.vlc_player_checkbox);
        assertEquals("vodvlcplayer", stored("playerPreferences", "appplayer"));
    }

    @Test
    public void vodStylePageWritesWhatHomeReads() {
        click(open(R.id.vod_options_tv), R.id.newgrid_checkbox);
        assertEquals("vodnewgridstyle", stored("vodPreferences", "vodstyle"));
    }

    @Test
    public void mainScreenPageWritesWhatHomeReads() {
        Fragment page = open(R.id.main_screen_options_tv);
        click(page, R.id.p2_checkbox);
        assertEquals("stbmainscreengrid", stored("MainScreenPreferences", "stbmainscreen"));
        // a second tap on the chosen box keeps it checked, as the stored choice stays
        click(page, R.id.p2_checkbox);
        assertTrue(((CheckBox) page.getView().findViewById(R.id.p2_checkbox)).isChecked());
    }

    @Test
    public void wallpaperPageStoresTheDrawableItShows() {
        click(open(R.id.stb_background), R.id.bg_main5);
        String name = stored("backgroundPref", "backgroundis");
        // The preference holds a drawable name, not an id. getIdentifier turns the name back into
        // an id so it can be compared with R.drawable.back115.
        assertEquals(R.drawable.back115, settings.getResources().getIdentifier(name, "drawable", settings.getPackageName()));
    }

    @Test
    public void pinChangeNeedsTheCurrentPin() {
        Fragment page = open(R.id.parental_control_tv);
        EditText current = page.getView().findViewById(R.id.parent_pass_et);
        ((EditText) page.getView().findViewById(R.id.new_pass_et)).setText("4321");
        // The wrong current PIN: the page shows a toast, stores nothing and leaves the in-memory
        // PIN at "0000".
        current.setText("1111");
        click(page, R.id.req_send_button);
        assertEquals("Please enter correct parent password", ShadowToast.getTextOfLatestToast());
        assertNull(stored("Preferences", "portalpass"));
        assertEquals("0000", AppConstants.parentalPin);

        // With the correct current PIN, the new PIN is written both to the Preferences file and to
        // the static AppConstants.parentalPin.
        current.setText("0000");
        click(page, R.id.req_send_button);
        assertEquals("4321", stored("Preferences", "portalpass"));
        assertEquals("4321", AppConstants.parentalPin);
        // The old PIN no longer opens a gated page, so unlock sees no started activity and returns
        // null.
        assertNull(unlock(R.id.manage_cat_tv, "0000"));
    }

    @Test
    public void hidingAPortalCategoryTakesItOffTheLiveList() throws Exception {
        String host = "127.0.0.1:" + server.port;
        PortalApi.portalUrl = "http://" + host + "/stalker_portal/c/";
        AppConstants.serverType = "stalker";
        AppConstants.appKey = PortalApi.portalUrl;
        AuthRunnable.portalMac = MAC;
        // The handshake is done directly against the server, so HideCatActivity's requests carry a
        // token without going through the login screens.
        AuthRunnable.authToken = StalkerProtocol.handshake(MAC, host);

        Intent hide = unlock(R.id.manage_cat_tv, "0000");
        assertEquals(HideCatActivity.class.getName(), hide.getComponent().getClassName());
        HideCatActivity screen = Robolectric.buildActivity(HideCatActivity.class, hide).setup().get();
        // stalkerLiveAdapter is set only when the category load finishes. Waiting for it keeps the
        // test from reading an empty list.
        waitFor(() -> screen.stalkerLiveAdapter != null);
        ListView list = screen.liveListView;
        // Sport is looked up by name, so the test does not depend on the server's order. indexOf
        // returns -1 if the name is missing, and then getView fails.
        int sport = screen.liveCategories.indexOf("Sport");
        // performItemClick needs a row view, and the list is never laid out, so the adapter builds
        // one here.
        View row = list.getAdapter().getView(sport, null, list);
        list.performItemClick(row, sport, sport);
        // After the click, the activity's tvCatCheckBox is unchecked, which marks Sport as hidden.
        assertFalse(screen.tvCatCheckBox.isChecked());

        // The static lists are cleared, so the genre list fetched again is their only content.
        // addCategories then receives the screen as its Context.
        AppState.clearLists();
        AppState.addCategories(StalkerProtocol.getChannelGenreList(MAC, host, AuthRunnable.authToken), screen);
        Vector<String> shown = AppState.getCategoryNames();
        // Sport is gone while News stays, so only the category that was hidden is filtered out.
        assertFalse(shown.contains("Sport"));
        assertTrue(shown.contains("News"));
    }

    @Test
    public void sortingMovesALiveCategoryAndTheOrderStays() throws Exception {
        // The M3U path reads its server base from expiryDateKey. appKey gets the same value
        // because CategoryOrderDb stores the saved order under appKey.
        AppConstants.serverType = "M3U";
        AppConstants.expiryDateKey = "http://127.0.0.1:" + server.port;
        AppConstants.appKey = AppConstants.expiryDateKey;
        AppConstants.currentUsername = "demo";
        AppConstants.currentPassword = "demo";

        Intent sort = unlock(R.id.sort_cat_tv, "0000");
        CategorySortActivity screen = Robolectric.buildActivity(CategorySortActivity.class, sort).setup().get();
        waitFor(() -> screen.liveAdapter != null);
        RecyclerView list = screen.tvListView;
        // Without an explicit measure and layout, a RecyclerView in a test creates no view
        // holders. 800 by 800 pixels leaves room for row 0, so findViewHolderForAdapterPosition(0)
        // is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        // The server lists News first.
        assertEquals("News", screen.liveCategories.get(0).name);
        app.channels.ui.CategoryAdapter3.CategoryViewHolderRef news = (app.channels.ui.CategoryAdapter3.CategoryViewHolderRef) list.findViewHolderForAdapterPosition(0);
        news.itemView.performClick();
        // The click picks the row up for moving. Advancing the clock one second runs any delayed
        // posts the click queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // DPAD_DOWN on the picked row swaps it with the next one: News goes from 0 to 1 and Sport
        // from 1 to 0.
        news.mainLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("Sport", screen.liveCategories.get(0).name);
        assertEquals("News", screen.liveCategories.get(1).name);

        // Back saves the order and finishes the screen. The save completes in the background,
        // hence the wait for isFinishing.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(screen::isFinishing);
        // All four categories are stored in their new order under appKey.
        assertEquals("[Sport, News, Movies, For adults]", new CategoryOrderDb(settings).getCategories(AppConstants.appKey).toString());

        // The same Intent builds a new screen, which loads the list again and applies the stored
        // order.
        CategorySortActivity again = Robolectric.buildActivity(CategorySortActivity.class, sort).setup().get();
        waitFor(() -> again.liveAdapter != null);
        assertEquals("Sport", again.liveCategories.get(0).name);
        assertEquals("News", again.liveCategories.get(1).name);

        // with the server gone no list loads, and Back keeps the stored order
        server.stop();
        CategorySortActivity offline = Robolectric.buildActivity(CategorySortActivity.class, sort).setup().get();
        // Back is sent without waiting for liveAdapter, because with the server stopped the list
        // never loads.
        offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(offline::isFinishing);
        assertEquals("[Sport, News, Movies, For adults]", new CategoryOrderDb(settings).getCategories(AppConstants.appKey).toString());
    }
}
