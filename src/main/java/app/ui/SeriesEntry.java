/*
 * Parses a series JSON object into a name, an id, a cmd and a list of episode strings.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesEntry {
    public String name;

    public String id;

    public String cmd;

    public List<String> series = new ArrayList<>();


    public SeriesEntry() {
    }

    public static SeriesEntry fromJson(JSONObject json) {
        try {
            SeriesEntry obj = new SeriesEntry();

            // name and id stay null when absent, while cmd defaults to an empty string.
            if(json.has("name"))
                obj.name = json.getString("name");

            if(json.has("id"))
                obj.id = json.getString("id");

            if(json.has("cmd"))
                obj.cmd = json.getString("cmd");
            else
                obj.cmd = "";

            if(json.has("series")) {
                try {
                    // Episodes go into a temporary list, so a JSONException partway through leaves
                    // series as the empty list it started with. For example, ["e1","e2","e3"] is
                    // stored as ["e3","e2","e1"].
                    List<String> tmp = new ArrayList<>();
                    JSONArray arr = json.getJSONArray("series");

                    // Stored in reverse, as Movie.parse does: the players take the next episode
                    // by counting epPos down.
                    for(int i = arr.length() - 1; i >= 0; i--)
                        tmp.add(arr.getString(i));

                    obj.series = tmp;
                }
                catch (JSONException e)
                {

                }
            }

            return obj;
        } catch (Exception ex) {
            // Any other failure returns null instead of a partial entry, so callers must check for
            // null.
            ex.printStackTrace();
            return null;
        }
    }
}
