package app.ui;

import java.util.HashMap;
import java.util.Map;

import b.b.a.a.a;
import b.b.b.o.b_2;
import b.b.b.u.i_2;

import com.dallafen.masa2017.HideCatActivity;

public class HideCatRequest extends i_2 {
    public final HideCatActivity activity;

    public HideCatRequest(HideCatActivity activity, int method, String url, b_2 listener, b.b.b.o.a errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    public Map<String, String> h() {
        // The form content type matches the key/value map returned by i().
        return a.c("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public Map<String, String> i() {
        // Null when the activity has no params. Otherwise a new map copied from requestParams at
        // send time.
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
