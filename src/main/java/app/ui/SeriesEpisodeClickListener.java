/*
 * Episode click handler for the M3U series detail screen. It refreshes the favorite state, builds
 * the episode's stream URL, and starts a player activity for result code 99 with a fixed set of
 * extras. A "playerPreferences" value of "vodvlcplayer" selects the Ijk player; any other value,
 * including the unset default "vodexoplayer", selects the Exo player.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dallafen.masa2017.ExoRunTimeTvSeriesPlayerActivity;
import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;
import com.dallafen.masa2017.TvSeriesM3uRunTimeDetailActivity;

public class SeriesEpisodeClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder detailHolder;

    public SeriesEpisodeClickListener(TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder detailHolder) {
        this.detailHolder = detailHolder;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            // A failure while refreshing the favorite is printed and does not stop playback.
            TvSeriesM3uRunTimeDetailActivity.refreshFavorite(detailHolder.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With serverUrl S, user u, password p and an episode with id 42 and extension mkv, the
        // URL is S/series/u/p/42.mkv. position indexes episodes, the list the season click handler
        // filled.
        String u = AppConstants.serverUrl + "/series/" + detailHolder.activity.username + "/" + detailHolder.activity.password + "/" + detailHolder.activity.episodes.get(position).id + "." + detailHolder.activity.episodes.get(position).extension;
        detailHolder.activity.pendingText = detailHolder.activity.episodes.get(position).title;
        StringBuilder playerName = new StringBuilder();
        // The name joins the series name, season number and episode title with no separators:
        // "Show", 2 and "Pilot" give "Show2Pilot".
        playerName.append(detailHolder.activity.seriesName);
        playerName.append(detailHolder.activity.selectedSeason);
        playerName.append(detailHolder.activity.pendingText);
        String name = playerName.toString();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onItemClick: ");
        stringBuilder.append(name);
        Log.d("MoviesVivaDramaDetailAc", stringBuilder.toString());
        Intent iijk;
        Intent iexo;
        String value = detailHolder.activity.getSharedPreferences("playerPreferences", Context.MODE_PRIVATE).getString("appplayer", "vodexoplayer");
        // Both branches put identical extras and differ only in the target class, so any change to
        // one extra list needs the same change in the other.
        if (value.equals("vodvlcplayer")) {
            iijk = new Intent(detailHolder.activity, IjkRunTimeTvSeriesPlayerActivity.class);
            iijk.putExtra("url", u);
            iijk.putExtra("description", "");
            iijk.putExtra("logo", detailHolder.activity.seriesImage);
            iijk.putExtra("name", name);
            iijk.putExtra("orgName", detailHolder.activity.seriesName);
            iijk.putExtra("vodOrSeries", "series");
            iijk.putExtra("isM3uSeries", true);
            iijk.putExtra("seasonNo", detailHolder.activity.selectedSeason);
            iijk.putExtra("epPos", position);
            iijk.putExtra("seasonNameNumberIs", detailHolder.activity.selectedSeason);
            iijk.putExtra("sFocus", "natural");
            iijk.putExtra("mYear", detailHolder.activity.releaseDate);
            iijk.putExtra("mGenre", "");
            iijk.putExtra("series_stream_id", detailHolder.activity.seriesStreamId);
            detailHolder.activity.startActivityForResult(iijk, 99);
            // This return keeps the Exo launch below from also running.
            return;
        }
        iexo = new Intent(detailHolder.activity, ExoRunTimeTvSeriesPlayerActivity.class);
        iexo.putExtra("url", u);
        iexo.putExtra("description", "");
        iexo.putExtra("logo", detailHolder.activity.seriesImage);
        iexo.putExtra("name", name);
        iexo.putExtra("orgName", detailHolder.activity.seriesName);
        iexo.putExtra("vodOrSeries", "series");
        iexo.putExtra("isM3uSeries", true);
        iexo.putExtra("seasonNo", detailHolder.activity.selectedSeason);
        iexo.putExtra("epPos", position);
        iexo.putExtra("seasonNameNumberIs", detailHolder.activity.selectedSeason);
        iexo.putExtra("sFocus", "natural");
        iexo.putExtra("mYear", detailHolder.activity.releaseDate);
        iexo.putExtra("mGenre", "");
        iexo.putExtra("series_stream_id", detailHolder.activity.seriesStreamId);
        // Both player launches use request code 99, so the activity's result handling sees the
        // same code for either player.
        detailHolder.activity.startActivityForResult(iexo, 99);
    }
}
