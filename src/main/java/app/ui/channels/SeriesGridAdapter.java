/*
 * Binds series items to grid cells, reusing convertView and inflating the given layout only when
 * none is offered. Each bind rewrites every field of the cell, the star included, so a recycled
 * cell carries nothing over from the series it showed before.
 */
package app.ui.channels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.ChannelStore;
import app.ui.model.ChannelItem2;

import com.dallafen.masa2017.R;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Grid cells of the player-API series browser: cover, name and release date. The star shows for
 * the series whose id is in ChannelStore.favouriteSeriesIds (the favourites' ids).
 */
public class SeriesGridAdapter extends ArrayAdapter<ChannelItem2> {
    public int layout;
    /**
     * getView reads this vector by position, so it has to match the list given to super.
     */
    public Vector<ChannelItem2> items;

    public SeriesGridAdapter(Context context, int layout, Vector<ChannelItem2> items) {
        super(context, layout, items);
        this.layout = layout;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ChannelItem2 item = items.get(position);
        ((TextView) convertView.findViewById(R.id.label)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.pub_date)).setText(item.releaseDate);
        ImageView logo = (ImageView) convertView.findViewById(R.id.movie_logo);
        // The placeholder goes through Picasso rather than setImageResource, so this request
        // replaces any cover load still pending for the recycled ImageView.
        if (item.logo == null || item.logo.isEmpty()) {
            Picasso.with(getContext()).load(R.drawable.placeholderblue1).into(logo);
        } else {
            Picasso.with(getContext()).load(item.logo).placeholder(R.drawable.placeholderblue1).into(logo);
        }
        // Membership is looked up on every bind, so favourites changed elsewhere show once the
        // cell is redrawn.
        convertView.findViewById(R.id.fav_icon).setVisibility(ChannelStore.favouriteSeriesIds.contains(item.id) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
