/*
 * On a failed category request, only hides the loading indicator on the activity it was built
 * with.
 */
package app.ui;

import com.dallafen.masa2017.CategorySortActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CategorySortErrorListener implements Response.ErrorListener {
    public final CategorySortActivity activity;

    public CategorySortErrorListener(CategorySortActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        CategorySortActivity.hideIndicatorOn(activity);
    }
}
