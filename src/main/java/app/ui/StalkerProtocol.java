/*
 * Builds portal requests and turns their replies into the app's models. load is the single request
 * point: it takes the scheme from PortalApi.portalUrl and the path from portalPath, sends the MAC
 * cookie and bearer token, and records the outcome in lastError. A session needs a fixed order:
 * handshake yields the token, getProfile (and doAuth when the profile asks for a login) opens the
 * account, and the list, link, EPG and log calls then reuse the same mac, host and token. Paged
 * lists go through loadPages, which also writes paging totals into the category. Series parsing
 * additionally moves items from Category2 into Category3.
 */
package app.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.PortalModels.Episode2;
import app.ui.PortalModels.SeriesFolder;

/**
 * Client of the portal middleware. Every call is a blocking GET of
 * scheme://host + portal path + "/server/load.php?type=..&action=..", so callers run it off the UI
 * thread. Replies are {"js": ...} and go through the models' own parsers.
 */
public class StalkerProtocol {

    /**
     * HTTP status of the last request, 0 when it succeeded, -1 when no reply came. A profile or a
     * login that the portal refuses leaves 401.
     */
    public static int lastError = 0;

    /**
     * Keeps this value until a profile reply carries parent_password; a reply without that field
     * leaves the current value in place.
     */
    public static String parentPassword = "0000";

    /**
     * Rewritten at the start of every load, so it always reflects the portalUrl of the last
     * request.
     */
    public static String scheme = "http";

