/*
 * Volley success listener that passes the string response to the activity's SeriesCategoriesTask.
 * If starting that task throws, the activity's loading indicator is hidden and the error is
 * logged.
 */
package app.ui;

import com.dallafen.masa2017.CategorySortActivity;
import com.android.volley.Response;

public class CategorySortTaskStarter implements Response.Listener {
    public final CategorySortActivity activity;

    @Override
    public void onResponse(Object obj) {
        // The cast assumes the request delivers its body as a String.
        String urlResponse = (String) obj;

        // hand the response to the load task
        try {
            activity.new SeriesCategoriesTask().execute(urlResponse);
        } catch (Exception e) {
            CategorySortActivity.hideIndicatorOn(activity);
            e.printStackTrace();
        }
    }

    public CategorySortTaskStarter(CategorySortActivity activity) {

        this.activity = activity;
    }
}
