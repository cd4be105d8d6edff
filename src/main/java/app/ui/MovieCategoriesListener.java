/*
 * Handles the VOD category response. It parses each category, drops the ones marked hidden in
 * PlayerCategoryDb and appends the rest to ChannelStore.recentGroups. It then sorts them by the
 * order saved in VodCategoryDatabase and shows their names in the activity's category list.
 * Finally it fills the activity's requestParams for the first category and calls loadMovies. Any
 * exception in the outer block stops the steps after it.
 */
package app.ui;

import app.ui.CategoryTextAdapter;

import app.database.PlayerCategoryDb;
import app.database.VodCategoryDatabase;

import app.ui.model.CategoryInfo;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.MoviesOneRunTimeActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;

public class MovieCategoriesListener implements Response.Listener {
    public final MoviesOneRunTimeActivity activity;

    public MovieCategoriesListener(MoviesOneRunTimeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String categories = (String) response;

        try {
            // Hidden categories are read once per response, before the loop.
            PlayerCategoryDb roomDb = new PlayerCategoryDb(activity);
            // A category is hidden when appKey followed by its name is stored in movieptable.
            Vector hidencats = roomDb.getCategories("movieptable");
            JSONArray jsonArray = new JSONArray(categories);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                CategoryInfo categoryInfo = new CategoryInfo();

                // A parse failure is printed and the category is still checked and possibly added
                // with whatever fields were set.
                try {
                    categoryInfo.categoryId = jobj.getString("category_id");
                    categoryInfo.name = jobj.getString("category_name");
                    // Throws when parent_id is missing. By then id and name are already set, so
                    // the category is still kept.
                    jobj.getString("parent_id");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!hidencats.contains(AppConstants.appKey+categoryInfo.name)) {
                    // recentGroups is only appended to here, never cleared, so its contents build
                    // up across calls.
                    ChannelStore.recentGroups.add(categoryInfo);
                }

            }

            // the order saved by the sort screen; categories it does not hold yet come last
            final Vector<String> order = new VodCategoryDatabase(activity).getCategories(AppConstants.appKey);
            // Collections.sort is stable, so categories with the same rank keep their response
            // order.
            Collections.sort(ChannelStore.recentGroups, new Comparator<CategoryInfo>() {
                @Override
                public int compare(CategoryInfo a, CategoryInfo b) {
                    // Example: order [B, A] ranks B 0, A 1 and an unknown C 2, giving B, A, C.
                    return rank(order, a.name) - rank(order, b.name);
                }
            });

            if(HomeActivity.isTvMode(activity.uiModeManager, activity.displayMetrics.densityDpi)){
                activity.categoryList.setAdapter(new CategoryTextAdapter(activity, ChannelStore.getRecentGroupNames()));
            } else {
                activity.categoryList.setAdapter(new CategoryTextAdapter(activity, ChannelStore.getRecentGroupNames()));
            }

            try {
                activity.categoryList.requestFocus();
                activity.categoryList.setSelection(2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Throws if every category was hidden or the response was empty. The outer catch then
            // prints the error and loadMovies is not called.
            activity.channelsCategoryView.setText(ChannelStore.recentGroups.get(0).name+"");

            activity.requestParams = new HashMap<>();
            activity.requestParams.clear();
            activity.requestParams.put("username", AppConstants.currentUsername);
            activity.requestParams.put("password", AppConstants.currentPassword);
            activity.requestParams.put("action", "get_vod_streams");
            // Movies are requested for the first category after sorting, the same one shown in
            // channelsCategoryView.
            activity.requestParams.put("category_id", ChannelStore.recentGroups.get(0).categoryId);
            activity.loadMovies();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position of name in the saved order, or order.size() when it is absent, so unknown names
     * sort after all known ones.
     */
    static int rank(Vector<String> order, String name) {
        int index = order.indexOf(name);
        return index < 0 ? order.size() : index;
    }
}
