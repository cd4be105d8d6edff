package app.ui.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.ui.ChannelStore;

/**
 * A live stream of the player API.
 */
public class Channel {
    public String name;
    public String number;
    public String streamId;
    public String logo;
    /** "0" when the stream has no archive. */
    public String tvArchive;
    /** Days kept in the archive. */
    public String timeShift;
    public String currentProgram = "";

    /** Parsed channels by name, the key that favourites store after their server prefix. */
    public static Map<String, Channel> channelsById = new HashMap<String, Channel>();

    public void setCurrentProgram(String program) {
        currentProgram = program;
    }

    /**
     * Reads one get_live_streams item and files it in ChannelStore.entries, in channelsById and
     * in the channels of its group (when the group was parsed). Returns null when a field is
     * missing.
     */
    public static Channel fromJson(JSONObject json) {
        try {
            Channel channel = new Channel();
            channel.name = json.getString("name");
            channel.number = json.getString("num");
            channel.streamId = json.getString("stream_id");
            channel.logo = json.optString("stream_icon", "");
            channel.tvArchive = json.optString("tv_archive", "0");
            channel.timeShift = json.optString("tv_archive_duration", "0");
            ChannelStore.addEntry(channel);
            channelsById.put(channel.name, channel);
            ChannelGroup group = ChannelGroup.lookup(json.optString("category_id"));
            if (group != null)
                group.channels.add(channel);
            return channel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
