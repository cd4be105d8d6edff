/*
 * Shows category titles in a list, each row with a lock icon that appears only when
 * AppState.censoredByCategoryTitle holds a nonzero count for that title.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class CategoryLockAdapter extends ArrayAdapter<String> {

    public Context context;
    public Vector<String> categories;
    /**
     * The same Vector is handed to ArrayAdapter as its backing list and kept as categories, which
     * getView reads, so a position refers to the same title in both.
     */
    public CategoryLockAdapter(Context context, Vector<String> objects){
        super(context, R.layout.text_item21,objects);
        this.context = context;
        this.categories=objects;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused.
        View rowView = inflater.inflate(R.layout.text_item21, parent, false);

        TextView textView = rowView.findViewById(R.id.cat_name);
        ImageView lock = rowView.findViewById(R.id.movie_lock);
        textView.setText(categories.get(position));

        try {



        // A title missing from the map (null) and a count of 0 both hide the lock, while a count
        // of 2, say, shows it. If the lookup throws, the error is logged and the row is still
        // returned with its text set.
        if (AppState.censoredByCategoryTitle.get(categories.get(position)) == null || AppState.censoredByCategoryTitle.get(categories.get(position)) == 0) {
            lock.setVisibility(View.GONE);
        } else {
            lock.setVisibility(View.VISIBLE);
        }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rowView;
    }
}
