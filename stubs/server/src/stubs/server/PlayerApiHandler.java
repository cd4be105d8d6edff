// Stand-in server (stubs/server): the player API, /player_api.php (GET query or POST form) with
// username, password and action. Wrong user or password answers {"user_info":{"auth":0}}; an
// account that is not Active gets its login reply to every action. See stubs/README.md.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerApiHandler implements HttpHandler {
    public final Catalog data;

    public PlayerApiHandler(Catalog data) {
        this.data = data;
    }

    public static JSONObject account(Catalog data, String username, String password) {
        JSONObject a = data.find("player_accounts", "username", username);
        return a != null && a.optString("password").equals(password) ? a : null;
    }

    /** "Disabled" when not enabled, "Expired" when exp_date has passed, else "Active". */
    public String status(JSONObject a) {
        if (!a.optBoolean("enabled", true)) {
            return "Disabled";
        }
        return data.expired(a.optString("exp_date")) ? "Expired" : "Active";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StubServer.params(ex);
            JSONObject a = account(data, q.get("username"), q.get("password"));
            String action = q.getOrDefault("action", "");
            Object res;
            if (a == null) {
                JSONObject info = new JSONObject();
                info.put("auth", 0);
                res = new JSONObject().put("user_info", info);
            } else if (action.isEmpty() || !status(a).equals("Active")) {
                res = login(ex, a);
            } else {
                res = answer(action, q, StubServer.base(ex));
            }
            if (res == null) {
                StubServer.send(ex, 400, "text/plain", ("Unknown action " + action).getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.json(ex, 200, res);
            }
        } catch (Exception e) {
            StubServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public JSONObject login(HttpExchange ex, JSONObject a) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("username", a.getString("username"));
        info.put("password", a.getString("password"));
        info.put("auth", 1);
        info.put("status", status(a));
        String exp = a.optString("exp_date");
        info.put("exp_date", exp.isEmpty() || exp.equals(Catalog.NO_DATE) ? JSONObject.NULL : String.valueOf(data.epoch(exp)));
        String host = StubServer.base(ex).substring("http://".length());
        int colon = host.lastIndexOf(':');
        JSONObject server = new JSONObject();
        server.put("url", colon > host.lastIndexOf(']') ? host.substring(0, colon) : host);
        server.put("port", String.valueOf(ex.getLocalAddress().getPort()));
        server.put("https_port", "0");
        server.put("server_protocol", "http");
        server.put("timezone", data.zone.getId());
        return new JSONObject().put("user_info", info).put("server_info", server);
    }

    public Object answer(String action, Map<String, String> q, String base) throws JSONException {
        String category = q.get("category_id");
        switch (action) {
            case "get_live_categories":
                return categories("genres");
            case "get_vod_categories":
                return categories("vod_categories");
            case "get_series_categories":
                return categories("series_categories");
            case "get_live_streams": {
                JSONArray res = new JSONArray();
                for (JSONObject c : data.filter(data.list("channels"), "genre", category, null, null, "number")) {
                    JSONObject o = new JSONObject();
                    o.put("num", c.getInt("number"));
                    o.put("name", c.getString("name"));
                    o.put("stream_type", "live");
                    o.put("stream_id", c.getInt("id"));
                    o.put("stream_icon", c.optString("logo").isEmpty() ? "" : base + "/images/" + c.getString("logo"));
                    o.put("category_id", c.getString("genre"));
                    o.put("tv_archive", c.optBoolean("archive") ? 1 : 0);
                    o.put("tv_archive_duration", c.optBoolean("archive") ? data.epgDays : 0);
                    res.put(o);
                }
                return res;
            }
            case "get_vod_streams": {
                JSONArray res = new JSONArray();
                List<JSONObject> movies = data.list("movies");
                for (JSONObject m : data.filter(movies, "category", category, null, null, null)) {
                    JSONObject o = new JSONObject();
                    o.put("num", movies.indexOf(m) + 1);
                    o.put("name", m.getString("name"));
                    o.put("stream_type", "movie");
                    o.put("stream_id", m.getInt("id"));
                    o.put("stream_icon", base + "/images/" + m.optString("image"));
                    o.put("rating", m.optString("rating"));
                    o.put("added", String.valueOf(data.epoch(m.getString("added"))));
                    o.put("category_id", m.getString("category"));
                    o.put("container_extension", m.optString("ext", "mp4"));
                    res.put(o);
                }
                return res;
            }
            case "get_vod_info": {
                JSONObject m = data.find("movies", "id", q.get("vod_id"));
                if (m == null) {
                    return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
                }
                JSONObject info = details(m, base);
                info.put("movie_image", base + "/images/" + m.optString("image"));
                info.put("releasedate", m.optString("year"));
                int minutes = m.optInt("time");
                info.put("duration_secs", minutes * 60);
                info.put("duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60));
                info.put("age", m.optString("age"));
                info.put("tmdb_id", m.optString("tmdb_id"));
                JSONObject movieData = new JSONObject();
                movieData.put("stream_id", m.getInt("id"));
                movieData.put("name", m.getString("name"));
                movieData.put("category_id", m.getString("category"));
                movieData.put("container_extension", m.optString("ext", "mp4"));
                return new JSONObject().put("info", info).put("movie_data", movieData);
            }
            case "get_series": {
                JSONArray res = new JSONArray();
                List<JSONObject> series = data.list("series");
                for (JSONObject s : data.filter(series, "category", category, null, null, null)) {
                    JSONObject o = details(s, base);
                    o.put("num", series.indexOf(s) + 1);
                    o.put("name", s.getString("name"));
                    o.put("series_id", s.getInt("id"));
                    o.put("cover", base + "/images/" + s.optString("image"));
                    o.put("releaseDate", s.optString("year"));
                    o.put("last_modified", String.valueOf(data.epoch(s.getString("added"))));
                    o.put("category_id", s.getString("category"));
                    res.put(o);
                }
                return res;
            }
            case "get_series_info":
                return seriesInfo(data.find("series", "id", q.get("series_id")), base);
            case "get_short_epg":
            case "get_simple_data_table": {
                JSONObject c = data.find("channels", "id", q.get("stream_id"));
                JSONArray res = new JSONArray();
                List<Catalog.Programme> list = c == null ? new java.util.ArrayList<Catalog.Programme>()
                        : action.equals("get_short_epg") ? data.fromNow(c, PortalHandler.number(q.get("limit"), 4)) : data.window(c);
                for (Catalog.Programme p : list) {
                    res.put(listing(p, action.equals("get_simple_data_table")));
                }
                return new JSONObject().put("epg_listings", res);
            }
            default:
                return null;
        }
    }

    public JSONArray categories(String key) throws JSONException {
        JSONArray res = new JSONArray();
        for (JSONObject g : data.list(key)) {
            JSONObject o = new JSONObject();
            o.put("category_id", g.getString("id"));
            o.put("category_name", g.getString("title"));
            o.put("parent_id", 0);
            res.put(o);
        }
        return res;
    }

    /** The description fields that movies and series share. */
    public JSONObject details(JSONObject m, String base) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("plot", m.optString("description"));
        o.put("cast", m.optString("actors"));
        o.put("director", m.optString("director"));
        JSONObject category = data.find(m.has("seasons") ? "series_categories" : "vod_categories", "id", m.optString("category"));
        o.put("genre", category == null ? "" : category.getString("title"));
        o.put("rating", m.optString("rating"));
        o.put("youtube_trailer", m.optString("trailer"));
        JSONArray backdrops = new JSONArray();
        JSONArray paths = m.optJSONArray("backdrops");
        for (int i = 0; paths != null && i < paths.length(); i++) {
            backdrops.put(base + "/images" + paths.getString(i));
        }
        o.put("backdrop_path", backdrops);
        return o;
    }

    /** seasons[], info{}, episodes{"<season>": [{id, episode_num, title, container_extension, info{}}]}. */
    public Object seriesInfo(JSONObject s, String base) throws JSONException {
        if (s == null) {
            return new JSONObject().put("seasons", new JSONArray()).put("info", new JSONArray()).put("episodes", new JSONArray());
        }
        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONArray list = s.optJSONArray("seasons");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject se = list.getJSONObject(i);
            int n = se.getInt("number");
            JSONArray names = se.getJSONArray("episodes");
            seasons.put(new JSONObject().put("season_number", n).put("name", "Season " + n).put("episode_count", names.length()));
            JSONArray eps = new JSONArray();
            for (int e = 1; e <= names.length(); e++) {
                JSONObject ep = new JSONObject();
                ep.put("id", String.valueOf(s.getInt("id") * 10000 + n * 100 + e));
                ep.put("episode_num", e);
                ep.put("title", names.getString(e - 1));
                ep.put("container_extension", s.optString("ext", "mp4"));
                ep.put("season", n);
                ep.put("info", new JSONObject().put("duration", "00:45:00").put("duration_secs", 2700)
                        .put("movie_image", base + "/images/" + s.optString("image")));
                eps.put(ep);
            }
            episodes.put(String.valueOf(n), eps);
        }
        JSONObject info = details(s, base);
        info.put("name", s.getString("name"));
        info.put("cover", base + "/images/" + s.optString("image"));
        info.put("releaseDate", s.optString("year"));
        info.put("category_id", s.getString("category"));
        return new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes);
    }

    /** Title and description in Base64 (UTF-8); times in the server's time zone. */
    public JSONObject listing(Catalog.Programme p, boolean archive) throws JSONException {
        Base64.Encoder b64 = Base64.getEncoder();
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(p.id()));
        o.put("epg_id", p.channel.getString("id"));
        o.put("channel_id", p.channel.getString("id"));
        o.put("title", b64.encodeToString(p.name.getBytes(StandardCharsets.UTF_8)));
        o.put("description", b64.encodeToString(p.descr.getBytes(StandardCharsets.UTF_8)));
        o.put("lang", "en");
        o.put("start", data.format(p.start, "yyyy-MM-dd HH:mm:ss"));
        o.put("end", data.format(p.end, "yyyy-MM-dd HH:mm:ss"));
        o.put("start_timestamp", String.valueOf(p.start));
        o.put("stop_timestamp", String.valueOf(p.end));
        if (archive) {
            o.put("has_archive", data.archived(p) ? 1 : 0);
            o.put("now_playing", p.start <= data.now() && p.end > data.now() ? 1 : 0);
        }
        return o;
    }
}
