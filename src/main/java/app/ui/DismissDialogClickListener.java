package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.ExoSmartTvPlayerActivity;

/**
 * Cancel button of the smart player's channel menu: clears the switching flag and closes the
 * dialog.
 */
public class DismissDialogClickListener implements View.OnClickListener {
    public final ExoSmartTvPlayerActivity activity;
    public final Dialog dialog;

    public DismissDialogClickListener(ExoSmartTvPlayerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.switching = false;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
