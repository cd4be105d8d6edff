/*
 * Handles a click on any button of the update dialog: with storage permission it closes the dialog
 * if shown and starts downloading the update from updateFileUrl; without permission it asks for
 * install permission instead.
 */
package app.ui;

import android.content.DialogInterface;

import com.dallafen.masa2017.SplashActivity;
import com.dallafen.masa2017.SplashActivity.DialogHolder;

public class SplashDialogClickListener implements DialogInterface.OnClickListener {
    public final DialogHolder holder;

    public SplashDialogClickListener(DialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (SplashActivity.hasStoragePermissionStatic(holder.splashActivity)) {
            if (holder.splashActivity.updateDialog.isShowing()) {
                holder.splashActivity.updateDialog.dismiss();
            }
            // A new task is created on each permitted click and stored on the activity, replacing
            // any earlier reference.
            holder.splashActivity.apkDownloadTask = holder.splashActivity.new DownloadApkTask(holder.splashActivity);
            holder.splashActivity.apkDownloadTask.execute(holder.splashActivity.updateFileUrl);
        } else {
            holder.splashActivity.requestInstallPermission();
        }
    }
}
