package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.CategoryOrderDb;
import app.database.PlayerCategoryDb;
import stubs.launcher.Launch;
import stubs.server.StubServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Home's Live TV tile for a player-API account (the stubs/ server's demo account): the screen
 * that the live player and style settings choose lists the login's groups, plays a channel from
 * the account's stream address and shows the programme on air from the short EPG.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayerApiTest {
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

    /** Logs in to the demo account as a user does and opens Live TV from Home. */
    Activity openLiveTv(String player, String style) {
        RuntimeEnvironment.getApplication().getSharedPreferences("liveplayerPreferences", 0).edit().putString("liveappplayer", player).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("livetvPreferences", 0).edit().putString("tvlivestyle", style).commit();
        HomeActivity home = Launch.home(base, false);
        home.tvLayout.performClick();
        return Launch.follow(home);
    }

    /** The title of the programme on air, from the server's own short EPG reply. */
    String onAir(String streamId) throws Exception {
        InputStream in = new URL(base + "/player_api.php?username=demo&password=demo&action=get_short_epg&limit=1&stream_id=" + streamId).openStream();
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        String title = new JSONObject(reply).getJSONArray("epg_listings").getJSONObject(0).getString("title");
        return new String(Base64.getDecoder().decode(title), "UTF-8");
    }

    void select(ListView list, int position) {
        list.getOnItemSelectedListener().onItemSelected(list, null, position, position);
    }

    @Test
    public void ijkScreenPlaysTheHighlightedChannelZapsAndShowsItsEpg() throws Exception {
        XIjkPlayerM3uActivity screen = (XIjkPlayerM3uActivity) openLiveTv("liveandroidplayer", "tvsmartstyle");
        assertEquals("[FAVOURITE, News, Sport, Movies, For adults]", screen.groupNames.toString());
        select(screen.channelListView, 1);
        assertTrue(Launch.idleUntil(() -> screen.videoView.uri != null && screen.videoView.isPlaying()));
        assertEquals(base + "/demo/demo/102", screen.videoView.uri.toString());
        String title = onAir("102");
        assertTrue(Launch.idleUntil(() -> title.equals(screen.channelFullProgram.getText().toString())));
        // a click on the playing row goes fullscreen; up there zaps to the next channel
        screen.channelListView.performItemClick(null, 1, 1);
        assertTrue(screen.fullscreenMode);
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(Launch.idleUntil(() -> screen.videoView.uri.toString().equals(base + "/demo/demo/103")));
        assertEquals("City Line", screen.currentChannel.name);
    }

    @Test
    public void ijkClassicScreenPlaysAChannelAndListsItsProgrammes() throws Exception {
        IjkClassicTvPlayerActivity screen = (IjkClassicTvPlayerActivity) openLiveTv("liveandroidplayer", "tvclassicstyle");
        screen.chanList.performItemClick(null, 0, 0);
        assertTrue(Launch.idleUntil(() -> "SD".equals(screen.channelQuality.getText().toString())));
        assertEquals(base + "/demo/demo/101", screen.videoView.uri.toString());
        assertEquals("Logendoriz", screen.videoView.headers.get("User-Agent"));
        // right on a channel opens its EPG listings: its archive days and today, in date order
        select(screen.chanList, 0);
        screen.chanList.requestFocus();
        screen.chanList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(72, intent.getIntExtra("duration", 0));
        EpgListingsActivity listings = (EpgListingsActivity) Launch.start(EpgListingsActivity.class, intent);
        assertTrue(Launch.idleUntil(() -> listings.rows.size() > 0));
        SimpleDateFormat day = new SimpleDateFormat("dd MMMM yyyy");
        Vector<Date> days = new Vector<Date>();
        String title = onAir("101");
        boolean titleListed = false;
        for (String row : listings.rows) {
            if (!row.contains(" - ")) {
                days.add(day.parse(row));
            }
            titleListed |= row.endsWith("  " + title);
        }
        assertTrue(titleListed);
        assertTrue(days.contains(day.parse(day.format(new Date()))));
        for (int i = 1; i < days.size(); i++) {
            assertTrue(days.get(i - 1).before(days.get(i)));
        }
        // leaving stops playback
        screen.onPause();
        assertEquals(IjkMediaPlayer.STATE_RELEASED, screen.videoView.player.state);
    }

    @Test
    public void exoScreenPlaysTheHighlightedChannelWithItsEpg() throws Exception {
        XExoPlayerM3UActivity screen = (XExoPlayerM3UActivity) openLiveTv("liveexoplayer", "tvsmartstyle");
        select(screen.channelList, 0);
        assertTrue(Launch.idleUntil(() -> screen.player != null && screen.player.getCurrentMediaItem() != null));
        assertEquals(base + "/demo/demo/101", screen.player.getCurrentMediaItem().playbackProperties.uri.toString());
        String title = onAir("101");
        assertTrue(Launch.idleUntil(() -> title.equals(screen.channelFullProgram.getText().toString())));
    }

    @Test
    public void exoClassicScreenPlaysAGroupsChannelAndKeepsFavourites() throws Exception {
        ExoMobileChannelsActivity screen = (ExoMobileChannelsActivity) openLiveTv("liveexoplayer", "tvclassicstyle");
        // the fullscreen controls stay hidden outside fullscreen
        assertFalse(screen.nextButton.isShown());
        // a favourite of another server stays out of this server's favourites
        ExoMobileChannelsActivity.favoritesStore.addFavourite("http://other.example" + "Arena Sport");
        // row 2 is the second group, Sport
        screen.categoryList.performItemClick(null, 2, 2);
        assertEquals("Arena Sport", screen.channels.get(0).name);
        screen.channelList.performItemClick(null, 0, 0);
        assertTrue(Launch.idleUntil(() -> screen.player != null && screen.player.getCurrentMediaItem() != null));
        assertEquals(base + "/demo/demo/201", screen.player.getCurrentMediaItem().playbackProperties.uri.toString());
        String title = onAir("201");
        assertTrue(Launch.idleUntil(() -> title.equals(screen.channelProgramText.getText().toString())));

        // long press: add to favourites; the favourites row lists it; long press there: remove
        screen.channelList.getOnItemLongClickListener().onItemLongClick(screen.channelList, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okay).performClick();
        assertEquals("Added To Favorites.", ShadowToast.getTextOfLatestToast());
        screen.categoryList.performItemClick(null, 0, 0);
        assertEquals(1, screen.channels.size());
        screen.channelList.getOnItemLongClickListener().onItemLongClick(screen.channelList, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okay).performClick();
        assertEquals("Removed From Favorites.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.channels.isEmpty());
        // leaving releases the player
        screen.onPause();
        assertNull(screen.player);
    }

    @Test
    public void hiddenGroupStaysHiddenInTheSortedOrder() {
        // the sort screen's order for this server, with Sport hidden afterwards
        CategoryOrderDb order = new CategoryOrderDb(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"Movies", "Sport", "News", "For adults"}) {
            order.addCategory(name, base);
        }
        new PlayerCategoryDb(RuntimeEnvironment.getApplication()).addCategory(base + "Sport", "catptable");
        XExoPlayerM3UActivity screen = (XExoPlayerM3UActivity) openLiveTv("liveexoplayer", "tvgridstyle");
        assertEquals("[FAVOURITE, Movies, News, For adults]", screen.categoryNames.toString());
        assertEquals("Cinema One", screen.channels.get(0).name);
        // the stored order keeps Sport's place for when it is shown again
        assertTrue(order.getCategories(base).contains("Sport"));
    }
}
