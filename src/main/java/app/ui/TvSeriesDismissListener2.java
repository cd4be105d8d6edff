package app.ui;

import android.content.DialogInterface;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.TvSeriesGridActivity;

public class TvSeriesDismissListener2
implements DialogInterface.OnDismissListener
{
public final TvSeriesGridActivity.SeriesEpisodesTask owner;

public TvSeriesDismissListener2(TvSeriesGridActivity.SeriesEpisodesTask paramMoviesItemTask)
{
this.owner = paramMoviesItemTask;
}

/**
 * When the dialog closes, the system bars are hidden again on the owning activity, but only if its
 * hideSystemUiEnabled flag is set.
 */
public void onDismiss(DialogInterface paramDialogInterface)
{
TvSeriesGridActivity activity = this.owner.activity;
if (activity.hideSystemUiEnabled) {
HomeActivity.hideSystemUi(activity);
}
}
}
