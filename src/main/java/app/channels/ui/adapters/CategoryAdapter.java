package app.channels.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.dallafen.masa2017.R;

import app.database.PlayerCategoryDb;
import app.ui.AppConstants;

import java.util.Vector;

/**
 * Checkbox list of the player-API category names, the twin of CategoryCheckAdapter for the
 * player tables: a box is checked unless appKey + name is stored in catptable, movieptable or
 * seriesptable for this list type.
 */
public class CategoryAdapter extends ArrayAdapter<String> {
    public int layoutI;
    public String listType;
    public Vector<String> items;
    public PlayerCategoryDb dbHelper;

    public CategoryAdapter(Context context, int resource, Vector<String> categories, String list_type) {
        super(context, resource, categories);
        layoutI = resource;
        listType = list_type;
        items = categories;
        dbHelper = new PlayerCategoryDb(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String table = listType.equalsIgnoreCase("live") ? "catptable" : listType.equalsIgnoreCase("vod") ? "movieptable" : "seriesptable";
        Vector<String> hidden = dbHelper.getCategories(table);
        View view = convertView;
        if (view == null) {
            view = ((Activity) getContext()).getLayoutInflater().inflate(layoutI, parent, false);
        }
        CheckBox categoryBox = view.findViewById(R.id.cat_checkbox);
        categoryBox.setText(items.get(position));
        categoryBox.setChecked(!hidden.contains(AppConstants.appKey + items.get(position)));
        return view;
    }
}
