/*
 * Fills rows of seasons from the caller's Vector of SeasonItem. Each row shows only the bare
 * season number in season_number, using the layout held in the layout field.
 */
package app.player.ui.channels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.model.SeasonItem;

import com.dallafen.masa2017.R;

import java.util.Vector;

/**
 * Rows of a series' seasons. season_number holds the bare number, which the season listeners
 * read back from the clicked row.
 */
public class SeasonsAdapter extends ArrayAdapter<SeasonItem> {
    public Vector<SeasonItem> seasons;
    /**
     * Inflation reads this field, so a subclass that sets it in its constructor changes every row.
     */
    public int layout = R.layout.season_list_item;

    public SeasonsAdapter(Vector<SeasonItem> seasons, Context context) {
        super(context, R.layout.season_list_item, seasons);
        this.seasons = seasons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.season_number)).setText(String.valueOf(seasons.get(position).seasonNumber));
        return convertView;
    }
}
