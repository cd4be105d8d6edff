/*
 * Runs StalkerProtocol's static calls against a StubServer on a free local port, with a new server
 * and handshake for each test. Each call takes the device address, host and session token and
 * returns model vectors, while status lands in static fields such as lastError, parentPassword and
 * AppConstants.noSelectionIndex. The Category, Category2 and Category3 registries are static, so
 * they are cleared first, and a lookup by id only works after a list call has filled its registry.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.PortalModels.Episode2;
import app.ui.PortalModels.SeriesFolder;
import stubs.server.StubServer;

/**
 * StalkerProtocol against the local stand-in portal (stubs/server, data.json: page size 4).
 */
@RunWith(RobolectricTestRunner.class)
public class StalkerProtocolTest {
    /**
     * Device address in the percent-encoded form the calls send, for an account that getProfile
     * accepts with 0.
     */
    static final String MAC = "00%3A1A%3A79%3A00%3A00%3A01";
    StubServer server;
    String host;
    String token;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, read back from server.port.
        server = StubServer.start(0);
        host = "127.0.0.1:" + server.port;
        PortalApi.portalUrl = "http://" + host + "/stalker_portal/c/";
        // Without clearing, categories registered by an earlier test would still be found by
        // getById.
        Category.clearAll();
        Category2.clearAll();
        Category3.clearAll();
        // Every test starts with a new session token for the main device.
        token = StalkerProtocol.handshake(MAC, host);
    }

    @After
    public void stopPortal() {
        server.stop();
    }

    @Test
    public void sessionProfileAndLogin() {
        // A profile result of 0 means the account may use the portal; the same call fills
        // parentPassword and noSelectionIndex.
        assertEquals(0, StalkerProtocol.getProfile(MAC, host, token, null));
        assertEquals("1234", StalkerProtocol.parentPassword);
        assertEquals(0, AppConstants.noSelectionIndex);
        String newBox = "00%3A1A%3A79%3A00%3A00%3A99";
        String session = StalkerProtocol.handshake(newBox, host);
        // An unknown device gets 2 and has to log in with doAuth before its profile is accepted.
        assertEquals(2, StalkerProtocol.getProfile(newBox, host, session, null));
        assertFalse(StalkerProtocol.doAuth(newBox, host, session, "demo", "wrong"));
        // A refused login leaves 401 in lastError; the successful profile call afterwards resets
        // it to 0.
        assertEquals(401, StalkerProtocol.lastError);
        assertTrue(StalkerProtocol.doAuth(newBox, host, session, "demo", "demo"));
        assertEquals(0, StalkerProtocol.getProfile(newBox, host, session, null));
        assertEquals(0, StalkerProtocol.lastError);
    }

    @Test
    public void liveGenresAndPagedChannels() {
        // Listing the genres registers them in Category, which the getById calls for "*" and "1"
        // below rely on.
        Vector<Category> genres = StalkerProtocol.getChannelGenreList(MAC, host, token);
        assertEquals(5, genres.size());
        Category all = Category.getById("*");
        // The first page fills the category's totals: 7 channels in rows of 4, so it returns 4 and
        // keeps them in the category, and the call with 1, 2 starts at the fifth channel, number
        // 5.
        Vector<Channel> first = StalkerProtocol.getChannelsOfGenre(MAC, host, token, all, 0, 1);
        assertEquals(4, first.size());
        assertEquals(7, all.totalItems);
        assertEquals(4, all.rowLimit);
        assertEquals(4, all.channels.size());
        // A relative logo from the portal is expanded under the host's
        // stalker_portal/misc/logos/320 path.
        assertEquals("http://" + host + "/stalker_portal/misc/logos/320/alpha.png", first.get(0).logo);
        assertEquals("5", StalkerProtocol.getChannelsOfGenre(MAC, host, token, all, 1, 2).get(0).number);
        Category news = Category.getById("1");
        assertEquals(3, StalkerProtocol.getChannelsOfGenre(MAC, host, token, news, 0, 1).size());
        assertEquals(3, news.channels.size());
        // Radio takes the same category but returns its own 2 stations.
        assertEquals(2, StalkerProtocol.getRadioChannels(MAC, host, token, all, 0, 1).size());
    }

    @Test
    public void linksForChannelsAndMovies() {
        // The command with its ffrt prefix is sent to the portal, which answers with the live URL
        // it creates for channel 102.
        assertEquals("http://" + host + "/stalker_portal/live/102.ts", StalkerProtocol.createChannelLink(MAC, host, token, "ffrt http://localhost/ch/102_"));
        assertEquals("http://" + host + "/stalker_portal/vod/1002.mkv", StalkerProtocol.createVodLinkShort(MAC, host, token, "/media/1002.mpg", "", ""));
        // A media path the portal does not know gives an empty link.
        assertEquals("", StalkerProtocol.createVodLinkShort(MAC, host, token, "/media/9999.mpg", "", ""));
    }

    @Test
    public void shortAndWeekEpgWithArchive() {
        ScheduleList now = StalkerProtocol.getShortEpg(MAC, host, token, "101");
        assertFalse(now.items.isEmpty());
        Vector<DayStat> days = StalkerProtocol.getWeekEpg(MAC, host, token);
        // The week holds 7 days with today at index 3 (todayCount 1), so index 2 is yesterday,
        // passed on by its mysqlDate.
        assertEquals(7, days.size());
        assertEquals(1, days.get(3).todayCount);
        ScheduleList yesterday = StalkerProtocol.getSimpleEpgTable(MAC, host, token, "101", days.get(2).mysqlDate, "1");
        // Yesterday's table for channel 101 holds 4 listings, the first already marked as
        // archived.
        assertEquals(4, yesterday.totalItems);
        assertEquals("Night Desk", yesterday.items.get(0).title);
        assertEquals(1, yesterday.items.get(0).markArchive);
        // An archived listing plays through createVodLinkFull with type tv_archive and the
        // listing's command, giving a URL under channel 101's archive path.
        String url = StalkerProtocol.createVodLinkFull(MAC, host, token, "tv_archive", yesterday.items.get(0).command, "", "", "0", "0");
        assertTrue(url, url.startsWith("http://" + host + "/stalker_portal/archive/101/"));
    }

    @Test
    public void vodCategoriesPagesSearchAndFiles() {
        // This also registers the 3 categories in Category2, so id 10 can be looked up.
        assertEquals(3, StalkerProtocol.getVodCategories(MAC, host, token).size());
        Category2 action = Category2.getById("10");
        Vector<Movie> page = StalkerProtocol.getVodRange(MAC, host, token, action, 0, 1);
        assertEquals(4, page.size());
        // 5 movies in rows of 4: page 0 returns 4 and the next page the last one.
        assertEquals(5, action.totalItems);
        assertEquals(4, action.rowLimit);
        assertEquals(4, action.items.size());
        // Movie logos resolve against the host root, not the stalker_portal path used for channel
        // logos.
        assertEquals("http://" + host + "/images/blackout.png", page.get(0).logo);
        assertEquals(1, StalkerProtocol.getVodRange(MAC, host, token, action, 1, 2).size());
        // Search text is passed already percent-encoded.
        assertEquals("Alpha Strike", StalkerProtocol.getVodPage(MAC, host, token, action, 0, "alpha%20str").get(0).name);
        assertEquals(2, StalkerProtocol.searchVodByLetter(MAC, host, token, action, 1, "b").size());
        // For a single movie the listing holds the file itself, flagged isFile.
        Vector<MediaNode> files = StalkerProtocol.getVodEpisodes(MAC, host, token, action, page.get(0), null, 0, "0", "0", "");
        assertTrue(files.get(0).isFile);
    }

    @Test
    public void seriesCategoriesPagesSearchAndEpisodes() {
        // With the VOD categories already registered, the series list adds its own 2 categories to
        // Category3, where id 20 is found.
        StalkerProtocol.getVodCategories(MAC, host, token);
        assertEquals(2, StalkerProtocol.getSeriesCategories(MAC, host, token).size());
        Category3 crime = Category3.getById("20");
        Vector<Movie2> shows = StalkerProtocol.getSeriesPage(MAC, host, token, crime, 0, 1);
        assertEquals(2, shows.size());
        assertEquals(2, crime.totalItems);
        assertEquals(2, crime.items.size());
        assertEquals("Cold Case Unit", StalkerProtocol.searchSeriesByLetter(MAC, host, token, crime, 1, "cold%20case").get(0).name);
        Movie2 blueHarbor = shows.get(0);
        // The first show has 2 seasons, the first of them with 3 episodes.
        Vector<SeriesEntry> seasons = StalkerProtocol.getSeriesEpisodes(MAC, host, token, crime, blueHarbor, 1, "0", "0");
        assertEquals(2, seasons.size());
        assertEquals(3, seasons.get(0).series.size());
        // The season's command with episode number 2 gives the file of episode 2 of show 2001,
        // season 1.
        assertEquals("http://" + host + "/stalker_portal/vod/2001/1/2.mp4", StalkerProtocol.createVodLinkShort(MAC, host, token, seasons.get(0).cmd, "2", ""));
        Vector<Episode2> episodes = StalkerProtocol.getSeriesEpisodeItems(MAC, host, token, crime, blueHarbor, 1, seasons.get(0).id, "0");
        assertEquals("The Tide", episodes.get(1).label);
        // Asking by the episode's name reaches the same file as the short link, so both paths
        // agree.
        Vector<SeriesFolder> files = StalkerProtocol.getSeriesEntries(MAC, host, token, crime, blueHarbor, 1, seasons.get(0).id, episodes.get(1).name);
        assertEquals("http://" + host + "/stalker_portal/vod/2001/1/2.mp4", files.get(0).url);
    }

    @Test
    public void favouritesAreSavedAndRead() {
        // Genres are loaded first so that genre "2" exists for the check below.
        StalkerProtocol.getChannelGenreList(MAC, host, token);
        StalkerProtocol.saveFavorites(MAC, host, token, "201,101");
        Vector<Channel> favourites = StalkerProtocol.getFavoriteChannels(MAC, host, token);
        // Favourites come back in the order they were saved, 201 before 101.
        assertEquals(201, favourites.get(0).id);
        assertEquals(101, favourites.get(1).id);
        // Reading favourites does not add their channels to a genre's own channel list.
        assertTrue(Category.getById("2").channels.isEmpty());
        // An empty id list removes all favourites.
        StalkerProtocol.saveFavorites(MAC, host, token, "");
        assertTrue(StalkerProtocol.getFavoriteChannels(MAC, host, token).isEmpty());
    }

    /** The loaders' pattern: a 403 makes them handshake again and repeat the call. */
    @Test
    public void staleTokenGets403AndANewHandshakeRecovers() {
        String stale = token;
        // A second handshake for the same device leaves the first token stale.
        token = StalkerProtocol.handshake(MAC, host);
        boolean retry = false;
        Vector<Category2> categories = StalkerProtocol.getVodCategories(MAC, host, stale);
        if (StalkerProtocol.lastError == 403) {
            retry = true;
            assertTrue(categories.isEmpty());
            assertNotNull(token = StalkerProtocol.handshake(MAC, host));
            assertEquals(0, StalkerProtocol.getProfile(MAC, host, token, null));
            categories = StalkerProtocol.getVodCategories(MAC, host, token);
        }
        // Fails unless the stale token was refused with 403, so the retry branch really ran.
        assertTrue(retry);
        assertEquals(3, categories.size());
    }

    @Test
    public void expiredAndBlockedAccountsAreRefused() {
        String late = "00%3A1A%3A79%3A00%3A00%3A02";
        // An expired account gets 1 from getProfile, with noSelectionIndex 1 and lastError 401.
        assertEquals(1, StalkerProtocol.getProfile(late, host, StalkerProtocol.handshake(late, host), null));
        assertEquals(1, AppConstants.noSelectionIndex);
        assertEquals(401, StalkerProtocol.lastError);
        String held = "00%3A1A%3A79%3A00%3A00%3A03";
        String session = StalkerProtocol.handshake(held, host);
        assertEquals(2, StalkerProtocol.getProfile(held, host, session, null));
        // This account logs in, yet its profile is still refused with 1; noSelectionIndex 2 tells
        // it apart from the expired one.
        assertTrue(StalkerProtocol.doAuth(held, host, session, "held", "held"));
        assertEquals(1, StalkerProtocol.getProfile(held, host, session, null));
        assertEquals(2, AppConstants.noSelectionIndex);
    }
}
