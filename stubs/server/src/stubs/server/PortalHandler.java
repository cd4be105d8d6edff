// Stand-in server (stubs/server): the portal's load.php (GET or POST, type= & action=). Every reply
// is {"js": ...}; a request without the Bearer token of the MAC's latest handshake gets HTTP 403.
// Sessions, device logins and favourites live in memory. See stubs/README.md.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalHandler implements HttpHandler {
    public static final Pattern CHANNEL_CMD = Pattern.compile("/(?:ch|live)/(\\d+)");
    public static final Pattern MEDIA_CMD = Pattern.compile("/media/(?:file_)?(\\d+)(?:_s(\\d+))?(?:_e(\\d+))?\\.mpg");

    public final Catalog data;
    /** token → MAC of the session; a later handshake of the MAC drops its earlier token. */
    public final Map<String, String> sessions = new HashMap<>();
    public final Map<String, String> tokenOfMac = new HashMap<>();
    /** MAC → account it logged in to with do_auth. */
    public final Map<String, JSONObject> logins = new HashMap<>();
    /** MAC → favourite channel ids, in the order set_fav gave them. */
    public final Map<String, List<String>> favourites = new HashMap<>();
    public final SecureRandom random = new SecureRandom();

    public PortalHandler(Catalog data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StubServer.params(ex);
            String call = q.get("type") + "/" + q.get("action");
            String mac;
            if (call.equals("stb/handshake")) {
                mac = mac(ex, q);
                String token = String.format("%032X", new java.math.BigInteger(128, random));
                sessions.remove(tokenOfMac.get(mac));
                sessions.put(token, mac);
                tokenOfMac.put(mac, token);
                JSONObject js = new JSONObject();
                js.put("token", token);
                reply(ex, js);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            mac = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7).trim()) : null;
            if (mac == null) {
                StubServer.send(ex, 403, "text/plain", "Authorization failed.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object js = answer(call, q, mac, StubServer.base(ex));
            if (js == null) {
                StubServer.send(ex, 400, "text/plain", ("Unknown call " + call).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, js);
            }
        } catch (Exception e) {
            StubServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void reply(HttpExchange ex, Object js) throws IOException, JSONException {
        JSONObject res = new JSONObject();
        res.put("js", js);
        StubServer.json(ex, 200, res);
    }

    /** The MAC from the mac cookie (or a mac= parameter), URL-decoded, upper case. */
    public static String mac(HttpExchange ex, Map<String, String> q) {
        String mac = q.get("mac");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("mac=")) {
                mac = URLDecoder.decode(part.trim().substring(4), StandardCharsets.UTF_8);
            }
        }
        return mac == null ? "" : mac.toUpperCase(Locale.ROOT);
    }

    /** The account of the MAC: the one it logged in to, else the data's account of that MAC unless that needs a login. */
    public JSONObject account(String mac) {
        JSONObject a = logins.get(mac);
        if (a == null) {
            a = data.find("portal_accounts", "mac", mac);
            if (a != null && a.optBoolean("login_required")) {
                a = null;
            }
        }
        return a;
    }

    public Object answer(String call, Map<String, String> q, String mac, String base) throws JSONException {
        String portal = base + StubServer.PORTAL;
        switch (call) {
            case "stb/get_profile":
                return profile(mac);
            case "stb/do_auth": {
                JSONObject a = data.find("portal_accounts", "login", q.get("login"));
                if (a == null || !a.optString("password").equals(q.get("password"))) {
                    return false;
                }
                logins.put(mac, a);
                return true;
            }
            case "itv/get_genres": {
                JSONArray res = new JSONArray();
                JSONObject all = new JSONObject();
                all.put("id", "*");
                all.put("title", "All");
                all.put("alias", "*");
                all.put("censored", 0);
                res.put(all);
                for (JSONObject g : data.list("genres")) {
                    res.put(category(g));
                }
                return res;
            }
            case "itv/get_ordered_list": {
                List<JSONObject> list = data.filter(data.list("channels"), "genre", q.get("genre"), null, null,
                        "name".equals(q.get("sortby")) ? "name" : "number");
                if ("1".equals(q.get("fav"))) {
                    list.retainAll(favouriteChannels(mac));
                }
                return data.page(list, number(q.get("p"), 1), c -> channel(c, portal));
            }
            case "itv/get_all_fav_channels": {
                JSONArray res = new JSONArray();
                for (JSONObject c : favouriteChannels(mac)) {
                    res.put(channel(c, portal));
                }
                JSONObject js = new JSONObject();
                js.put("data", res);
                return js;
            }
            case "itv/get_fav_ids": {
                JSONArray res = new JSONArray();
                for (JSONObject c : favouriteChannels(mac)) {
                    res.put(c.getInt("id"));
                }
                return res;
            }
            case "itv/set_fav": {
                List<String> ids = new ArrayList<>();
                for (String id : q.getOrDefault("fav_ch", "").split(",")) {
                    if (!id.trim().isEmpty()) {
                        ids.add(id.trim());
                    }
                }
                favourites.put(mac, ids);
                return true;
            }
            case "itv/create_link": {
                Matcher m = CHANNEL_CMD.matcher(q.getOrDefault("cmd", ""));
                JSONObject c = m.find() ? data.find("channels", "id", m.group(1)) : null;
                return link(c == null ? null : c.getString("id"), c == null ? null : portal + "/live/" + c.getString("id") + ".ts");
            }
            case "itv/get_short_epg": {
                JSONObject c = data.find("channels", "id", q.get("ch_id"));
                JSONArray res = new JSONArray();
                for (Catalog.Programme p : c == null ? new ArrayList<Catalog.Programme>() : data.fromNow(c, number(q.get("size"), 10))) {
                    res.put(programme(p));
                }
                return res;
            }
            case "epg/get_week": {
                JSONArray res = new JSONArray();
                LocalDate today = data.today();
                for (int d = -data.epgDays; d <= data.epgDays; d++) {
                    LocalDate day = today.plusDays(d);
                    JSONObject o = new JSONObject();
                    o.put("f_human", day.format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)));
                    o.put("f_mysql", day.toString());
                    o.put("today", d == 0 ? 1 : 0);
                    res.put(o);
                }
                return res;
            }
            case "epg/get_simple_data_table":
                return dataTable(q);
            case "tv_archive/create_link": {
                Matcher m = Pattern.compile("/media/(\\d+)\\.mpg").matcher(q.getOrDefault("cmd", ""));
                Catalog.Programme p = m.find() ? data.programme(Long.parseLong(m.group(1))) : null;
                boolean ok = p != null && data.archived(p);
                return link(ok ? p.channel.getString("id") : null,
                        ok ? portal + "/archive/" + p.channel.getString("id") + "/" + p.start + ".mpg" : null);
            }
            case "vod/get_categories":
            case "series/get_categories": {
                JSONArray res = new JSONArray();
                for (JSONObject g : data.list(call.startsWith("vod") ? "vod_categories" : "series_categories")) {
                    res.put(category(g));
                }
                return res;
            }
            case "vod/get_ordered_list":
            case "series/get_ordered_list": {
                if (q.containsKey("movie_id")) {
                    return data.page(tree(q, portal), number(q.get("p"), 1), o -> o);
                }
                List<JSONObject> list = data.filter(data.list(call.startsWith("vod") ? "movies" : "series"), "category",
                        q.get("category"), q.get("search"), q.get("abc"), "name".equals(q.get("sortby")) ? "name" : "added");
                return data.page(list, number(q.get("p"), 1), this::item);
            }
            case "vod/create_link":
                return vodLink(q.getOrDefault("cmd", ""), q.get("series"), portal);
            case "radio/get_ordered_list":
                return data.page(data.list("radio"), number(q.get("p"), 1), r -> radio(r, portal));
            case "stb/log":
            case "watchdog/get_events":
                return true;
            default:
                return null;
        }
    }

    /**
     * status 0 = the account may watch; 2 = no account for this MAC yet (log in with do_auth);
     * 1 = the account may not watch: blocked "1" (not active) or expire_billing_date passed (expired).
     */
    public JSONObject profile(String mac) throws JSONException {
        JSONObject a = account(mac);
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        if (a == null) {
            js.put("status", 2);
            js.put("blocked", "0");
            js.put("expire_billing_date", Catalog.NO_DATE);
            js.put("parent_password", "0000");
            return js;
        }
        boolean blocked = a.optBoolean("blocked");
        String expires = a.optString("expire_billing_date", Catalog.NO_DATE);
        js.put("login", a.optString("login"));
        js.put("status", blocked || data.expired(expires) ? 1 : 0);
        js.put("blocked", blocked ? "1" : "0");
        js.put("expire_billing_date", expires);
        js.put("parent_password", a.optString("parent_password", "0000"));
        return js;
    }

    public List<JSONObject> favouriteChannels(String mac) {
        List<JSONObject> res = new ArrayList<>();
        for (String id : favourites.getOrDefault(mac, new ArrayList<String>())) {
            JSONObject c = data.find("channels", "id", id);
            if (c != null) {
                res.add(c);
            }
        }
        return res;
    }

    public static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** {id, cmd} of a created link, or cmd "" with error when there is nothing to play. */
    public static JSONObject link(String id, String url) throws JSONException {
        JSONObject js = new JSONObject();
        if (url == null) {
            js.put("cmd", "");
            js.put("error", "nothing_to_play");
        } else {
            js.put("id", id);
            js.put("cmd", "ffmpeg " + url);
        }
        return js;
    }

    public JSONObject category(JSONObject g) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", g.getString("id"));
        o.put("title", g.getString("title"));
        o.put("alias", g.optString("alias", g.getString("title")));
        o.put("censored", g.optInt("censored"));
        return o;
    }

    public JSONObject channel(JSONObject c, String portal) throws JSONException {
        String id = c.getString("id");
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("number", c.getString("number"));
        o.put("name", c.getString("name"));
        o.put("cmd", c.optBoolean("tmp_link") ? "ffrt http://localhost/ch/" + id + "_" : "ffmpeg " + portal + "/live/" + id + ".ts");
        o.put("tv_genre_id", c.getString("genre"));
        o.put("use_http_tmp_link", c.optBoolean("tmp_link") ? "1" : "0");
        o.put("censored", c.optBoolean("censored") ? "1" : "0");
        o.put("logo", c.optString("logo"));
        o.put("archive", c.optBoolean("archive") ? "1" : "0");
        JSONObject cmd = new JSONObject();
        cmd.put("id", c.getInt("id"));
        o.put("cmds", new JSONArray().put(cmd));
        List<Catalog.Programme> now = data.fromNow(c, 1);
        o.put("cur_playing", now.isEmpty() ? "[No channel info]" : now.get(0).name);
        return o;
    }

    public JSONObject radio(JSONObject r, String portal) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", r.getString("id"));
        o.put("number", r.getString("number"));
        o.put("name", r.getString("name"));
        o.put("cmd", "ffmpeg " + portal + "/radio/" + r.getString("id") + ".mp3");
        o.put("use_http_tmp_link", "0");
        return o;
    }

    /** A movie or a series as a list item. Pictures are relative paths on this server. */
    public JSONObject item(JSONObject m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", m.getString("id"));
        o.put("cmd", "/media/" + m.getString("id") + ".mpg");
        o.put("category_id", m.getString("category"));
        o.put("name", m.getString("name"));
        o.put("description", m.optString("description"));
        o.put("screenshot_uri", "/images/" + m.optString("image"));
        o.put("censored", m.optBoolean("censored") ? "1" : "0");
        o.put("protocol", "");
        o.put("director", m.optString("director"));
        o.put("actors", m.optString("actors"));
        o.put("year", m.optString("year"));
        o.put("rating_imdb", m.optString("rating"));
        o.put("added", m.optString("added"));
        o.put("has_files", m.has("seasons") ? 1 : 0);
        if (m.has("series")) {
            o.put("series", m.getJSONArray("series"));
        }
        for (String key : new String[]{"age", "time", "tmdb_id"}) {
            if (m.has(key)) {
                o.put(key, m.getString(key));
            }
        }
        if (m.has("mpaa")) {
            o.put("rating_mpaa", m.getString("mpaa"));
        }
        return o;
    }

    /**
     * movie_id=<id>: season_id 0 → the seasons (a movie without seasons: its file); season_id
     * "<id>:<n>" with episode_id 0 → that season's episodes; episode_id "<id>:<n>:<e>" → its file.
     */
    public List<JSONObject> tree(Map<String, String> q, String portal) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        JSONObject m = data.item(q.get("movie_id"));
        if (m == null) {
            return res;
        }
        String id = m.getString("id");
        String[] season = q.getOrDefault("season_id", "0").split(":");
        String[] episode = q.getOrDefault("episode_id", "0").split(":");
        JSONArray seasons = m.optJSONArray("seasons");
        if (seasons == null) {
            res.add(file(m, id, m.getString("name"), "/media/" + id + ".mpg", portal + "/vod/" + id));
            return res;
        }
        for (int s = 0; s < seasons.length(); s++) {
            JSONObject se = seasons.getJSONObject(s);
            String n = se.getString("number");
            String seasonId = id + ":" + n;
            JSONArray eps = se.getJSONArray("episodes");
            if (season.length == 1 && season[0].equals("0")) {
                JSONObject o = node(m, seasonId, "Season " + n, seasonId, "/media/" + id + "_s" + n + ".mpg");
                JSONArray numbers = new JSONArray();
                for (int e = 1; e <= eps.length(); e++) {
                    numbers.put(String.valueOf(e));
                }
                o.put("series", numbers);
                o.put("is_season", true);
                res.add(o);
            } else if (season[season.length - 1].equals(n)) {
                for (int e = 1; e <= eps.length(); e++) {
                    String episodeId = seasonId + ":" + e;
                    String cmd = "/media/" + id + "_s" + n + "_e" + e + ".mpg";
                    if (episode.length == 1 && episode[0].equals("0")) {
                        JSONObject o = node(m, episodeId, eps.getString(e - 1), seasonId, cmd);
                        o.put("series_number", String.valueOf(e));
                        o.put("is_episode", true);
                        res.add(o);
                    } else if (episode[episode.length - 1].equals(String.valueOf(e))) {
                        JSONObject o = file(m, id + "_s" + n + "_e" + e, eps.getString(e - 1), cmd, portal + "/vod/" + id + "/" + n + "/" + e);
                        o.put("season_id", seasonId);
                        o.put("series_number", String.valueOf(e));
                        res.add(o);
                    }
                }
            }
        }
        return res;
    }

    public JSONObject node(JSONObject m, String id, String name, String seasonId, String cmd) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("video_id", m.getString("id"));
        o.put("series_id", m.getString("id"));
        o.put("season_id", seasonId);
        o.put("cmd", cmd);
        o.put("protocol", "");
        o.put("is_season", false);
        o.put("is_episode", false);
        o.put("is_file", false);
        return o;
    }

    public JSONObject file(JSONObject m, String id, String name, String cmd, String url) throws JSONException {
        JSONObject o = node(m, id, name, "0", cmd);
        o.put("url", url + "." + m.optString("ext", "mp4"));
        o.put("protocol", "custom");
        o.put("is_file", true);
        return o;
    }

    /** /media/<id>.mpg, /media/<id>_s<n>.mpg with series=<episode>, or /media/<id>_s<n>_e<e>.mpg. */
    public JSONObject vodLink(String cmd, String series, String portal) throws JSONException {
        Matcher m = MEDIA_CMD.matcher(cmd);
        JSONObject item = m.find() ? data.item(m.group(1)) : null;
        if (item == null) {
            return link(null, null);
        }
        String id = item.getString("id");
        String ext = "." + item.optString("ext", "mp4");
        JSONArray seasons = item.optJSONArray("seasons");
        if (m.group(2) == null) {
            String part = item.has("series") && number(series, 0) >= 1 ? "/" + series : "";
            return link(id, seasons == null ? portal + "/vod/" + id + part + ext : null);
        }
        int episode = number(m.group(3) != null ? m.group(3) : series, 0);
        for (int s = 0; seasons != null && s < seasons.length(); s++) {
            JSONObject se = seasons.getJSONObject(s);
            if (se.getString("number").equals(m.group(2)) && episode >= 1 && episode <= se.getJSONArray("episodes").length()) {
                return link(id, portal + "/vod/" + id + "/" + m.group(2) + "/" + episode + ext);
            }
        }
        return link(null, null);
    }

    /** One page of a channel's programmes of a day; p 0 or none = the page of the programme on air. */
    public JSONObject dataTable(Map<String, String> q) throws JSONException {
        JSONObject c = data.find("channels", "id", q.get("ch_id"));
        List<Catalog.Programme> day = new ArrayList<>();
        if (c != null) {
            day = data.day(c, q.containsKey("date") ? LocalDate.parse(q.get("date")) : data.today());
        }
        int onAir = -1;
        for (int i = 0; i < day.size(); i++) {
            if (day.get(i).start <= data.now() && day.get(i).end > data.now()) {
                onAir = i;
            }
        }
        int p = number(q.get("p"), 0);
        if (p < 1) {
            p = onAir < 0 ? 1 : onAir / data.pageSize + 1;
        }
        List<JSONObject> items = new ArrayList<>();
        for (Catalog.Programme pr : day) {
            items.add(programme(pr));
        }
        JSONObject js = data.page(items, p, o -> o);
        js.put("cur_page", p);
        js.put("selected_item", onAir >= 0 && onAir / data.pageSize + 1 == p ? onAir % data.pageSize + 1 : 0);
        return js;
    }

    public JSONObject programme(Catalog.Programme p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(p.id()));
        o.put("ch_id", p.channel.getString("id"));
        o.put("name", p.name);
        o.put("descr", p.descr);
        o.put("time", data.format(p.start, "yyyy-MM-dd HH:mm:ss"));
        o.put("time_to", data.format(p.end, "yyyy-MM-dd HH:mm:ss"));
        o.put("duration", String.valueOf(p.end - p.start));
        o.put("real_id", p.channel.getString("id") + "_" + p.start);
        o.put("category", "");
        o.put("start_timestamp", String.valueOf(p.start));
        o.put("stop_timestamp", String.valueOf(p.end));
        o.put("t_time", data.format(p.start, "HH:mm"));
        o.put("t_time_to", data.format(p.end, "HH:mm"));
        o.put("mark_archive", data.archived(p) ? 1 : 0);
        return o;
    }
}
