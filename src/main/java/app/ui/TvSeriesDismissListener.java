/*
 * Dismiss listener that does nothing: the constructor ignores the EpisodeLoadTask it is given and
 * onDismiss has an empty body.
 */
package app.ui;

import android.content.DialogInterface;

import com.dallafen.masa2017.TvSeriesActivity;

public class TvSeriesDismissListener implements DialogInterface.OnDismissListener {

    public TvSeriesDismissListener(TvSeriesActivity.EpisodeLoadTask task) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }
}
