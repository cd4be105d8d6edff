/*
 * Clears the activity's longPressActive flag and then closes the channels dialog if it is still
 * showing.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.ChannelsNewActivity3;

public class ChannelsDismissDialogListener implements View.OnClickListener {
    public final ChannelsNewActivity3 activity;
    public final Dialog dialog;

    public ChannelsDismissDialogListener(ChannelsNewActivity3 activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The flag is reset before the showing check, so it is cleared even when the dialog has
        // already been closed.
        activity.longPressActive = false;
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
