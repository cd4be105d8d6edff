/*
 * Replaces the activity's series category names with the category_name of each object in the
 * response's JSON array, logs the sizes of its three category lists and rebuilds its adapters.
 */
package app.ui;

import android.util.Log;


import com.dallafen.masa2017.HideCatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;

public class HideCatResponseListener implements Response.Listener {
    public final HideCatActivity activity;

    public HideCatResponseListener(HideCatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String responseJson = (String) response;

        try {
            // Cleared first so a repeated response does not duplicate names; if parsing fails
            // partway, the names read so far stay and setupAdapters is skipped.
            activity.seriesCategories.clear();
            JSONArray categories = new JSONArray(responseJson);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                activity.seriesCategories.add(category.getString("category_name"));
            }

            Log.d("HideCatActivity", "onCreate: " + activity.liveCategories.size());
            Log.d("HideCatActivity", "onCreate: " + activity.vodCategories.size());
            Log.d("HideCatActivity", "onCreate: " + activity.seriesCategories.size());

            activity.setupAdapters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
