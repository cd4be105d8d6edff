/*
 * Volley string request for HideCatActivity that sends form-encoded parameters. It sets a form
 * Content-Type header and, when Volley asks for the parameters, copies the activity's
 * requestParams map into a new map.
 */
package app.ui;

import com.dallafen.masa2017.HideCatActivity;

import java.util.HashMap;
import java.util.Map;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class HideCatFormRequest extends StringRequest {
    public final HideCatActivity activity;

    public HideCatFormRequest(HideCatActivity hideMobileCatActivity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = hideMobileCatActivity;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // Null requestParams returns null, which Volley's StringRequest treats as a request with
        // no body.
        if (activity.requestParams == null) {
            return null;
        }
        Map<String, String> hashMap = new HashMap<>();
        // The copy is taken at the moment getParams is called, so it reflects requestParams at
        // that time rather than at construction.
        for (String key : activity.requestParams.keySet()) {
            hashMap.put(key, activity.requestParams.get(key));
        }
        return hashMap;
    }
}
