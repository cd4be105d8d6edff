/*
 * Volley listener that parses the response string as a JSON array and puts each element's
 * "category_name" into the activity's liveCategories. It then calls loadVodCategories so loading
 * continues.
 */
package app.ui;

import com.dallafen.masa2017.HideCatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;

public class HideMobileCatCallback implements Response.Listener {
    public final HideCatActivity activity;

    public HideMobileCatCallback(HideCatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String response1 = (String) response;
        try {
            // The list is cleared before parsing. A response that fails to parse leaves it empty
            // or partly filled, and loadVodCategories is then skipped because the exception is
            // only printed.
            activity.liveCategories.clear();
            JSONArray jsonarray = new JSONArray(response1);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                String categoryName = jsonobject.getString("category_name");
                activity.liveCategories.add(categoryName);
            }
            activity.loadVodCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
