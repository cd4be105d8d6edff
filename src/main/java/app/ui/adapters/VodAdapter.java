/*
 * Binds each movie in the vector to a recycled or newly inflated grid cell. getView is the only
 * override, and it reads the favourite ids each time it binds a cell, so a change to them shows
 * once the grid redraws its cells.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.ChannelStore;
import app.ui.model.ChannelInfo;

import com.dallafen.masa2017.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Vector;

/**
 * Grid cell per player-API movie: poster, name, and the favourite mark when its stream id is in
 * ChannelStore.favouriteMovieStreamIds.
 */
public class VodAdapter extends ArrayAdapter<ChannelInfo> {
    public Context context;
    public int layoutRes;
    /**
     * getView reads this vector by the base adapter's position, so it must be the same list that
     * was passed to super.
     */
    public Vector<ChannelInfo> items;

    public VodAdapter(Context context, int layoutRes, Vector<ChannelInfo> items) {
        super(context, layoutRes, items);
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View theView = convertView;
        // Cells that scroll off are handed back as convertView, so a layout is inflated only when
        // no cell is offered for reuse.
        if (theView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            theView = inflater.inflate(layoutRes, parent, false);
        }
        ChannelInfo movie = items.get(position);
        ((TextView) theView.findViewById(R.id.label)).setText(movie.name);
        ImageView logo = (ImageView) theView.findViewById(R.id.movie_logo);
        // a movie without a poster shows the placeholder
        if (movie.logo != null && !movie.logo.isEmpty()) {
            RequestCreator imageRequest = Picasso.with(context).load(movie.logo);
            imageRequest.fit();
            imageRequest.placeholder(R.drawable.placeholderblue1);
            imageRequest.error(R.drawable.placeholderblue1);
            imageRequest.into(logo);
        } else {
            // A recycled cell may still have a poster load pending for an earlier movie;
            // cancelling it stops that image from later replacing the placeholder.
            Picasso.with(context).cancelRequest(logo);
            logo.setImageResource(R.drawable.placeholderblue1);
        }
        // Visibility is set both ways because a recycled cell keeps the mark from the movie it
        // showed before.
        theView.findViewById(R.id.fav_icon).setVisibility(ChannelStore.favouriteMovieStreamIds.contains(movie.streamId) ? View.VISIBLE : View.GONE);
        return theView;
    }
}
