/*
 * Click handler for the channel dialog. In fullscreen it restores the player window; otherwise,
 * when a channel is selected, it pauses the video and opens TvGuideActivity with that channel for
 * result code 7. favoriteBusy is cleared first, and the dialog is dismissed afterwards.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dallafen.masa2017.ChannelsNewActivity2;
import com.dallafen.masa2017.TvGuideActivity;

public class TvGuideClickListener implements android.view.View.OnClickListener {
    public final ChannelsNewActivity2 activity;
    public final Dialog dialog;

    public TvGuideClickListener(ChannelsNewActivity2 activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.favoriteBusy = false;
            // In fullscreen the guide does not open, and when no channel is selected nothing opens
            // either; the dialog is still dismissed.
            if (activity.fullscreen) {
                activity.restorePlayerWindow();
            } else if (activity.selectedChannel != null) {
                activity.videoView.pause();
                Intent i = new Intent(activity, TvGuideActivity.class);
                i.putExtra("currentChannelObj", activity.selectedChannel);
                activity.startActivityForResult(i, 7);
            }
            if (dialog.isShowing() && dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
