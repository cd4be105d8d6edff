/*
 * Volley listener that parses the response text as a JSON array and replaces the activity's
 * seriesCategories with each element's "category_name". It logs the three category list sizes and
 * then calls setupAdapters.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideCatActivity;

import org.json.JSONArray;
import com.android.volley.Response;

public class HideCategoriesCallback implements Response.Listener {

    public final HideCatActivity activity;

    public HideCategoriesCallback(HideCatActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onResponse(Object response) {

        String hiddenCats = (String) response;

        try{

            // The list is cleared before parsing. If the body is not a valid array, the list stays
            // empty or partly filled and setupAdapters is not reached.
            activity.seriesCategories.clear();

            JSONArray hiddenCatJsonArray = new JSONArray(hiddenCats);

            for(int i=0;i<hiddenCatJsonArray.length();++i){
                activity.seriesCategories.add(hiddenCatJsonArray.getJSONObject(i).getString("category_name"));
            }

            Log.d("HideMobileCatActivity", "onCreate: "+activity.liveCategories.size());
            Log.d("HideMobileCatActivity", "onCreate: "+activity.vodCategories.size());
            Log.d("HideMobileCatActivity", "onCreate: "+activity.seriesCategories.size());

            activity.setupAdapters();

        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
