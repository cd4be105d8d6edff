package app.ui;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallafen.masa2017.SettingsActivity;

/**
 * The live categories could not be loaded: the loading indicator goes away.
 */
public class LiveCategoryErrorListener implements Response.ErrorListener {
    public final SettingsActivity activity;

    public LiveCategoryErrorListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.hideConnecting();
        Log.e("mylog", "Volley error : ", error);
    }
}
