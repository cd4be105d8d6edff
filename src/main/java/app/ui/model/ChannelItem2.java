package app.ui.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * A series of the player API. added is its last change as "MM-dd-yyyy HH:mm:ss".
 */
public class ChannelItem2 {
    public String id;
    public String number;
    public String name;
    public String logo;
    public String categoryId;
    public String rating;
    public String releaseDate;
    public String trailer;
    public String added;

    /**
     * Reads one get_series item; the calendar turns last_modified (unix seconds) into added.
     */
    public static ChannelItem2 fromJson(JSONObject json, Calendar calendar) {
        ChannelItem2 item = new ChannelItem2();
        item.id = json.optString("series_id");
        item.number = json.optString("num");
        item.name = json.optString("name");
        item.logo = json.optString("cover");
        item.categoryId = json.optString("category_id");
        item.rating = json.optString("rating");
        item.releaseDate = json.optString("releaseDate");
        item.trailer = json.optString("youtube_trailer");
        try {
            calendar.setTimeInMillis(Long.parseLong(json.optString("last_modified")) * 1000L);
            item.added = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(calendar.getTime());
        } catch (NumberFormatException e) {
            item.added = null;
        }
        return item;
    }
}
