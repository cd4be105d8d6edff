package app.ui;

import b.b.b.o.b_2;

import com.dallafen.masa2017.CategorySortActivity;

public class CategorySortLoadListener implements b_2 {
    public final CategorySortActivity activity;

    public CategorySortLoadListener(CategorySortActivity activity) {
        this.activity = activity;
    }

    /**
     * The catch only covers creating and starting the task. Failures inside the task do not hide
     * the indicator here.
     */
    @Override
    public void a(Object response) {
        String responseJson = (String) response;

        try {

            CategorySortActivity.CategorySortTask categorySortTask = activity.new CategorySortTask();
            categorySortTask.execute(responseJson);
        } catch (Exception e) {
            e.printStackTrace();
            CategorySortActivity.hideIndicatorOn(activity);
        }
    }
}
