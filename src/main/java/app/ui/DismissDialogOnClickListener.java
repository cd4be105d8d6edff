/*
 * Clears the player activity's ignoreClicks flag and then closes the dialog if it is still
 * showing.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.XIjkPlayerActivity;

public class DismissDialogOnClickListener implements View.OnClickListener {
    public final XIjkPlayerActivity activity;
    public final Dialog dialog;

    public DismissDialogOnClickListener(XIjkPlayerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The flag is cleared before the showing check, so it is reset even when the dialog has
        // already been dismissed.
        activity.ignoreClicks = false;
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
