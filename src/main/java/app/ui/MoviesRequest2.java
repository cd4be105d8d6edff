/*
 * Volley string request that sends the movies activity's current requestParams as a form-encoded
 * body.
 */
package app.ui;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;

import java.util.HashMap;
import java.util.Map;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class MoviesRequest2 extends StringRequest {
    public final MoviesOneRunTimeActivity activity;

    @Override
    public Map<String, String> getHeaders() {
        // Declares the body as application/x-www-form-urlencoded, which matches how Volley encodes
        // the map returned by getParams.
        return LogHelper.of("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params;
        // Params are copied when Volley asks for them, so changes made to requestParams before
        // sending are included. null means the request goes out without body parameters.
        if (this.activity.requestParams == null) {
            return null;
        }
        else {
            params = new HashMap<>();
            for (String key : activity.requestParams.keySet()) {
                params.put(key, activity.requestParams.get(key));
            }
        }

        return params;
    }

    public MoviesRequest2(MoviesOneRunTimeActivity activity, int requestMethod, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(requestMethod, url, listener, errorListener);
        this.activity = activity;
    }
}
