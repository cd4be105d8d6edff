/*
 * Click listener for a dialog button in XExoPlayerActivity. It clears the activity's
 * channelClickBlocked flag, then closes the dialog if it is on screen.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.XExoPlayerActivity;

public class XExoDismissListener implements View.OnClickListener {
    public final XExoPlayerActivity activity;
    public final Dialog dialog;

    public XExoDismissListener(XExoPlayerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        // set to false
        activity.channelClickBlocked = false;
        // The flag above is cleared even when the dialog is already hidden; dismiss runs only
        // while it is showing.
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
