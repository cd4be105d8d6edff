/*
 * Builds tree nodes for series, seasons, episodes and files from JSON. parse creates one node from
 * one object, links it to the given parent and copies the fields present; it does not add the node
 * to the parent's children, so the caller must do that. Each key is optional, and a node without
 * one keeps null or false for that field.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MediaNode {
    /**
     * Starts empty from the constructor and is filled only by callers.
     */
    public List<MediaNode> children;
    public MediaNode parent;

    public String name;
    public String id;
    public String seasonId;
    public String seriesId;
    public String seriesNumber;
    public String url;
    public String cmd;
    public String protocol;
    public boolean isSeason;
    public boolean isEpisode;
    public boolean isFile;

    public MediaNode(){
        this.children = new ArrayList<MediaNode>();
    }

    /**
     * Returns null when a present value cannot be read as the expected type; the exception is
     * printed.
     */
    public static MediaNode parse(String prefix, JSONObject jsonNode, MediaNode parent) {
        try {
            MediaNode node = new MediaNode();
            node.parent = parent;
            if (jsonNode.has("name")) {
                // The prefix is joined directly to the name, so prefix "1. " and name "Pilot" give
                // "1. Pilot"; a missing name leaves name null and ignores the prefix.
                node.name = prefix + jsonNode.getString("name");
            }
            if (jsonNode.has("video_id")) {
                jsonNode.getString("video_id");
            }
            if (jsonNode.has("id")) {
                node.id = jsonNode.getString("id");
            }
            if (jsonNode.has("series_id")) {
                node.seriesId = jsonNode.getString("series_id");
            }
            if (jsonNode.has("series_name")) {
                jsonNode.getString("series_name");
            }
            if (jsonNode.has("series_number")) {
                node.seriesNumber = jsonNode.getString("series_number");
            }
            if (jsonNode.has("season_id")) {
                node.seasonId = jsonNode.getString("season_id");
            }
            if (jsonNode.has("season_name")) {
                jsonNode.getString("season_name");
            }
            if (jsonNode.has("protocol")) {
                node.protocol = jsonNode.getString("protocol");
            }
            if (jsonNode.has("url")) {
                node.url = jsonNode.getString("url");
            }
            if (jsonNode.has("cmd")) {
                node.cmd = jsonNode.getString("cmd");
            }
            if (jsonNode.has("tmp_link_type")) {
                jsonNode.getString("tmp_link_type");
            }
            if (jsonNode.has("is_season")) {
                // getBoolean accepts a JSON boolean or the strings "true" and "false"; any other
                // value ends parsing with null.
                node.isSeason = jsonNode.getBoolean("is_season");
            }
            if (jsonNode.has("is_episode")) {
                node.isEpisode = jsonNode.getBoolean("is_episode");
            }
            if (jsonNode.has("is_file")) {
                node.isFile = jsonNode.getBoolean("is_file");
            }
            return node;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
