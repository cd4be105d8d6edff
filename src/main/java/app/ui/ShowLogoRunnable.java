/*
 * Runnable that makes the live TV activity's logo view visible; because it changes a view, it must
 * run on the UI thread.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.XIjkNormalLiveTvActivity;

public class ShowLogoRunnable implements Runnable {

   public final XIjkNormalLiveTvActivity activity;

   public ShowLogoRunnable(XIjkNormalLiveTvActivity activity1) {
      activity = activity1;
   }

   @Override
   public void run() {
      activity.logoView.setVisibility(View.VISIBLE);
   }
}
