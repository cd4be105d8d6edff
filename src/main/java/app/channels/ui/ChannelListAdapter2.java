/*
 * Fills grid cells of series from a Vector of Movie2. Each cell shows the series name, its added
 * value formatted by DateHelper.toShortDate, and its logo loaded by Picasso, with the same
 * placeholder used while loading and on error. HistoryAdapter2 reuses these cells unchanged.
 */
package app.channels.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.DateHelper;
import app.ui.Movie2;

import com.dallafen.masa2017.R;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Grid of the series favourites of TvSeriesNewGridActivity: one cell (the given layout) with each
 * series' poster, name and added date, over the activity's list itself.
 */
public class ChannelListAdapter2 extends ArrayAdapter<Movie2> {
    public int layout;
    /**
     * One DateHelper per adapter, reused for every cell.
     */
    public DateHelper dateHelper = new DateHelper();

    public ChannelListAdapter2(Context context, int layout, Vector<Movie2> series) {
        super(context, layout, series);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        // getItem reads the list handed to super, so changes to the caller's Vector show after
        // notifyDataSetChanged.
        Movie2 series = getItem(position);
        ((TextView) convertView.findViewById(R.id.label)).setText(series.name);
        ((TextView) convertView.findViewById(R.id.pub_date)).setText(dateHelper.toShortDate(series.added));
        try {
            // fit() scales the image to the ImageView's measured size, so the load waits until the
            // view is laid out; error() puts the placeholder back when loading fails.
            Picasso.with(getContext()).load(series.logo).fit().placeholder(R.drawable.placeholderblue1).error(R.drawable.placeholderblue1).into((ImageView) convertView.findViewById(R.id.movie_logo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
