/*
 * Handles taps on series category rows: the row's checkbox is flipped, and the category is added
 * to or removed from the "seriestable" store of CategoryDatabase. Unchecking blocks the category
 * and also clears the activity's series-wide checkbox.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dallafen.masa2017.HideCatActivity;
import com.dallafen.masa2017.R;

public class SeriesCategoryClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final HideCatActivity.LoadStalkerCategoriesTask owner;
    public final app.database.CategoryDatabase categoryStore;

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
        try {

            CheckBox cb = view.findViewById(R.id.cat_checkbox);

            // A box that was checked before the tap means the category was shown, so this tap
            // blocks it and stores it.
            if (cb.isChecked()) {
                Toast.makeText(owner.activity, cb.getText().toString() + " category is blocked." , Toast.LENGTH_SHORT).show();
                cb.setChecked(false);
                owner.activity.seriesCatCheckBox.setChecked(false);
                // The key is AppConstants.appKey joined to the row text; the delete below must
                // build the identical string to remove the entry.
                categoryStore.addCategory(AppConstants.appKey + cb.getText().toString(), "seriestable");

            } else {
                Toast.makeText(owner.activity, cb.getText().toString() + " category is unblocked." , Toast.LENGTH_SHORT).show();
                cb.setChecked(true);
                categoryStore.deleteCategory(AppConstants.appKey + cb.getText().toString(), "seriestable");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public SeriesCategoryClickListener(HideCatActivity.LoadStalkerCategoriesTask owner, app.database.CategoryDatabase categoryStore) {

        this.owner = owner;
        this.categoryStore = categoryStore;
    }
}
