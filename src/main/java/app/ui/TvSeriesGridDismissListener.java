/*
 * When the dialog is dismissed, hides the system UI on the owning task's activity, but only while
 * that activity's returnToHome flag is set.
 */
package app.ui;

import android.content.DialogInterface;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.TvSeriesNewGridActivity.EpisodeLoadTask;

public class TvSeriesGridDismissListener implements DialogInterface.OnDismissListener {

    public final EpisodeLoadTask owner;

    public TvSeriesGridDismissListener(EpisodeLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (owner.activity.returnToHome)
            HomeActivity.hideSystemUi(owner.activity);
    }
}
