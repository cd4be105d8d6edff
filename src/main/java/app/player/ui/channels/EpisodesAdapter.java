/*
 * Fills rows of a season's episodes from the caller's Vector of Episode. Each row shows the
 * episode title and one series image shared by every row, loaded by Picasso. The row layout comes
 * from the layout field, so a subclass can swap it after construction.
 */
package app.player.ui.channels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.model.Episode;

import com.dallafen.masa2017.R;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Rows of a season's episodes: the series image and the episode title. The screen refills the
 * Vector it hands in and calls notifyDataSetChanged.
 */
public class EpisodesAdapter extends ArrayAdapter<Episode> {
    public String image;
    public Vector<Episode> episodes;
    /**
     * Inflation reads this field rather than the resource passed to super, so a subclass that sets
     * it in its constructor changes every row.
     */
    public int layout = R.layout.episode_list_item;

    public EpisodesAdapter(String image, Vector<Episode> episodes, Context context) {
        super(context, R.layout.episode_list_item, episodes);
        this.image = image;
        this.episodes = episodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.episode_title)).setText(episodes.get(position).title);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.episode_image);
        // A null or empty image loads the placeholder drawable directly; otherwise the placeholder
        // shows until the url loads.
        if (image == null || image.isEmpty()) {
            Picasso.with(getContext()).load(R.drawable.placeholderblue1).into(imageView);
        } else {
            Picasso.with(getContext()).load(image).placeholder(R.drawable.placeholderblue1).into(imageView);
        }
        return convertView;
    }
}
