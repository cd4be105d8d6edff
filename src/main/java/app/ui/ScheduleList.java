/*
 * Holds schedule entries parsed from JSON, either as a flat list under "js" or as a page under
 * "js" with paging counters and a "data" array. addItem reads each entry, reformats 24-hour start
 * and end times into 12-hour form with a marker, and fills in a default command for archived
 * entries. It then appends the entry to items. Both parsers drop an entry whose fields are missing
 * or not numeric and carry on with the rest.
 */
package app.ui;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.text.LogHelper;

public class ScheduleList implements Serializable {
    /**
     * Filled in JSON order by addItem; entries that fail to parse are left out.
     */
    public Vector<Item> items = new Vector<Item>();
    public int curPage;
    public int selectedItem;
    public int pageIndex;
    public int totalItems;
    public int maxPageItems;
    public Date lastUpdate = new Date();
    /**
     * Instance fields, not static, so each ScheduleList has its own formatters.
     */
    public SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
    public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

    /**
     * Shared result slot for formatTime: when a parse fails, formatTime returns the value left
     * from the previous call, or null on the first.
     */
    public String formattedTime;

    /**
     * Converts a 24-hour "HH:mm" string to one with a marker, e.g. "19:30" becomes "07:30 PM" in
     * an English locale.
     */
    public final String formatTime(String stime){
        try{
            // short format
            Date d0 = shortTimeFormat.parse(stime);
            formattedTime = timeFormat.format(d0);
        }catch(Exception e){
            e.printStackTrace();
        }
        return formattedTime;
    }

    /**
     * Throws JSONException for any missing required key, and NumberFormatException for a
     * non-integer ch_id, duration or timestamp, or one beyond int range. Either exception stops
     * the item from being added.
     */
    public void addItem(JSONObject e) throws JSONException {
        Item item = new Item();
        item.title = e.getString("name");
        item.description = e.getString("descr");
        item.itemId = e.getString("id");
        // chId, time_to, real_id, category and both timestamps are parsed only as checks: their
        // values are dropped, but a bad value still rejects the item.
        int chId = Integer.parseInt(e.getString("ch_id"));
        item.time = e.getString("time");
        String time_to = e.getString("time_to");
        item.duration = Integer.parseInt(e.getString("duration"));
        String real_id = e.getString("real_id");
        String category = e.getString("category");
        int start_ts = Integer.parseInt(e.getString("start_timestamp"));
        int end_ts = Integer.parseInt(e.getString("stop_timestamp"));

        // The raw copies keep the server text unchanged; startTime and endTime below may be
        // rewritten.
        item.startTimeRaw = e.getString("t_time");
        item.endTimeRaw = e.getString("t_time_to");

        item.startTime  = e.getString("t_time");
        item.endTime  = e.getString(("t_time_to"));


        // check if am/pm included in the original
        if((!item.startTime.contains("PM") && !item.startTime.contains("pm"))
                && !item.startTime.contains("AM") && !item.startTime.contains("am")){
            // Only times with no AM/PM marker in upper or lower case are converted. For example,
            // "19:30" is converted, while "7:30 PM" is kept as sent.
            item.startTime = formatTime(item.startTime);
        }

        if((!item.endTime.contains("PM") && (!item.endTime.contains("pm")))
                && !item.endTime.contains("AM") && !item.endTime.contains("am")){
           // The end time is converted the same way, through the same formattedTime field.
           item.endTime = formatTime(item.endTime);
        }


        // Optional fields: when a key is absent, command stays null and open and markArchive stay
        // 0.
        if(e.has("cmd")) {
            item.command = e.getString("cmd");
        }

        if(e.has("open")) {
            item.open = e.getInt("open");
        }

        if(e.has("mark_archive")) {
            item.markArchive = e.getInt("mark_archive");
        }
        // An explicit cmd always wins. Only an archived entry without one gets a command built by
        // LogHelper from "auto /media/", the item id and ".mpg".
        if(item.markArchive == 1 && item.command == null) {
            item.command = LogHelper.join(LogHelper.newBuilder("auto /media/"), item.itemId, ".mpg");
        }
        items.add(item);
    }

    /**
     * An inner, non-static class, so each Item holds a reference to its ScheduleList; both
     * implement Serializable, so the list is serialized along with it.
     */
    public class Item implements Serializable {
        public String title;
        public String description;
        public String itemId;
        public String time;
        public String startTime;
        public String endTime;
        public int duration;
        public String command;
        public int open;
        public int markArchive;
        public String startTimeRaw;
        public String endTimeRaw;
    }

    /**
     * Throws only if "js" is missing or is not an array; any single bad entry is skipped without
     * logging.
     */
    public static ScheduleList parseItems(JSONObject response) throws JSONException {
        ScheduleList res = new ScheduleList();
        JSONArray sheduleData = response.getJSONArray("js");
        for (int i = 0; i < sheduleData.length(); i++) {
            try {
                res.addItem(sheduleData.getJSONObject(i));
            } catch (Exception e) {
                continue;
            }
        }
        return res;
    }

    /**
     * Throws if "js" or any of the four counters or the "data" array is missing. A bad entry
     * inside "data" is printed and skipped.
     */
    public static ScheduleList parsePage(JSONObject response) throws JSONException {
        ScheduleList res = new ScheduleList();
        JSONObject js = response.getJSONObject("js");
        res.curPage = js.getInt("cur_page");
        res.selectedItem = js.getInt("selected_item");
        res.totalItems = js.getInt("total_items");
        res.maxPageItems = js.getInt("max_page_items");

        JSONArray sheduleData = js.getJSONArray("data");
        for (int i = 0; i < sheduleData.length(); i++) {
            try {
                res.addItem(sheduleData.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // pageIndex starts equal to the server's cur_page.
        res.pageIndex = res.curPage;
        return res;
    }
}
