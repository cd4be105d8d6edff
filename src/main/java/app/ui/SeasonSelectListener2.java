/*
 * When a season row is tapped, reads the season number from the row's text and stores it as the
 * selected season. It then refills the activity's episode list from ChannelStore's episode group
 * for that season and redraws the list.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.ui.model.EpisodeGroup;
import com.dallafen.masa2017.R;
import com.dallafen.masa2017.TvSeriesMobileDetailActivity.EpisodeOwner;

public class SeasonSelectListener2 implements AdapterView.OnItemClickListener {

    public final EpisodeOwner owner;

    public SeasonSelectListener2(EpisodeOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            Log.d("MoviesVivaDramaDetailAc", "onItemSelected: called...");
            TextView tv = view.findViewById(R.id.season_number);
            // parseInt runs before the list is cleared, so a non-numeric label throws into the
            // catch and leaves the previous season and episodes in place.
            owner.activity.selectedSeasonId = Integer.parseInt(tv.getText().toString().trim());
            owner.activity.episodes.clear();
            EpisodeGroup episodeGroup = ChannelStore.episodeGroupsBySeason.get(owner.activity.selectedSeasonId);
            // Episodes are copied one at a time, in the group's order.
            for (int j = 0; j < episodeGroup.episodes.size(); ++j) {
                owner.activity.episodes.add(episodeGroup.episodes.get(j));
            }
            owner.activity. episodesAdapter.notifyDataSetChanged();
            owner.activity. episodesList.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
