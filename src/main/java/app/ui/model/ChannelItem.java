package app.ui.model;

import org.json.JSONObject;

/**
 * A radio station of the player API.
 */
public class ChannelItem {
    public String name;
    public String streamId;

    /**
     * Null when name or stream_id is missing.
     */
    public static ChannelItem fromJson(JSONObject json) {
        try {
            ChannelItem item = new ChannelItem();
            item.name = json.getString("name");
            item.streamId = json.getString("stream_id");
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
