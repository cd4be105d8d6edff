/*
 * Closes the favourites dialog without changing any favourite, after clearing the activity's
 * skipClick flag.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.ChannelsNewActivity5;

public class FavoriteCloseClickListener implements View.OnClickListener {

    public final ChannelsNewActivity5 activity;
    public final Dialog dialog;

    public FavoriteCloseClickListener(ChannelsNewActivity5 activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The flag is cleared before the dismiss check, so it is reset even when the dialog is no
        // longer showing.
        activity.skipClick = false;
        if (dialog.isShowing() && dialog != null) {
            dialog.dismiss();
        }
    }
}
