package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dallafen.masa2017.TvSeriesDetailActivity;
import com.dallafen.masa2017.TvSeriesNewGridActivity;

/**
 * Opens the detail screen for a season row of TvSeriesNewGridActivity's episode dialog.
 */
public class TvSeriesItemClickListener implements AdapterView.OnItemClickListener {

    public final TvSeriesNewGridActivity.EpisodeLoadTask owner;

    public TvSeriesItemClickListener(TvSeriesNewGridActivity.EpisodeLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is shared before the detail screen starts, so that screen can read it.
        AppState.selectedTvSeries = owner.activity.episodes.get(position);
        Intent intent = new Intent(owner.activity, TvSeriesDetailActivity.class);
        intent.putExtra("seriesnumber", owner.activity.episodes.get(position).name);
        owner.activity.startActivity(intent);
    }
}
