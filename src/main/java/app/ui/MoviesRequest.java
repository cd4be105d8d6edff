/*
 * Sends a string request for the movies screen with a form-encoded Content-Type header and a body
 * built from the activity's current requestParams.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class MoviesRequest extends StringRequest {
    public final MoviesOneRunTimeActivity activity;

    public MoviesRequest(MoviesOneRunTimeActivity activity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> getHeaders() {
        return LogHelper.of("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public Map<String, String> getParams() {
        // Read when Volley asks for the body, so it reflects requestParams at send time; null
        // means no form parameters, otherwise the entries are copied into a new map.
        if (activity.requestParams == null) {
            return null;
        } else {
            Map<String, String> params = new HashMap<String, String>();
            for (String key : activity.requestParams.keySet()) {
                params.put(key, activity.requestParams.get(key));
            }
            return params;
        }
    }
}
