package app.player.ui.channels;

import android.content.Context;

import app.ui.model.SeasonItem;

import com.dallafen.masa2017.R;

import java.util.Vector;

/**
 * TV variant of SeasonsAdapter: the same rows in season_list_item_tv.
 */
public class SeasonsTvAdapter extends SeasonsAdapter {

    public SeasonsTvAdapter(Vector<SeasonItem> seasons, Context context) {
        super(seasons, context);
        layout = R.layout.season_list_item_tv;
    }
}
