/*
 * Dialog button handler that closes the splash activity's update dialog, reached through the
 * DialogHolder wrapper.
 */
package app.ui;

import android.content.DialogInterface;

import com.dallafen.masa2017.SplashActivity.DialogHolder;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public final DialogHolder wrapper;

    public DismissDialogListener(DialogHolder wrapper){
        this.wrapper = wrapper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed only if it is still showing.
        if (wrapper.splashActivity.updateDialog.isShowing()) {
            wrapper.splashActivity.updateDialog.dismiss();
        }
    }
}
