package app.ui.model;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * One programme of a player-API short EPG reply: start and end as clock text, title and
 * description decoded from Base64.
 */
public class EpgEntry {
    public String start;
    public String end;
    public String title;
    public String description;
    public String image;

    public static EpgEntry read(JSONObject json) throws Exception {
        EpgEntry entry = new EpgEntry();
        entry.title = new String(Base64.decode(json.getString("title"), Base64.DEFAULT), "UTF-8");
        entry.description = new String(Base64.decode(json.optString("description", ""), Base64.DEFAULT), "UTF-8");
        entry.image = json.optString("image", "");
        return entry;
    }

    /**
     * Times as the server wrote them, formatted with clock.
     */
    public static EpgEntry fromJson(JSONObject json, SimpleDateFormat clock) {
        try {
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            EpgEntry entry = read(json);
            entry.start = clock.format(server.parse(json.getString("start")));
            entry.end = clock.format(server.parse(json.getString("end")));
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Times moved from the server's zone to the local one and formatted with clock. A programme
     * that ended before now (the calendar's time) gives null. today and date are the caller's
     * day and its format.
     */
    public static EpgEntry fromJson(JSONObject json, ZoneId serverZone, ZoneId localZone, Calendar now, DateTimeFormatter clock, String today, DateTimeFormatter date) {
        try {
            DateTimeFormatter server = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            ZonedDateTime start = LocalDateTime.parse(json.getString("start"), server).atZone(serverZone).withZoneSameInstant(localZone);
            ZonedDateTime end = LocalDateTime.parse(json.getString("end"), server).atZone(serverZone).withZoneSameInstant(localZone);
            if (end.toInstant().toEpochMilli() < now.getTimeInMillis())
                return null;
            EpgEntry entry = read(json);
            entry.start = start.format(clock);
            entry.end = end.format(clock);
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
