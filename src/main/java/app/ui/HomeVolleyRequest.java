/*
 * A string request for the home screen. Its form parameters come from the activity's requestParams
 * at the moment Volley asks for them, not when the request is built.
 */
package app.ui;

import com.dallafen.masa2017.HomeActivity;

import java.util.HashMap;
import java.util.Map;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class HomeVolleyRequest extends StringRequest {

    public final HomeActivity activity;

    public HomeVolleyRequest(HomeActivity activity, int method,
                             String url,
                             Response.Listener listener,
                             Response.ErrorListener errorListener) {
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
