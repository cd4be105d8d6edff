/*
 * Runs three features under Robolectric against a fresh StubServer for each test: a channel's TV
 * guide and its archive playback, the ijk player moving through a series' episodes, and Home's
 * Radio tile for both login kinds. Each test logs in through Launch.home, then drives activities
 * with Launch.start and Launch.follow. Loading runs off the main thread, so every check polls with
 * Launch.idleUntil. The base URL from Launch.reset prefixes every stream link the tests expect.
 */
package com.dallafen.masa2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import app.ui.AppConstants;
import app.ui.AuthRunnable;
import app.ui.Category;
import app.ui.Channel;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;
import stubs.launcher.Launch;
import stubs.server.StubServer;

/**
 * The TV guide of a channel, the ijk VOD player's episode list, and Home's Radio tile, against the
 * local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideRadioPlayerTest {
    StubServer server;
    String base;

    /**
     * A new server and a Launch.reset before every test, so no login or server state carries over
     * from the one before.
     */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        base = Launch.reset(server);
    }

    /**
     * Runs after failing tests too, so the next test's server never meets a leftover one.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The true flag gives the portal login, and the false flag in playerApiHome gives the
     * player-API login.
     */
    HomeActivity portalHome() {
        return Launch.home(base, true);
    }

    HomeActivity playerApiHome() {
        return Launch.home(base, false);
    }

    @Test
    public void guideShowsTodayAndPlaysArchivedProgramme() {
        portalHome();
        // the live screens hand the guide the channel of their list, read from the portal's pages
        Category news = new Category();
        news.id = "1";
        // Reads the genre's channels through StalkerProtocol with the login's MAC, host and token
        // and takes the first, so the guide gets the same kind of Channel object the live screens
        // pass it.
        Channel channel = StalkerProtocol.getChannelsOfGenre(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, news, 0, 1).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvGuideActivity.class);
        intent.putExtra("currentChannelObj", channel);
        TvGuideActivity guide = (TvGuideActivity) Launch.start(TvGuideActivity.class, intent);
        // programAdapter stays null until the guide has loaded the day's schedule.
        assertTrue(Launch.idleUntil(() -> guide.programAdapter != null));
        assertEquals(1, guide.days.get(guide.selectedDayIndex).todayCount);
        // The guide must open on the selected day, so its currentDayId equals that day's
        // mysqlDate.
        assertEquals(guide.days.get(guide.selectedDayIndex).mysqlDate, guide.currentDayId);
        assertEquals(Arrays.asList("Night Desk", "Morning Report", "Midday News", "Evening News"), titles(guide.epg.items));
        assertEquals("PAGE 1 OF 1.", guide.pagesLabel.getText().toString());
        // the portal's 24-hour t_time: the 12 o'clock programme reads PM
        TextView midday = guide.programAdapter.getView(2, null, guide.catchupProgramList).findViewById(R.id.prog_start_time);
        // The row for 12:00 to 18:00 must read 12:00 PM, not AM, and 18:00 must read 06:00 PM.
        assertEquals("12:00 PM to 06:00 PM", midday.getText().toString());
        // yesterday's programmes are all in the archive
        ScheduleList today = guide.epg;
        // One row before the selected day is yesterday. The wait below compares against the saved
        // today object so it cannot pass on the old schedule.
        guide.dayList.performItemClick(null, guide.selectedDayIndex - 1, 0);
        assertTrue(Launch.idleUntil(() -> guide.epg != today && guide.catchupProgramList.getAdapter() != null));
        assertEquals(1, guide.epg.items.get(0).markArchive);
        guide.catchupProgramList.performItemClick(guide.programAdapter.getView(0, null, guide.catchupProgramList), 0, 0);
        PlayerActivity player = (PlayerActivity) Launch.follow(guide);
        // Only the archive prefix and channel 101 are checked; the rest of the link is left
        // unchecked.
        assertTrue(player.videoView.uri.toString().startsWith(base + "/stalker_portal/archive/101/"));
        assertEquals("Night Desk", player.getIntent().getStringExtra("orgName"));
    }

    /**
     * Keeps the items' order, so list equality also checks the programme order.
     */
    static ArrayList<String> titles(Vector<ScheduleList.Item> items) {
        ArrayList<String> titles = new ArrayList<>();
        for (ScheduleList.Item item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void playerGoesOnThroughSeriesList() {
        portalHome();
        // as the series detail screen opens the ijk player: the season's cmd, its episodes, the one clicked
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("url", base + "/stalker_portal/vod/2001/1/3.mp4");
        intent.putExtra("cmd", "/media/2001_s1.mpg");
        // epPos 2 in the series list 1, 2, 3 is the episode at 3.mp4, the url given above.
        intent.putExtra("epPos", 2);
        intent.putStringArrayListExtra("series", new ArrayList<>(Arrays.asList("1", "2", "3")));
        PlayerActivity player = (PlayerActivity) Launch.start(PlayerActivity.class, intent);
        assertTrue(Launch.idleUntil(() -> player.videoView.isPlaying()));
        // leaving the screen stops the stream, coming back plays it again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(player);
        assertTrue(Launch.idleUntil(() -> player.videoView.isPlaying()));
        // the episode ends: the stand-in decodes nothing, so the test gives the player's end report
        player.videoView.player.onCompletionListener.onCompletion(player.videoView.player);
        assertTrue(Launch.idleUntil(() -> player.videoView.uri.toString().equals(base + "/stalker_portal/vod/2001/1/2.mp4")));
        assertEquals(1, player.episodeIndex);
    }

    @Test
    public void radioTilePlaysPortalStation() {
        HomeActivity home = portalHome();
        home.radioLayout.performClick();
        RadioPlayerActivity radio = (RadioPlayerActivity) Launch.follow(home);
        assertTrue(Launch.idleUntil(() -> radio.channels.size() == 2));
        // Position 1 of the two portal stations is the one whose link ends in 502.mp3.
        radio.channelGrid.performItemClick(null, 1, 1);
        assertEquals(base + "/stalker_portal/radio/502.mp3", radio.mediaPlayer.dataSource.toString());
        // The portal stream is opened with the X-User-Agent header the player sets, and the test
        // checks that header.
        assertEquals("Model: MAG250; Link: Ethernet", radio.mediaPlayer.headers.get("X-User-Agent"));
        assertEquals("Jazz Radio", radio.channelNameView.getText().toString());
    }

    @Test
    public void radioTilePlaysPlayerApiStream() {
        HomeActivity home = playerApiHome();
        home.radioLayout.performClick();
        RadioPlayerActivity radio = (RadioPlayerActivity) Launch.follow(home);
        assertTrue(Launch.idleUntil(() -> radio.channelGrid.getAdapter() != null));
        radio.channelGrid.performItemClick(null, 0, 0);
        // The player-API link is built on AppConstants.serverUrl, not on base, followed by
        // /demo/demo/ and stream id 101.
        assertEquals(AppConstants.serverUrl + "/demo/demo/101", radio.mediaPlayer.dataSource.toString());
        assertEquals("Alpha News", radio.channelNameView.getText().toString());
    }
}
