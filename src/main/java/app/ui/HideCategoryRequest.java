package app.ui;

import com.dallafen.masa2017.HideCatActivity;

import java.util.HashMap;
import java.util.Map;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * String request whose body is the activity's requestParams, sent as form-encoded fields.
 */
public class HideCategoryRequest extends StringRequest {
    public final HideCatActivity activity;

    /**
     * Creates a new request with the given method.
     *
     * @param activity      activity whose request parameters are sent
     * @param method        the request method
     * @param url           URL to fetch the response at
     * @param listener      Listener to receive the {@code String} response
     * @param errorListener Error listener
     */
    public HideCategoryRequest(HideCatActivity activity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> getHeaders() {

        // Every send declares the form-urlencoded content type.
        HashMap<String, String > header=new HashMap<String, String>();
        header.put("Content-Type","application/x-www-form-urlencoded");

        return header;
    }

    @Override
    public Map<String,String> getParams()
    {
        // A null requestParams sends no body parameters.
        if(activity.requestParams==null)
            return  null;

        // Copies the entries at call time, so later changes to requestParams do not alter a
        // request already built.
        Map<String,String> params=new HashMap<String,String>();
        for(String m:activity.requestParams.keySet())
        {
            params.put(m,activity.requestParams.get(m));
        }

        return params;
    }
}
