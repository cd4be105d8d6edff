package app.ui.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A live category of the player API with its channels. Parsed groups are kept by category id.
 */
public class ChannelGroup {
    public String categoryId;
    public String name;
    public Vector<Channel> channels = new Vector<Channel>();

    public static Map<String, ChannelGroup> groupsById = new HashMap<String, ChannelGroup>();

    /**
     * Reads category_id and category_name; a group of an id seen before replaces the earlier one.
     */
    public static ChannelGroup parse(JSONObject json) {
        try {
            ChannelGroup group = new ChannelGroup();
            group.categoryId = json.getString("category_id");
            group.name = json.getString("category_name");
            groupsById.put(group.categoryId, group);
            return group;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ChannelGroup lookup(String categoryId) {
        return groupsById.get(categoryId);
    }
}
