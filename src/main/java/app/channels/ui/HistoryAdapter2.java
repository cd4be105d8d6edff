package app.channels.ui;

import android.content.Context;

import app.ui.Movie2;

import java.util.Vector;

/**
 * Grid of the series history of TvSeriesNewGridActivity: the cells of the favourites grid.
 */
public class HistoryAdapter2 extends ChannelListAdapter2 {

    public HistoryAdapter2(Context context, int layout, Vector<Movie2> series) {
        super(context, layout, series);
    }
}
