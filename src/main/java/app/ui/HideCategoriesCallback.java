package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideMobileCatActivity;

import org.json.JSONArray;
import com.android.volley.Response;

public class HideCategoriesCallback implements Response.Listener {

    public final HideMobileCatActivity activity;

    public HideCategoriesCallback(HideMobileCatActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onResponse(Object response) {

        // The response must be a JSON array of objects, each with "category_name".
        String hiddenCats = (String) response;

        try{

            // The list is cleared before parsing. A failure partway leaves it empty or partial,
            // and refreshCategoryList is then skipped.
            activity.hiddenCategories.clear();

            JSONArray hiddenCatJsonArray = new JSONArray(hiddenCats);

            for(int i=0;i<hiddenCatJsonArray.length();++i){
                activity.hiddenCategories.add(hiddenCatJsonArray.getJSONObject(i).getString("category_name"));
            }

            Log.d("HideMobileCatActivity", "onCreate: "+activity.allCategories.size());
            Log.d("HideMobileCatActivity", "onCreate: "+activity.visibleCategories.size());
            Log.d("HideMobileCatActivity", "onCreate: "+activity.hiddenCategories.size());

            activity.refreshCategoryList();

        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