    /**
     * Sends one request and returns the parsed reply, or null with lastError set.
     */
    public static JSONObject load(String mac, String host, String token, String query) {
        scheme = PortalApi.portalUrl.startsWith("https://") ? "https" : "http";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(scheme + "://" + host + portalPath() + "/server/load.php?" + query + "&JsHttpRequest=1-xml");
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read each get 15 seconds; a timeout throws, ends in the catch and leaves
            // lastError -1.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // These headers present the client as a set-top box. The cookie sends the MAC exactly
            // as the caller passes it, already written with %3A, together with the device's
            // time-zone id.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            conn.setRequestProperty("X-User-Agent", "Model: MAG250; Link: Ethernet");
            conn.setRequestProperty("Cookie", "mac=" + mac + "; stb_lang=en; timezone=" + TimeZone.getDefault().getID());
            // Handshake passes no token, so its request carries no Authorization header; every
            // later call sends the session token.
            if (token != null && !token.isEmpty())
                conn.setRequestProperty("Authorization", "Bearer " + token);
            int status = conn.getResponseCode();
            // Any status other than 200 is stored as it is, e.g. a 404 leaves lastError 404, and
            // null is returned.
            if (status != HttpURLConnection.HTTP_OK) {
                lastError = status;
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // Lines are joined without separators; that is harmless for a JSON body.
            while ((line = reader.readLine()) != null)
                body.append(line);
            reader.close();
            JSONObject reply = new JSONObject(body.toString());
            // lastError becomes 0 only after the body has parsed as a JSON object; a body that is
            // not JSON throws and ends as -1.
            lastError = 0;
            return reply;
        } catch (Exception e) {
            // Network errors, a malformed URL and JSON errors all land here.
            e.printStackTrace();
            lastError = -1;
            return null;
        } finally {
            // The connection is released on every path, including the early return for a non-200
            // status.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Path of the portal on its host: the path of PortalApi.portalUrl up to its "/c/" part
     * ("http://host:8080/stalker_portal/c/" gives "/stalker_portal", "http://host/c/" gives ""),
     * or "/stalker_portal" when the URL has no "/c/" part.
     */
    public static String portalPath() {
        String url = PortalApi.portalUrl;
        int hostStart = url.indexOf("://");
        // Without "://" the search for the first "/" starts at 0, so a bare "host/portal/c/" still
        // gives "/portal".
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        if (pathStart >= 0) {
            String path = url.substring(pathStart);
            int end = path.indexOf("/c/");
            if (end < 0 && path.endsWith("/c"))
                end = path.length() - 2;
            if (end >= 0)
                return path.substring(0, end);
        }
        return "/stalker_portal";
    }

    public static String enc(String value) {
        try {
            // Form encoding turns spaces into "+" and "," into "%2C"; a null value is sent as an
            // empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The "cmd" of a link reply without a leading solution word ("ffmpeg http://..." gives the
     * URL); "" when there is none.
     */
    public static String linkOf(JSONObject reply) {
        if (reply == null || reply.optJSONObject("js") == null)
            return "";
        String cmd = reply.optJSONObject("js").optString("cmd", "").trim();
        int space = cmd.indexOf(' ');
        // After the trim the string cannot start with a space, so space > 0 means there is a word
        // to drop. A cmd without any space is returned whole.
        return space > 0 ? cmd.substring(space + 1).trim() : cmd;
    }

    public static String handshake(String mac, String host) {
        // The handshake is sent without a token, since this is the call that obtains one.
        JSONObject reply = load(mac, host, null, "type=stb&action=handshake");
        if (reply == null || reply.optJSONObject("js") == null)
            return null;
        String token = reply.optJSONObject("js").optString("token", "");
        // A reply that arrived but had no token or an empty token returns null while lastError
        // stays 0; the caller has to tell that case apart.
        return token.isEmpty() ? null : token;
    }

    /**
     * Returns the profile status: 0 ready, 2 login needed, 1 refused (-1 when no profile came).
     * Sets parentPassword and AppConstants.noSelectionIndex (1 expired, 2 not active); any status
     * but 0 leaves lastError 401.
     */
    public static int getProfile(String mac, String host, String token, Context ctx) {
        // The box serial sent as sn is derived from the MAC by PortalApi.deviceIdFromMac.
        JSONObject reply = load(mac, host, token, "type=stb&action=get_profile&sn=" + PortalApi.deviceIdFromMac(mac));
        JSONObject js = reply == null ? null : reply.optJSONObject("js");
        if (js == null) {
            // A failed request keeps the status load stored; a 200 reply without a "js" object is
            // turned into -1 here.
            if (lastError == 0)
                lastError = -1;
            return -1;
        }
        parentPassword = js.optString("parent_password", parentPassword);
        // A missing status reads as -1. That is not 0, so it also sets lastError to 401 and
        // noSelectionIndex to 0.
        int status = js.optInt("status", -1);
        // Status 1 is an account that may not watch: blocked means not active, else expired.
        if (status == 1)
            AppConstants.noSelectionIndex = js.optString("blocked", "0").equals("1") ? 2 : 1;
        else
            AppConstants.noSelectionIndex = 0;
        if (status != 0)
            lastError = HttpURLConnection.HTTP_UNAUTHORIZED;
        return status;
    }

    public static boolean doAuth(String mac, String host, String token, String login, String password) {
        // Login and password are encoded, so characters such as "&" or "+" in a password reach the
        // portal unchanged.
        JSONObject reply = load(mac, host, token, "type=stb&action=do_auth&login=" + enc(login) + "&password=" + enc(password));
        if (reply == null)
            return false;
        // Only a boolean true in "js" counts as logged in; a missing or false value sets lastError
        // to 401. When no reply came, load's status is kept.
        boolean loggedIn = reply.optBoolean("js", false);
        if (!loggedIn)
            lastError = HttpURLConnection.HTTP_UNAUTHORIZED;
        return loggedIn;
    }

    public static Vector<Category> getChannelGenreList(String mac, String host, String token) {
        // A failed request gives an empty vector, never null. Entries for which Category.fromJson
        // gives null are skipped.
        Vector<Category> result = new Vector<Category>();
        JSONObject reply = load(mac, host, token, "type=itv&action=get_genres");
        JSONArray js = reply == null ? null : reply.optJSONArray("js");
        for (int i = 0; js != null && i < js.length(); i++) {
            Category category = Category.fromJson(js.optJSONObject(i));
            if (category != null)
                result.add(category);
        }
        return result;
    }

    public static Vector<String> getChannelGenres(String mac, String host, String token) {
        Vector<String> titles = new Vector<String>();
        for (Category category : getChannelGenreList(mac, host, token))
            titles.add(category.title);
        return titles;
    }

    public static Vector<String> getVodCategoryNames(String mac, String host, String token) {
        Vector<String> titles = new Vector<String>();
        // This performs the full category request, so it has the same side effects as
        // getVodCategories.
        for (Category2 category : getVodCategories(mac, host, token))
            titles.add(category.title);
        return titles;
    }

    public static Vector<String> getSeriesCategoryNames(String mac, String host, String token) {
        Vector<String> titles = new Vector<String>();
        // This goes through getSeriesCategories, so listing the names also registers a new
        // Category3 for each entry in Category3's maps.
        for (Category3 category : getSeriesCategories(mac, host, token))
            titles.add(category.title);
        return titles;
    }

    /**
     * Loads the pages startPage .. endPage - 1 (0-based; at least startPage) of a list and
     * returns their "data" items. The category gets the total item count in position and the
     * page size in rowLimit.
     */
    public static Vector<JSONObject> loadPages(String mac, String host, String token, String query, Category category, int startPage, int endPage) {
        Vector<JSONObject> items = new Vector<JSONObject>();
        int page = startPage;
        // A do-while loop, so at least one page is fetched even when endPage is not above
        // startPage: startPage 2 with endPage 2 loads only p=3.
        do {
            // Page numbers here are 0-based, while the portal's p starts at 1: page 0 is sent as
            // p=1.
            JSONObject reply = load(mac, host, token, query + "&p=" + (page + 1));
            JSONObject js = reply == null ? null : reply.optJSONObject("js");
            if (js == null)
                break;
            // When a reply lacks these fields, the category keeps its previous values.
            category.totalItems = js.optInt("total_items", category.totalItems);
            category.rowLimit = js.optInt("max_page_items", category.rowLimit);
            JSONArray data = js.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++)
                items.add(data.optJSONObject(i));
            page++;
        } while (page < endPage);
        return items;
    }

    public static Vector<Channel> getChannelsOfGenre(String mac, String host, String token, Category cat, int startPage, int endPage) {
        Vector<Channel> channels = new Vector<Channel>();
        // The genre "*" is still sent to the portal as "*", but its channels are tagged with the
        // key "ALL".
        String key = cat.id.equals("*") ? "ALL" : cat.id;
        for (JSONObject item : loadPages(mac, host, token, "type=itv&action=get_ordered_list&genre=" + enc(cat.id) + "&sortby=number&fav=0", cat, startPage, endPage))
            channels.add(Channel.fromJsonWithCategory(item, host, portalPath(), key));
        return channels;
    }

    public static Vector<Channel> getRadioChannels(String mac, String host, String token, Category cat, int startPage, int endPage) {
        Vector<Channel> channels = new Vector<Channel>();
        // The category's id is not sent here; the category only receives the paging totals.
        for (JSONObject item : loadPages(mac, host, token, "type=radio&action=get_ordered_list", cat, startPage, endPage))
            channels.add(Channel.fromJson(item));
        return channels;
    }

    public static Vector<Channel> getFavoriteChannels(String mac, String host, String token) {
        Vector<Channel> channels = new Vector<Channel>();
        // Favourites come from one request without paging, and their channels are tagged "FAV".
        JSONObject reply = load(mac, host, token, "type=itv&action=get_all_fav_channels");
        JSONObject js = reply == null ? null : reply.optJSONObject("js");
        JSONArray data = js == null ? null : js.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++)
            channels.add(Channel.fromJsonWithCategory(data.optJSONObject(i), host, portalPath(), "FAV"));
        return channels;
    }

    public static void saveFavorites(String mac, String host, String token, String favIdsCsv) {
        // The whole comma-separated id list is encoded as a single value. The reply is ignored, so
        // a failure shows only in lastError.
        load(mac, host, token, "type=itv&action=set_fav&fav_ch=" + enc(favIdsCsv));
    }

    public static String createChannelLink(String mac, String host, String token, String cmd) {
        // Returns the stream address taken from the reply's cmd, or "" when the request failed.
        return linkOf(load(mac, host, token, "type=itv&action=create_link&cmd=" + enc(cmd)));
    }

    public static ScheduleList getShortEpg(String mac, String host, String token, String channelId) {
        JSONObject reply = load(mac, host, token, "type=itv&action=get_short_epg&ch_id=" + enc(channelId));
        try {
            // A failed request or a parse error gives null, not an empty schedule.
            return reply == null ? null : ScheduleList.parseItems(reply);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Vector<DayStat> getWeekEpg(String mac, String host, String token) {
        JSONObject reply = load(mac, host, token, "type=epg&action=get_week");
        JSONArray js = reply == null ? null : reply.optJSONArray("js");
        // Unlike the list loaders, a missing "js" array gives null rather than an empty vector.
        if (js == null)
            return null;
        Vector<DayStat> days = new Vector<DayStat>();
        for (int i = 0; i < js.length(); i++)
            days.add(DayStat.parse(js.optJSONObject(i)));
        return days;
    }

    /**
     * Page "0" is the page of the programme on air.
     */
    public static ScheduleList getSimpleEpgTable(String mac, String host, String token, String chId, String date, String page) {
        JSONObject reply = load(mac, host, token, "type=epg&action=get_simple_data_table&ch_id=" + enc(chId) + "&date=" + enc(date) + "&p=" + enc(page));
        try {
            return reply == null ? null : ScheduleList.parsePage(reply);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String createVodLinkFull(String mac, String host, String token, String type, String cmd, String series, String forcedStorage, String disableAd, String download) {
        // The caller chooses the content type here and may set the ad and download flags;
        // createVodLinkShort always uses type vod and sends neither flag.
        return linkOf(load(mac, host, token, "type=" + enc(type) + "&action=create_link&cmd=" + enc(cmd) + "&series=" + enc(series) + "&forced_storage=" + enc(forcedStorage) + "&disable_ad=" + enc(disableAd) + "&download=" + enc(download)));
    }

    public static String createVodLinkShort(String mac, String host, String token, String cmd, String series, String forcedStorage) {
        return linkOf(load(mac, host, token, "type=vod&action=create_link&cmd=" + enc(cmd) + "&series=" + enc(series) + "&forced_storage=" + enc(forcedStorage)));
    }

    public static Vector<Category2> getVodCategories(String mac, String host, String token) {
        Vector<Category2> result = new Vector<Category2>();
        JSONObject reply = load(mac, host, token, "type=vod&action=get_categories");
        JSONArray js = reply == null ? null : reply.optJSONArray("js");
        for (int i = 0; js != null && i < js.length(); i++) {
            Category2 category = Category2.fromJson(js.optJSONObject(i));
            if (category != null)
                result.add(category);
        }
        return result;
    }

    public static Vector<Movie> getVodRange(String mac, String host, String token, Category2 cat, int startPage, int endPage) {
        // The portal sorts by added date, and each Category2 receives the paging totals through
        // loadPages.
        return vodItems(host, loadPages(mac, host, token, "type=vod&action=get_ordered_list&category=" + enc(cat.id) + "&sortby=added", cat, startPage, endPage));
    }

    /**
     * Search by text. Callers pass their "end page" value as pageSize, the page before it is
     * loaded; the text may come with its spaces already written as %20.
     */
    public static Vector<Movie> getVodPage(String mac, String host, String token, Category2 cat, int pageSize, String searchText) {
        // Only one page is loaded: pageSize 3 gives the window 2..3, which is p=3. pageSize 0 or 1
        // gives p=1. "star%20wars" is sent as "star+wars".
        return vodItems(host, loadPages(mac, host, token, "type=vod&action=get_ordered_list&category=" + enc(cat.id) + "&sortby=added&search=" + enc(searchText.replace("%20", " ")), cat, Math.max(pageSize - 1, 0), pageSize));
    }

    public static Vector<Movie> searchVodByLetter(String mac, String host, String token, Category2 cat, int pageSize, String letter) {
        // Same one-page window as getVodPage, filtered by the abc parameter instead of free text.
        return vodItems(host, loadPages(mac, host, token, "type=vod&action=get_ordered_list&category=" + enc(cat.id) + "&sortby=added&abc=" + enc(letter), cat, Math.max(pageSize - 1, 0), pageSize));
    }

    public static Vector<Movie> vodItems(String host, Vector<JSONObject> items) {
        Vector<Movie> movies = new Vector<Movie>();
        for (JSONObject item : items) {
            Movie movie = Movie.parse(item, host, true);
            // Items for which Movie.parse gives null are left out.
            if (movie != null)
                movies.add(movie);
        }
        return movies;
    }

    /**
     * Series categories have the JSON of VOD categories; a new Category3 files itself in
     * Category3's maps, apart from Category2's.
     */
    public static Vector<Category3> getSeriesCategories(String mac, String host, String token) {
        Vector<Category3> result = new Vector<Category3>();
        JSONObject reply = load(mac, host, token, "type=series&action=get_categories");
        JSONArray js = reply == null ? null : reply.optJSONArray("js");
        for (int i = 0; js != null && i < js.length(); i++) {
            JSONObject item = js.optJSONObject(i);
            // Entries without an id or a title are skipped. The alias falls back to the title and
            // censored defaults to 0.
            if (item == null || !item.has("id") || !item.has("title"))
                continue;
            // The constructor registers the category, so a repeated load replaces the map entries
            // with the new objects for the same id and title.
            result.add(new Category3(item.optString("id"), item.optString("title"), item.optString("alias", item.optString("title")), item.optInt("censored", 0)));
        }
        return result;
    }

    public static Vector<Movie2> getSeriesPage(String mac, String host, String token, Category3 cat, int startPage, int endPage) {
        return seriesItems(host, loadPages(mac, host, token, "type=series&action=get_ordered_list&category=" + enc(cat.id) + "&sortby=added", cat, startPage, endPage));
    }

    public static Vector<Movie2> searchSeriesByLetter(String mac, String host, String token, Category3 cat, int pageSize, String query) {
        // This sends free text as search, not abc, with the same one-page window as getVodPage.
        return seriesItems(host, loadPages(mac, host, token, "type=series&action=get_ordered_list&category=" + enc(cat.id) + "&sortby=added&search=" + enc(query.replace("%20", " ")), cat, Math.max(pageSize - 1, 0), pageSize));
    }

    /**
     * Series items are parsed by Movie.parse and copied into Movie2, which goes into its series
     * category's items. Movie.parse files an item under the VOD category of the same id, if any;
     * a series item is taken out of it again.
     */
    public static Vector<Movie2> seriesItems(String host, Vector<JSONObject> items) {
        Vector<Movie2> series = new Vector<Movie2>();
        for (JSONObject item : items) {
            Movie movie = Movie.parse(item, host, true);
            if (movie == null)
                continue;
            Category2 vodCategory = Category2.getById(movie.genreId);
            // The check covers only the last element and compares by identity, so only the object
            // this parse just produced is removed; an older entry with the same id stays in the
            // VOD category.
            if (vodCategory != null && !vodCategory.items.isEmpty() && vodCategory.items.lastElement() == movie)
                vodCategory.items.removeElementAt(vodCategory.items.size() - 1);
            // Movie.parse gives a Movie, so a new Movie2 is filled field by field. A field added
            // to Movie must also be copied here, or series entries will lack it.
            Movie2 entry = new Movie2();
            entry.id = movie.id;
            entry.number = movie.number;
            entry.name = movie.name;
            entry.cmd = movie.cmd;
            entry.genreId = movie.genreId;
            entry.category = movie.category;
            entry.description = movie.description;
            entry.logo = movie.logo;
            entry.locked = movie.locked;
            entry.protocol = movie.protocol;
            entry.director = movie.director;
            entry.actors = movie.actors;
            entry.age = movie.age;
            entry.year = movie.year;
            entry.time = movie.time;
            entry.imdbRating = movie.imdbRating;
            entry.mpaaRating = movie.mpaaRating;
            entry.added = movie.added;
            entry.hasFiles = movie.hasFiles;
            entry.series = movie.series;
            entry.kinopoiskId = movie.kinopoiskId;
            // Each call appends to the series category's items, so loading the same page again
            // without clearItems adds the entries a second time.
            Category3 seriesCategory = Category3.getById(entry.genreId);
            if (seriesCategory != null) {
                entry.category = seriesCategory.title;
                seriesCategory.items.add(entry);
            }
            // Entries whose genre has no registered series category are still returned, keeping
            // their parsed category text.
            series.add(entry);
        }
        return series;
    }

    /**
     * The "data" items of one level of a series or multi-part movie: seasons for season "0",
     * episodes for a season, files for an episode.
     */
    public static JSONArray loadLevel(String mac, String host, String token, String type, int movieId, String seasonId, String episodeId) {
        // The type and movieId go in unencoded, and only p=1 is requested, so a level longer than
        // one portal page is cut off.
        JSONObject reply = load(mac, host, token, "type=" + type + "&action=get_ordered_list&movie_id=" + movieId + "&season_id=" + enc(seasonId) + "&episode_id=" + enc(episodeId) + "&p=1");
        JSONObject js = reply == null ? null : reply.optJSONObject("js");
        return js == null ? null : js.optJSONArray("data");
    }

    /**
     * The series is asked for by its id as text (number), which the favourites and history rows
     * restore as well.
     */
    public static Vector<SeriesEntry> getSeriesEpisodes(String mac, String host, String token, Category3 cat, Movie2 series, int page, String seasonId, String episodeId) {
        Vector<SeriesEntry> seasons = new Vector<SeriesEntry>();
        // Here the series is identified by its number text, which must hold digits only; otherwise
        // parseInt throws to the caller. The sibling loaders use series.id instead.
        JSONArray data = loadLevel(mac, host, token, "series", Integer.parseInt(series.number), seasonId, episodeId);
        for (int i = 0; data != null && i < data.length(); i++) {
            SeriesEntry season = SeriesEntry.fromJson(data.optJSONObject(i));
            if (season != null)
                seasons.add(season);
        }
        return seasons;
    }

    public static Vector<Episode2> getSeriesEpisodeItems(String mac, String host, String token, Category3 cat, Movie2 series, int page, String seasonId, String episodeId) {
        Vector<Episode2> episodes = new Vector<Episode2>();
        JSONArray data = loadLevel(mac, host, token, "series", series.id, seasonId, episodeId);
        for (int i = 0; data != null && i < data.length(); i++) {
            // Episodes are parsed with an empty name prefix and no parent node.
            MediaNode node = MediaNode.parse("", data.optJSONObject(i), null);
            if (node == null)
                continue;
            // name is what getSeriesEntries sends to find the episode; label is the text shown.
            Episode2 episode = new Episode2();
            episode.id = node.id;
            episode.name = node.id;
            episode.label = node.name;
            episodes.add(episode);
        }
        return episodes;
    }

    public static Vector<SeriesFolder> getSeriesEntries(String mac, String host, String token, Category3 cat, Movie2 series, int page, String seasonId, String episodeName) {
        Vector<SeriesFolder> files = new Vector<SeriesFolder>();
        // episodeName is the Episode2.name set above, which holds the episode's id.
        JSONArray data = loadLevel(mac, host, token, "series", series.id, seasonId, episodeName);
        for (int i = 0; data != null && i < data.length(); i++) {
            MediaNode node = MediaNode.parse("", data.optJSONObject(i), null);
            if (node == null)
                continue;
            SeriesFolder file = new SeriesFolder();
            file.type = node.protocol;
            file.id = node.id;
            file.url = node.url;
            files.add(file);
        }
        return files;
    }

    public static Vector<MediaNode> getVodEpisodes(String mac, String host, String token, Category2 cat, Movie movie, MediaNode parent, int level, String seasonId, String episodeId, String namePrefix) {
        JSONArray data = loadLevel(mac, host, token, "vod", movie.id, seasonId, episodeId);
        // Unlike the series loaders, a failed or empty reply gives null instead of an empty
        // vector.
        if (data == null)
            return null;
        Vector<MediaNode> nodes = new Vector<MediaNode>();
        for (int i = 0; i < data.length(); i++) {
            // The caller's prefix and parent node are passed on to each parsed node.
            MediaNode node = MediaNode.parse(namePrefix, data.optJSONObject(i), parent);
            if (node != null)
                nodes.add(node);
        }
        return nodes;
    }

    public static void sendChannelPlayLog(String mac, String host, String token, int channelId, int cmdId) {
        // Both ids go into the query as plain numbers; the reply is ignored.
        load(mac, host, token, "type=stb&action=log&real_action=play&tmp_type=1&content_id=" + channelId + "&param=" + cmdId);
    }

    public static void sendPlayLog(String mac, String host, String token, String videoId, String url) {
        // The video id and the played URL are encoded, because a URL contains "&" and "=".
        load(mac, host, token, "type=stb&action=log&real_action=play&tmp_type=2&content_id=" + enc(videoId) + "&param=" + enc(url));
    }

    public static void sendStopLog(String mac, String host, String token) {
        // A stop entry carries empty param and content_id values.
        load(mac, host, token, "type=stb&action=log&real_action=stop&param=&content_id=");
    }

    /**
     * Label of a picture width: below 1280 "SD", below 1920 "HD", below 3840 "FHD", else "4K".
     */
    public static String qualityLabel(int videoWidth) {
        // Each bound is exclusive: a width of 1279 gives "SD", 1280 gives "HD", 1920 gives "FHD"
        // and 3840 gives "4K".
        if (videoWidth < 1280)
            return "SD";
        if (videoWidth < 1920)
            return "HD";
        if (videoWidth < 3840)
            return "FHD";
        return "4K";
    }
}
