/*
 * List adapter that shows each string of a Vector as a text row. It uses the category_text_item20
 * layout for every row.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallafen.masa2017.R;

import java.util.Vector;

public class CategoryTextAdapter extends ArrayAdapter<String> {
    public Context context;
    public Vector<String> items;

    public CategoryTextAdapter(Context context, Vector<String> items){
        // The same Vector is given to ArrayAdapter and kept in items, so the count and the rows
        // read one list.
        super(context, R.layout.category_text_item20, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        View theView = inflater.inflate(R.layout.category_text_item20, parent, false) ;

        TextView textItem = (TextView) theView.findViewById(R.id.label) ;
        textItem.setText(items.get(position)) ;

        return(theView) ;
    }
}
