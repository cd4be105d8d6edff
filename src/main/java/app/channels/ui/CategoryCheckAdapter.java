/*
 * Shows each category name as a checkbox row. A row is checked unless its name, prefixed with the
 * app key, is in the hidden list that CategoryDatabase returns for the adapter's list type. Each
 * bind rereads that list from the table that matches the list type, then either reuses or inflates
 * the row view and sets the box's text and state.
 */
package app.channels.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.dallafen.masa2017.R;

import app.database.CategoryDatabase;
import app.ui.AppConstants;

import java.util.Vector;

public class CategoryCheckAdapter extends ArrayAdapter<String> {
    public int layoutI;
    public String listType;


    public static class CategoryHolder {

        public CheckBox categoryBox;

    }


    /**
     * The list type must be non-null, because getView calls equalsIgnoreCase on it. A value other
     * than live, vod or series leaves the hidden list empty, so every box shows as checked.
     */
    public CategoryCheckAdapter(Context context, int resource, Vector<String> favoriteVector, String list_type) {
        super(context, resource, favoriteVector);
        layoutI = resource;
        this.context = context;
        this.listType=list_type;


        dbHelper=new CategoryDatabase(context);

        selectedNames=new Vector<>();
        items=favoriteVector;
    }

    public Context context;
    public Vector<String> items;

    public CategoryDatabase dbHelper;
    public Vector<String> selectedNames;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       CategoryHolder holder;

        // Reload the hidden categories of the current list type on every bind
        selectedNames.clear();
        if (listType.equalsIgnoreCase("live")){
            selectedNames=dbHelper.getCategories("cattable");
        }
        if (listType.equalsIgnoreCase("vod")){
            selectedNames=dbHelper.getCategories("movietable");
        }
        if (listType.equalsIgnoreCase("series")){
            selectedNames=dbHelper.getCategories("seriestable");
        }
        View view = null;

        if (convertView == null) {

            holder = new CategoryHolder();
            // The context must be an Activity for this cast to succeed.
            view = ((Activity) context)
                    .getLayoutInflater()
                    .inflate(layoutI, parent, false);

            holder.categoryBox = view.findViewById(R.id.cat_checkbox);


            view.setTag(holder);

        } else {
            view = convertView;
            holder = (CategoryHolder) view.getTag();
        }


        holder.categoryBox.setText(items.get(position));

        // The lookup key is the item name with AppConstants.appKey in front, so a row is unchecked
        // only when that exact string is in the hidden list.
        String epgID=AppConstants.appKey+items.get(position);


        if (selectedNames.contains(epgID)){
            holder.categoryBox.setChecked(false);

        }else {
            holder.categoryBox.setChecked(true);

        }

  return view;

    }

}
