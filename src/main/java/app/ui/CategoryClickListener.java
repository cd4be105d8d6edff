/*
 * Toggles whether a live category is hidden when its row is clicked. The row's checkbox holds the
 * state: checked means shown, so clicking a checked row unchecks it and stores a block, and
 * clicking an unchecked row checks it and removes the block. Any failure, such as a row without
 * the checkbox, is printed and swallowed.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dallafen.masa2017.HideCatActivity;
import com.dallafen.masa2017.R;

/**
 * Live twin of HideCatItemClickListener: a click on a portal live category blocks it in
 * "cattable" (and unchecks the live master box) or unblocks it.
 */
public class CategoryClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final HideCatActivity.LoadStalkerCategoriesTask owner;
    public final app.database.CategoryDatabase categoryStore;

    public CategoryClickListener(HideCatActivity.LoadStalkerCategoriesTask owner, app.database.CategoryDatabase categoryStore) {
        this.owner = owner;
        this.categoryStore = categoryStore;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
        try {
            CheckBox cb = view.findViewById(R.id.cat_checkbox);
            if (cb.isChecked()) {
                Toast.makeText(owner.activity, cb.getText().toString() + " category is blocked.", Toast.LENGTH_SHORT).show();
                cb.setChecked(false);
                // A block means not all live categories are shown, so the master box goes off;
                // unblocking does not turn it back on.
                owner.activity.tvCatCheckBox.setChecked(false);
                // The key is AppConstants.appKey followed by the shown title, so add and delete
                // must build the same string.
                categoryStore.addCategory(AppConstants.appKey + cb.getText().toString(), "cattable");
            } else {
                Toast.makeText(owner.activity, cb.getText().toString() + " category is unblocked.", Toast.LENGTH_SHORT).show();
                cb.setChecked(true);
                categoryStore.deleteCategory(AppConstants.appKey + cb.getText().toString(), "cattable");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
