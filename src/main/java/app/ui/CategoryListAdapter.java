package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallafen.masa2017.R;

import java.util.List;
import java.util.Vector;

/**
 * The category list of the movie and series browsers: one row (R.id.label) with each category's
 * title, over the shared list itself, so categories added later show on notify.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {

    @SuppressWarnings("unchecked")
    public CategoryListAdapter(Context context, Vector<? extends Category> categories) {
        super(context, R.layout.category_text_item20, R.id.label, (List<Category>) categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.label)).setText(getItem(position).title);
        return row;
    }
}
