/*
 * Shows a list of episode strings as grid cells, one per entry. Each constructor replaces the
 * static inflater shared by all instances, and getView uses it.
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

public class EpisodeGridAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<String> episodes;
    public static LayoutInflater inflater;

    public EpisodeGridAdapter(Context context, ArrayList<String> episodes) {
        super();

        this.context = context;
        this.episodes = episodes;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return episodes.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.episodes_grid_items, null);
        TextView episodeTv = view.findViewById(R.id.episode_tv);
        episodeTv.setText("Episode No " + episodes.get(position));
        return view;
    }
}
