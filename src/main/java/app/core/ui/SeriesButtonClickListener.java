package app.core.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dallafen.masa2017.ExoSmartTvPlayerActivity;
import com.dallafen.masa2017.TvGuideActivity;

/**
 * TV guide button of the smart player's channel menu: opens the guide for the focused channel
 * (request 7, which replays the current channel on return) and closes the dialog.
 */
public class SeriesButtonClickListener implements View.OnClickListener {
    public final ExoSmartTvPlayerActivity activity;
    public final Dialog dialog;

    public SeriesButtonClickListener(ExoSmartTvPlayerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.switching = false;
            if (activity.selectedChannel != null) {
                Intent intent = new Intent(activity, TvGuideActivity.class);
                intent.putExtra("currentChannelObj", activity.selectedChannel);
                activity.startActivityForResult(intent, 7);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
