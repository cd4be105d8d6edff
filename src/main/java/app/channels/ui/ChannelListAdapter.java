/*
 * Fills rows of player-API channels from a Vector of Channel in an ArrayAdapter, reusing
 * convertView when it is given. Each row gets the channel number, name and current programme text,
 * an archive clock unless tvArchive is "0", a favourite icon when the name is in
 * ChannelStore.favouriteChannelNames, and a logo loaded by Picasso.
 */
package app.channels.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.masa2017.R;
import com.squareup.picasso.Picasso;

import app.ui.ChannelStore;
import app.ui.model.Channel;

import java.util.Vector;

/**
 * Rows of player-API channels (the twin of app.ui.ChannelListAdapter for the portal's channels):
 * number, logo, name, the programme on air once the EPG has set it, the archive clock, and the
 * favourite mark for names in ChannelStore.favouriteChannelNames.
 */
public class ChannelListAdapter extends ArrayAdapter<Channel> {
    public Vector<Channel> channels;
    public int layoutRes;
    public Context context;

    public ChannelListAdapter(Context context, int layoutRes, Vector<Channel> channels) {
        super(context, layoutRes, channels);
        this.context = context;
        this.layoutRes = layoutRes;
        this.channels = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context must be an Activity for this cast; any other Context throws a
            // ClassCastException here.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
        }
        Channel item = channels.get(position);
        ((TextView) convertView.findViewById(R.id.chan_number)).setText(item.number);
        ((TextView) convertView.findViewById(R.id.chan_name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.chan_epg)).setText(item.currentProgram);
        // Any tvArchive value other than "0", such as "1", shows the clock.
        convertView.findViewById(R.id.timeshift_clock).setVisibility(item.tvArchive.equals("0") ? View.GONE : View.VISIBLE);
        // Favourites are matched by name, so every channel with the same name shows the mark.
        convertView.findViewById(R.id.fav_icon).setVisibility(ChannelStore.favouriteChannelNames.contains(item.name) ? View.VISIBLE : View.GONE);
        ImageView logo = (ImageView) convertView.findViewById(R.id.chan_logo);
        try {
            // An empty logo loads the placeholder drawable directly. Otherwise Picasso shows the
            // placeholder until the url loads, and failures while starting the request are logged.
            if (item.logo.isEmpty()) {
                Picasso.with(context).load(R.drawable.placefinal2).into(logo);
            } else {
                Picasso.with(context).load(item.logo).placeholder(R.drawable.placefinal2).into(logo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
