/*
 * Click listener for a dialog button in ExoGridTvPlayerActivity. It clears the activity's blocked
 * flag, then closes the dialog if it is on screen.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;

public class ExoGridDismissListener implements View.OnClickListener {
    public final ExoGridTvPlayerActivity activity;
    public final Dialog dialog;

    public ExoGridDismissListener(ExoGridTvPlayerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // set to false
        activity.blocked = false;
        // dismiss is called only while the dialog is showing. The blocked flag above is cleared
        // either way.
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
