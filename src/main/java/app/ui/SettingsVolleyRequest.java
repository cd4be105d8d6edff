/*
 * A string request for the settings screen. Its form parameters come from the activity's
 * requestParams each time Volley asks for them.
 */
package app.ui;

import com.dallafen.masa2017.SettingsActivity;

import java.util.HashMap;
import java.util.Map;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class SettingsVolleyRequest extends StringRequest {

    public final SettingsActivity activity;

    public SettingsVolleyRequest(SettingsActivity activity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> getParams() {
        // A null return means no parameters are sent in the body.
        if (activity.requestParams == null)
            return null;

        Map<String, String> params = new HashMap<>();

        // The entries are copied into a new map, which fixes the pairs present at the time of the
        // call.
        for (String key : activity.requestParams.keySet()) {
            params.put(key, activity.requestParams.get(key));
        }
        return params;
    }
}
