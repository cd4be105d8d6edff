/*
 * Parses a Volley JSON array of categories into the activity's vodCategories names, then asks the
 * activity to load series categories.
 */
package app.ui;

import com.dallafen.masa2017.HideCatActivity;

import org.json.JSONArray;
import com.android.volley.Response;

public class HideCatResponseHandler implements Response.Listener {
    public final HideCatActivity activity;

    public HideCatResponseHandler(HideCatActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String vodCategories = (String)response;

        try {
            // The list is cleared first so a repeated response does not add duplicates. If parsing
            // fails part way, the names added so far stay and loadSeriesCategories is skipped.
            activity.vodCategories.clear();
            JSONArray jsonArray = new JSONArray(vodCategories);
            for (int i = 0; i < jsonArray.length(); i++) {
                activity.vodCategories.add(jsonArray.getJSONObject(i).getString("category_name"));
            }

            activity.loadSeriesCategories();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
