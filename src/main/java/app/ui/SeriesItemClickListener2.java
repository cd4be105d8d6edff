/*
 * Item click handler for the series grid. The tapped position indexes the grid activity's episodes
 * list, and that entry is stored in AppState.selectedTvSeries. TvSeriesDetailActivity is then
 * started with the entry's name as the "seriesnumber" extra.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dallafen.masa2017.TvSeriesDetailActivity;
import com.dallafen.masa2017.TvSeriesGridActivity;

public class SeriesItemClickListener2 implements AdapterView.OnItemClickListener {

    public final TvSeriesGridActivity.SeriesEpisodesTask parentAdapter;

    public SeriesItemClickListener2(TvSeriesGridActivity.SeriesEpisodesTask parentAdapter1) {
        parentAdapter = parentAdapter1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position must follow the episodes list order, since the clicked view's adapter is
        // not consulted.
        AppState.selectedTvSeries = parentAdapter.gridActivity.episodes.get(position);
        Intent intent=new Intent(parentAdapter.gridActivity, TvSeriesDetailActivity.class);
        intent.putExtra("seriesnumber",parentAdapter.gridActivity.episodes.get(position).name);
        parentAdapter.gridActivity.startActivity(intent);
    }
}
