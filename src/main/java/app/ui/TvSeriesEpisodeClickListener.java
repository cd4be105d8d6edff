/*
 * Plays a tapped series episode. It saves the series as a favourite, then builds the episode's
 * stream URL from the server URL, the account credentials, the episode id and the extension. It
 * then starts the movie player with the series name, image, season and episode position.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dallafen.masa2017.ExoMoviesPlayerActivity;
import com.dallafen.masa2017.TvSeriesMobileDetailActivity;
import com.dallafen.masa2017.TvSeriesMobileDetailActivity.EpisodeOwner;

public class TvSeriesEpisodeClickListener implements AdapterView.OnItemClickListener {

    public final EpisodeOwner owner;

    public TvSeriesEpisodeClickListener(EpisodeOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // A failure to save the favourite is printed and does not stop playback.
            TvSeriesMobileDetailActivity. saveFavorite(owner.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, server S, user u, password p, id 12 and extension "mkv" give
        // "S/series/u/p/12.mkv".
        String movieUrl = AppConstants.serverUrl + "/series/" + owner.activity.username + "/" + owner.activity.password + "/" + owner.activity.episodes.get(i).id + "." + owner.activity.episodes.get(i).extension;
        Log.d("MoviesVivaDramaDetailAc", "Movie id: " + owner.activity.episodes.get(i).id + "." + owner.activity.episodes.get(i).extension);

        owner.activity.pendingTitle = owner.activity.episodes.get(i).title;
        // The parts are joined without separators, so series "Show", season 2 and title "Pilot"
        // give "Show2Pilot".
        String movieName = owner.activity.seriesName + owner.activity.selectedSeasonId + owner.activity.pendingTitle;
        Log.d("MoviesVivaDramaDetailAc", "onItemClick: " + movieName);

        Intent intent = new Intent(owner.activity, ExoMoviesPlayerActivity.class);
        intent.putExtra("url", movieUrl);
        intent.putExtra("description", "");
        intent.putExtra("logo", owner.activity.seriesImage);
        intent.putExtra("name", movieName);
        intent.putExtra("orgName", owner.activity.seriesName);
        intent.putExtra("vodOrSeries", "series");
        intent.putExtra("isM3uSeries", true);
        intent.putExtra("seasonNo", owner.activity.selectedSeasonId);
        // The tapped position is passed as epPos, an index into the activity's current episode
        // list.
        intent.putExtra("epPos", i);

        // Request code 99 sends the player's result back to the activity's onActivityResult.
        owner.activity.startActivityForResult(intent, 99);
    }


}
