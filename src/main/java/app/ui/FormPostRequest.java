/*
 * Volley string request that sends the activity's requestParams as a form-encoded body. The
 * parameters are read from the activity when Volley asks for the body, not when the request is
 * created. The activity must fill requestParams before the request is queued.
 */
package app.ui;

import com.dallafen.masa2017.RadioPlayerActivity;

import java.util.HashMap;
import java.util.Map;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class FormPostRequest extends StringRequest {
    public final RadioPlayerActivity activity;

    public FormPostRequest(RadioPlayerActivity activity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener){
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A new header map is built on each call, so no other headers are added from elsewhere.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        // With no parameters this returns null, and Volley then sends no body.
        if (activity.requestParams == null) {
            return null;
        }

        // Copies the map, so later changes to requestParams do not alter the params once Volley
        // has them.
        for (String key : activity.requestParams.keySet()) {
            params.put(key, activity.requestParams.get(key));
        }

        return params;
    }
}
