/*
 * Volley error handler that only logs the failure.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideCatActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HideCatErrorListener implements Response.ErrorListener {
    /**
     * The activity argument is accepted but not kept.
     */
    public HideCatErrorListener(HideCatActivity activity){}

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("mylog", "Volley error : " + error);
    }
}
