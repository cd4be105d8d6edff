/*
 * Builds an Episode from one get_series_info item. Fields read with optString become empty strings
 * when missing, so a bad item never throws here.
 */
package app.ui.model;

import org.json.JSONObject;

/**
 * An episode of a player-API series (one item of get_series_info's "episodes").
 */
public class Episode {
    public String id;
    public String title;
    public String extension;
    public String duration;

    public static Episode fromJson(JSONObject json) {
        Episode episode = new Episode();
        episode.id = json.optString("id");
        episode.title = json.optString("title");
        episode.extension = json.optString("container_extension");
        JSONObject info = json.optJSONObject("info");
        // Unlike the other fields, duration stays null when the item has no info object or info
        // has no duration key.
        episode.duration = info == null ? null : info.optString("duration", null);
        return episode;
    }
}
