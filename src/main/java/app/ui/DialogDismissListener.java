/*
 * Handles a click by clearing the activity's favoriteBusy flag and then closing the given dialog
 * if it is still showing.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.dallafen.masa2017.ChannelsNewActivity2;

public class DialogDismissListener implements View.OnClickListener {
   public final ChannelsNewActivity2 activity;
   public final Dialog dialog;

   public DialogDismissListener(ChannelsNewActivity2 activity, Dialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public void onClick(View v) {
      // The flag is reset first, so it is cleared even when the dialog was already dismissed.
      activity.favoriteBusy=false;
      if(dialog.isShowing())
         if(dialog!=null)
            dialog.dismiss();
   }
}
