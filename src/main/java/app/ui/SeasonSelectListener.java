/*
 * Season list click handler for the series detail screen. It reads the season number from the
 * clicked row's season_number text and refills the activity's episodes from that season's
 * EpisodeGroup in ChannelStore, in stored order or reversed according to ascending. It then
 * refreshes the adapter for the current TV or non-TV mode and selects the first episode.
 */
package app.ui;

import android.app.UiModeManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.ui.model.EpisodeGroup;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;
import com.dallafen.masa2017.TvSeriesM3uRunTimeDetailActivity;

public class SeasonSelectListener implements android.widget.AdapterView.OnItemClickListener {
    public final TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder detailHolder;
    public final UiModeManager uiModeManager;

    public SeasonSelectListener(TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder detailHolder, UiModeManager uiModeManager) {
        this.detailHolder = detailHolder;
        this.uiModeManager = uiModeManager;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            TextView seasonLabel = view.findViewById(R.id.season_number);
            // The label must parse as an integer after trimming: " 3 " gives season 3. Text that
            // is not a number throws before the clear, so the episode list stays as it was.
            detailHolder.activity.selectedSeason = Integer.parseInt(seasonLabel.getText().toString().trim());
            detailHolder.activity.episodes.clear();
            EpisodeGroup group = ChannelStore.episodeGroupsBySeason.get(detailHolder.activity.selectedSeason);
            // With ascending false, the copy runs back to front: a group of [e1, e2, e3] becomes
            // [e3, e2, e1].
            if (detailHolder.activity.ascending) {
                for (int i = 0; i < group.episodes.size(); i++) {
                    detailHolder.activity.episodes.add(group.episodes.get(i));
                }
            } else {
                for (int i2 = group.episodes.size() - 1; i2 >= 0; i2--) {
                    detailHolder.activity.episodes.add(group.episodes.get(i2));
                }
            }
            (HomeActivity.isTvMode(uiModeManager, detailHolder.activity.displayMetrics.densityDpi) ? detailHolder.activity.episodesTvAdapter : detailHolder.activity.episodesAdapter).notifyDataSetChanged();
            detailHolder.activity.episodesList.invalidate();
            // The first row is selected only when at least one episode was copied.
            if (detailHolder.activity.episodes != null && !detailHolder.activity.episodes.isEmpty()) {
                detailHolder.activity.episodesList.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
