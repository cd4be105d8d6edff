package app.channels.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.SeriesEntry;

import com.dallafen.masa2017.R;

import java.util.Vector;

/**
 * Rows of the episode dialog of the portal series browsers: one row (R.id.tvtext_item) with each
 * season's name.
 */
public class EpisodeAdapter extends ArrayAdapter<SeriesEntry> {

    public EpisodeAdapter(Context context, Vector<SeriesEntry> episodes) {
        super(context, R.layout.series_episode_listitems, R.id.tvtext_item, episodes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.tvtext_item)).setText(getItem(position).name);
        return row;
    }
}
