/*
 * Builds Channel objects from server JSON, registers each one in two static lookups keyed by name
 * and by number, and appends it to its Category's channel list. fromJsonWithCategory reads the
 * full field set and picks the category from the caller's key, while fromJson reads only id, cmd,
 * name and number. Both methods share the static maps and the Category lists, which keep their
 * entries until clearAll. Parse errors are logged, and the partly filled Channel is still
 * returned.
 */
package app.ui;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements Serializable {
    public int id;

    /**
     * Last id handed out by fromJsonWithCategory, used to number channels whose id is the text
     * "null"; fromJson never changes it.
     */
    public static int lastAssignedId = 0;

    public String name;


    public String number;
    public String logo;
    public String subtitle;
    public String description;
    public String icon;
    public String currentProgram = "";
    public int position;

    public String cmd;
    public int cmdId;
    public String category;
    public String genreId;
    public boolean useHttpTmpLink;
    public String archive;

    public boolean locked;

    public ScheduleList epg;
    /** Left out of AppState's lists when true. */
    public boolean hidden;
    /** Elapsed share of the current programme (0-100) and its length as text, set by the player. */
    public int progress;
    public String durationText = "";

    /**
     * A later channel with the same name replaces the earlier entry, and channelsByNumber behaves
     * the same way with numbers.
     */
    public static Map<String, Channel> channelsByName = new HashMap<>();

    public static Map<String, Channel> channelsByNumber = new HashMap<>();

    @Override
    public boolean equals(Object rhs) {
        if (rhs == this)
            return true;

        if (!(rhs instanceof Channel))
            return false;

        // Channels are equal by name alone, so a Channel whose name is null equals only itself.
        return ((Channel)rhs).name != null && ((Channel)rhs).name.equals(this.name);
    }

    public Channel() {
    }

    public static Channel fromJsonWithCategory(JSONObject json, String host, String protocol, String key) {
        Channel obj = new Channel();
        Category channelCat = null;
        try {
            /**
             * Read the channel fields from the JSON object.
             */
            if (json.getString("id") != null && !json.getString("id").equals("null")) {
                obj.id = Integer.parseInt(json.getString("id"));
            } else {
                obj.id = lastAssignedId + 1;
            }

            // This is stored for parsed ids too, so the next fallback continues from the last
            // channel read, not from the highest id seen.
            lastAssignedId = obj.id;

            // The number is queued before the other fields are read, so it stays queued even if a
            // later field fails to parse.
            AppState.pendingQueue.add(json.getString("number"));

            obj.subtitle = "";
            obj.position = 0;
            obj.description = "";
            // getString throws JSONException for a missing key; the outer catch then ends parsing
            // and returns the object with only the fields set so far.
            obj.cmd = json.getString("cmd");
            obj.genreId = json.getString("tv_genre_id");

            if (json.has("name")) {
                obj.name = json.getString("name");
            }

            if(Integer.parseInt(json.getString("use_http_tmp_link")) == 1)
                obj.useHttpTmpLink = true;
            else
                obj.useHttpTmpLink = false;
            // A cmd that points at localhost always uses the temporary link, whatever
            // use_http_tmp_link says.
            if(obj.cmd.contains("http://localhost"))
                obj.useHttpTmpLink = true;

            // Locked when censored is "1"; otherwise an optional lock field of "1" locks it, and
            // the adult category check below can lock it in either case.
            if (json.getString("censored").equals("1")) {
                obj.locked = true;
            }    else {
                obj.locked = false;
            }

            if(!obj.locked && json.has("lock")) {
                if(json.getString("lock").equals("1"))
                    obj.locked = true;
                else
                    obj.locked = false;
            }
            Log.d("Channel", "fromJSON: called " + key);
            // The key ALL puts every channel under the category with id "*". Other keys use the
            // channel's genre and fall back to the title "All" when no category matches, and
            // channelCat then stays null, so the channel joins no list.
            if (key.equalsIgnoreCase("ALL")) {
                channelCat = Category.getById("*");

                if (channelCat != null) {
                    obj.category = channelCat.title;
                }
            } else {
                channelCat = Category.getById(obj.genreId);
                obj.category = (channelCat == null) ? "All" : channelCat.title;
            }

            // The comparison ignores case, so "For Adults" also locks the channel.
            if("for adults".equalsIgnoreCase(obj.category)) {
                obj.locked = true;
            }

            String logoUrl = json.getString("logo");
            if (logoUrl != null && !logoUrl.isEmpty()) {
                // Absolute http or https logo URLs are kept unchanged. A bare file name is joined
                // to the scheme, host and protocol path under the 320-size logos folder.
                if (logoUrl.startsWith("http://") || logoUrl.startsWith("https://")) {
                    obj.logo = logoUrl;
                } else {
                    obj.logo = StalkerProtocol.scheme + "://" + host + protocol + "/misc/logos/320/" + logoUrl;
                    String iconUrl = StalkerProtocol.scheme + "://" + host + protocol + "/misc/logos/240/" + logoUrl;
                }
            } else {
                obj.logo = "";
            }

            obj.number = json.getString("number");

            obj.archive = json.getString("archive");


            // Only the first entry of cmds supplies cmdId; if that entry is missing or malformed,
            // the error is logged and cmdId stays 0.
            if(json.has("cmds")) {
                try {
                    JSONArray cmds = json.getJSONArray("cmds");
                    obj.cmdId = cmds.getJSONObject(0).getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            obj.currentProgram = json.getString("cur_playing");
            // Any current-programme text that contains this placeholder is replaced by an empty
            // string.
            if (obj.currentProgram.contains("No channel info")) {
                obj.currentProgram = "";
            }

            try {
                // HashMap accepts a null key, so a channel without a name is stored under null.
                channelsByName.put(obj.name, obj);
            } catch (Exception ex) {
                // ok ...
            }

            try {
                channelsByNumber.put(obj.number, obj);
            } catch (Exception ex) {
                // ok ...
            }

            // Channels parsed for the FAV key are not added to category lists, and a null category
            // adds them nowhere.
            if (!key.equalsIgnoreCase("FAV") && null != channelCat) {
                channelCat.channels.add(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    /**
     * Shorter parse that reads id, cmd, name and number, with use_http_tmp_link optional. Unlike
     * fromJsonWithCategory it leaves lastAssignedId and the pending queue alone, and a non-numeric
     * id throws and ends parsing.
     */
    public static Channel fromJson(JSONObject json) {
        Channel obj = new Channel();
        try {

            obj.id = Integer.parseInt(json.getString("id"));
            obj.cmd = json.getString("cmd");
            obj.name = json.getString("name");

            if(json.has("use_http_tmp_link") && Integer.parseInt(json.getString("use_http_tmp_link")) == 1)
                obj.useHttpTmpLink = true;
            else
                obj.useHttpTmpLink = false;
            if(obj.cmd.contains("http://localhost"))
                obj.useHttpTmpLink = true;

            // No matching category gives the title "All" and no list to join; a "for adults" title
            // locks the channel.
            Category channelCat = Category.getById(obj.genreId);
            obj.category = (channelCat == null) ? "All" : channelCat.title;
            if(obj.category.equalsIgnoreCase("for adults")) {
                obj.locked = true;
            }
            obj.number = json.getString("number");

            try {
                channelsByName.put(obj.name, obj);
            } catch (Exception ex) {
                // ok ...
            }

            try {
                channelsByNumber.put(obj.number, obj);
            } catch (Exception ex) {
                // ok ...
            }

            if (null != channelCat) {
                channelCat.channels.add(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    /**
     * Returns null when no channel with that number has been parsed since the last clearAll.
     */
    public static Channel findByNumber(String key) {
        return channelsByNumber.get(key);
    }

    /**
     * Only the two lookup maps are emptied; lastAssignedId and the Category channel lists keep
     * their contents.
     */
    public static void clearAll() {
        channelsByName.clear();
        channelsByNumber.clear();
    }

    @Override
    public String toString() {
        return this.id + " " + this.name;
    }
}
