// Stand-in server (stubs/server): the data file and what both APIs compute from it (lists, filters,
// paging, the EPG built from each channel's daily schedule, account status). See stubs/README.md.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog {
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final String NO_DATE = "0000-00-00 00:00:00";

    public final JSONObject data;
    public final ZoneId zone;
    public final int pageSize;
    public final int epgDays;

    public Catalog(JSONObject data) throws JSONException {
        this.data = data;
        this.zone = ZoneId.of(data.getString("timezone"));
        this.pageSize = data.getInt("page_size");
        this.epgDays = data.getInt("epg_days");
    }

    public static Catalog load() throws IOException, JSONException {
        InputStream in = Catalog.class.getResourceAsStream("/stubs/server/data.json");
        if (in == null) {
            throw new IOException("stubs/server/data.json is not on the class path");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return new Catalog(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
    }

    public List<JSONObject> list(String key) {
        List<JSONObject> res = new ArrayList<>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            res.add(a.optJSONObject(i));
        }
        return res;
    }

    public JSONObject find(String key, String field, String value) {
        for (JSONObject o : list(key)) {
            if (o.optString(field).equalsIgnoreCase(value == null ? "" : value)) {
                return o;
            }
        }
        return null;
    }

    /** A movie or a series by id (ids are unique across both). */
    public JSONObject item(String id) {
        JSONObject o = find("movies", "id", id);
        return o != null ? o : find("series", "id", id);
    }

    public long now() {
        return Instant.now().getEpochSecond();
    }

    public long epoch(String dateTime) {
        return LocalDateTime.parse(dateTime, DATE_TIME).atZone(zone).toEpochSecond();
    }

    public String format(long epoch, String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(Instant.ofEpochSecond(epoch).atZone(zone));
    }

    public LocalDate today() {
        return LocalDate.now(zone);
    }

    /** A date of "0000-00-00 00:00:00" or "" never ends. */
    public boolean expired(String dateTime) {
        return dateTime != null && !dateTime.isEmpty() && !dateTime.equals(NO_DATE) && epoch(dateTime) < now();
    }

    /**
     * Category filter ("*" or none = all), text search (search=, anywhere in the name, any case),
     * first letter (abc=, "*" = all), then sort: "name" ascending, "number" by number, else
     * "added" newest first.
     */
    public List<JSONObject> filter(List<JSONObject> items, String categoryKey, String category, String search,
                                   String letter, String sortBy) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : items) {
            if (category != null && !category.isEmpty() && !category.equals("*") && !o.optString(categoryKey).equals(category)) {
                continue;
            }
            String name = o.optString("name").toLowerCase(Locale.ROOT);
            if (search != null && !search.isEmpty() && !name.contains(search.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (letter != null && !letter.isEmpty() && !letter.equals("*") && !name.startsWith(letter.toLowerCase(Locale.ROOT))) {
                continue;
            }
            res.add(o);
        }
        if ("name".equals(sortBy)) {
            res.sort(Comparator.comparing(o -> o.optString("name").toLowerCase(Locale.ROOT)));
        } else if ("number".equals(sortBy)) {
            res.sort(Comparator.comparingInt(o -> o.optInt("number")));
        } else if ("added".equals(sortBy)) {
            res.sort(Comparator.comparing((JSONObject o) -> o.optString("added")).reversed());
        }
        return res;
    }

    /** Page p (1-based; below 1 = 1) of the list: {total_items, max_page_items, data}. */
    public JSONObject page(List<JSONObject> items, int p, ToJson toJson) throws JSONException {
        int from = Math.max(p, 1) * pageSize - pageSize;
        JSONArray page = new JSONArray();
        for (int i = from; i < items.size() && i < from + pageSize; i++) {
            page.put(toJson.apply(items.get(i)));
        }
        JSONObject js = new JSONObject();
        js.put("total_items", items.size());
        js.put("max_page_items", pageSize);
        js.put("data", page);
        return js;
    }

    public interface ToJson {
        JSONObject apply(JSONObject item) throws JSONException;
    }

    public static class Programme {
        public JSONObject channel;
        public long start;
        public long end;
        public String name;
        public String descr;

        /** Programme id: start time and channel id in one number. */
        public long id() {
            return start * 10000 + channel.optInt("id");
        }
    }

    /** The programmes that start on the day, from the channel's daily schedule. */
    public List<Programme> day(JSONObject channel, LocalDate date) {
        List<Programme> res = new ArrayList<>();
        JSONArray epg = channel.optJSONArray("epg");
        for (int i = 0; epg != null && i < epg.length(); i++) {
            JSONObject e = epg.optJSONObject(i);
            Programme p = new Programme();
            p.channel = channel;
            p.name = e.optString("name");
            p.descr = e.optString("descr");
            p.start = at(date, e.optString("start"));
            p.end = i + 1 < epg.length() ? at(date, epg.optJSONObject(i + 1).optString("start"))
                    : at(date.plusDays(1), epg.optJSONObject(0).optString("start"));
            res.add(p);
        }
        return res;
    }

    public long at(LocalDate date, String hhmm) {
        return date.atTime(LocalTime.parse(hhmm)).atZone(zone).toEpochSecond();
    }

    /** Programmes from epg_days before today to epg_days after, oldest first. */
    public List<Programme> window(JSONObject channel) {
        List<Programme> res = new ArrayList<>();
        for (int d = -epgDays - 1; d <= epgDays; d++) {
            res.addAll(day(channel, today().plusDays(d)));
        }
        return res;
    }

    /** The programme on air now and the ones after it, at most limit. */
    public List<Programme> fromNow(JSONObject channel, int limit) {
        List<Programme> res = new ArrayList<>();
        for (Programme p : window(channel)) {
            if (p.end > now() && res.size() < limit) {
                res.add(p);
            }
        }
        return res;
    }

    public Programme programme(long id) {
        JSONObject ch = find("channels", "id", String.valueOf(id % 10000));
        for (Programme p : ch == null ? new ArrayList<Programme>() : window(ch)) {
            if (p.id() == id) {
                return p;
            }
        }
        return null;
    }

    /** Ended, on a channel that records, and no older than epg_days. */
    public boolean archived(Programme p) {
        return p.channel.optBoolean("archive") && p.end <= now() && p.start >= now() - epgDays * 86400L;
    }
}
