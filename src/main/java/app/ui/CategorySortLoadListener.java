/*
 * Takes a successful category response as a JSON string and hands it to the activity's
 * MovieCategoriesTask; if creating or starting that task throws, it hides the activity's loading
 * indicator.
 */
package app.ui;


import com.dallafen.masa2017.CategorySortActivity;
import com.android.volley.Response;

public class CategorySortLoadListener implements Response.Listener {
    public final CategorySortActivity activity;

    public CategorySortLoadListener(CategorySortActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String responseJson = (String) response;

        try {

            CategorySortActivity.MovieCategoriesTask categorySortTask = activity.new MovieCategoriesTask();
            categorySortTask.execute(responseJson);
        } catch (Exception e) {
            e.printStackTrace();
            CategorySortActivity.hideIndicatorOn(activity);
        }
    }
}
