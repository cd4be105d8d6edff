package app.ui.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * A VOD stream of the player API. date is the added time as "MM-dd-yyyy HH:mm:ss".
 */
public class ChannelInfo {
    public String streamId;
    public String name;
    public String number;
    public String logo;
    public String categoryId;
    public String rating;
    public String added;
    public String date;

    /**
     * Reads one get_vod_streams item; the calendar turns its added time (unix seconds) into date.
     */
    public static ChannelInfo fromJson(JSONObject json, Calendar calendar) {
        ChannelInfo info = new ChannelInfo();
        info.streamId = json.optString("stream_id");
        info.name = json.optString("name");
        info.number = json.optString("num");
        info.logo = json.optString("stream_icon");
        info.categoryId = json.optString("category_id");
        info.rating = json.optString("rating");
        info.added = json.optString("added");
        try {
            calendar.setTimeInMillis(Long.parseLong(info.added) * 1000L);
            info.date = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(calendar.getTime());
        } catch (NumberFormatException e) {
            info.date = null;
        }
        return info;
    }
}
