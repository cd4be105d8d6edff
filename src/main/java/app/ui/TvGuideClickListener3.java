package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dallafen.masa2017.ChannelsNewActivity5;
import com.dallafen.masa2017.TvGuideActivity;

/**
 * TV guide button of ChannelsNewActivity5's menu dialog: opens the guide for the selected channel
 * with request code 7, as the guide key does, and closes the dialog.
 */
public class TvGuideClickListener3 implements View.OnClickListener {
    public final ChannelsNewActivity5 activity;
    public final Dialog dialog;

    public TvGuideClickListener3(ChannelsNewActivity5 activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.skipClick = false;
            if (activity.selectedChannel != null) {
                activity.videoView.stopPlayback();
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
