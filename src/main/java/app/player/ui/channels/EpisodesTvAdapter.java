package app.player.ui.channels;

import android.content.Context;

import app.ui.model.Episode;

import com.dallafen.masa2017.R;

import java.util.Vector;

/**
 * TV variant of EpisodesAdapter: the same rows in episode_list_item_tv.
 */
public class EpisodesTvAdapter extends EpisodesAdapter {

    public EpisodesTvAdapter(String image, Vector<Episode> episodes, Context context) {
        super(image, episodes, context);
        layout = R.layout.episode_list_item_tv;
    }
}
