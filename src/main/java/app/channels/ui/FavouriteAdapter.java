/*
 * Fills grid cells of stored movies from a Vector of Movie. Each cell shows the title, the raw
 * added text and the poster, plus a favourite icon when the movie's id is in AppState.movieIds.
 * Recycled cells are reset on every call, so no poster or icon carries over from an earlier row.
 */
package app.channels.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.masa2017.R;
import com.squareup.picasso.Picasso;

import java.util.Vector;

import app.ui.AppState;
import app.ui.Movie;

/**
 * Grid of stored movies (the favourites and the history rows of the new movie grid): poster,
 * title, date added, and the favourite marker for the ids in AppState.movieIds.
 */
public class FavouriteAdapter extends ArrayAdapter<Movie> {
    public int layout;

    public FavouriteAdapter(Context context, int layout, Vector<Movie> movies) {
        super(context, layout, movies);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        Movie movie = getItem(position);
        ((TextView) convertView.findViewById(R.id.label)).setText(movie.name);
        ((TextView) convertView.findViewById(R.id.pub_date)).setText(movie.added);
        ImageView logo = convertView.findViewById(R.id.movie_logo);
        // For a null or empty logo, any pending Picasso request on the recycled view is cancelled
        // first, so an earlier row's poster cannot arrive late and replace the placeholder.
        if (movie.logo != null && !movie.logo.isEmpty()) {
            Picasso.with(getContext()).load(movie.logo).placeholder(R.drawable.placeholderblue1).into(logo);
        } else {
            Picasso.with(getContext()).cancelRequest(logo);
            logo.setImageResource(R.drawable.placeholderblue1);
        }
        // The id is checked with contains, which compares by equals against AppState.movieIds.
        convertView.findViewById(R.id.fav_icon).setVisibility(AppState.movieIds.contains(movie.id) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
