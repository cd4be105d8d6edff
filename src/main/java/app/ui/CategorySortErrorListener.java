package app.ui;

import com.dallafen.masa2017.CategorySortActivity;

/**
 * On request failure this only hides the activity's loading indicator. The error is not shown.
 */
public class CategorySortErrorListener implements b.b.b.o.a {
    public final CategorySortActivity activity;

    public CategorySortErrorListener(CategorySortActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(b.b.b.s error) {
        CategorySortActivity.hideIndicatorOn(activity);
    }
}
