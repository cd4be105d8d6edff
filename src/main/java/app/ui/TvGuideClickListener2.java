/*
 * Handles a tap on the player dialog's guide button. It clears the activity's ignoreClicks flag,
 * opens the TV guide screen for the channel when one is set, and then closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.dallafen.masa2017.TvGuideActivity;
import com.dallafen.masa2017.XIjkPlayerActivity;

public class TvGuideClickListener2 implements View.OnClickListener {

    public final XIjkPlayerActivity activity;
    public final Channel channel;
    public final Dialog dialog;

    public TvGuideClickListener2(XIjkPlayerActivity activity, Channel channel, Dialog dialog) {
        this.activity = activity;
        this.channel = channel;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // The flag is reset before the null check, so it is cleared even when channel is null
            // or the launch fails.
            activity.ignoreClicks = false;
            if (channel != null) {
                Intent intent = new Intent(activity, TvGuideActivity.class);
                intent.putExtra("currentChannelObj", channel);

                // Request code 7 sends the guide's result back to the activity's onActivityResult.
                activity.startActivityForResult(intent, 7);
            }
            if (dialog.isShowing() && dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
