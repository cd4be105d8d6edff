/*
 * Opens the series detail screen for a tapped row. The entry at that position in the owning
 * EpisodeLoadTask activity's episodes list becomes AppState.selectedTvSeries, and its name is sent
 * as the "seriesnumber" extra, so the row index must match that list.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dallafen.masa2017.TvSeriesActivity;
import com.dallafen.masa2017.TvSeriesDetailActivity;

public class SeriesItemClickListener implements AdapterView.OnItemClickListener  {

    public final TvSeriesActivity.EpisodeLoadTask owner;

    public SeriesItemClickListener(TvSeriesActivity.EpisodeLoadTask owner) {

        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {


        AppState.selectedTvSeries=  owner.activity.episodes.get(index);
        Intent intent = new Intent(owner.activity, TvSeriesDetailActivity.class);
        intent.putExtra("seriesnumber",owner.activity.episodes.get(index).name);
        owner.activity.startActivity(intent);
    }


}
