/*
 * Grid adapter that shows each string in items as a text cell.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dallafen.masa2017.R;

import java.util.ArrayList;

public class EpisodesGridAdapter extends BaseAdapter {


    /**
     * Static, so every instance shares one inflater. Each new adapter replaces it with one from
     * its own context.
     */
    public static LayoutInflater inflater = null;
    public ArrayList<String> items;
    public Context context;

    public EpisodesGridAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as a boxed Integer, not the episode string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call and convertView is ignored.
        final View gridElement = inflater.inflate(R.layout.episodes_viva_grid_items, null);

        final TextView title = gridElement.findViewById(R.id.episode_tv);
        final String e = items.get(position);
        title.setText(e);

        return gridElement;
    }

}
