package app.ui;

import com.dallafen.masa2017.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request whose i() exposes SettingsActivity.requestParams at call time.
 */
public class SettingsVolleyRequest extends b.b.b.u.i_2 {

    public final SettingsActivity activity;

    public SettingsVolleyRequest(SettingsActivity activity, int method, String url, b.b.b.o.b_2 listener, b.b.b.o.a errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> i() {
        // Returns null when there are no params. Otherwise it returns a new map copied from
        // requestParams.
        if (activity.requestParams == null)
            return null;

        Map<String, String> params = new HashMap<>();

        for (String key : activity.requestParams.keySet()) {
            params.put(key, activity.requestParams.get(key));
        }
        return params;
    }
}
