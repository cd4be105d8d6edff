package app.ui;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;

/**
 * Player listener that shows a two-value label in one state and schedules a channel retry on
 * error.
 */
public class PlayerErrorListener implements b.d.a.a.m0.b_2 {
   
   public final ExoGridTvPlayerActivity activity;

   public PlayerErrorListener(ExoGridTvPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public void a() {
   }

   @Override
   public void a(int state) {
   }

   @Override
   public void a(boolean playWhenReady, int playbackState) {
      // State 2 does nothing. Only state 3 updates the label.
      if (playbackState == 2) {
      } else if (playbackState == 3) {
         if (activity.player != null && activity.resolutionText != null) {
            try{
               Log.d("StalkerProtocol", "onPlayerStateChanged: "+ activity.player.o.p);
               Log.d("StalkerProtocol", "onPlayerStateChanged: "+ activity.player.o.q);
               // Joins the two values as "p x q". Any exception is only printed, and the label
               // keeps its old text.
               activity.groupName = activity.player.o.p + " x " + activity.player.o.q;
               activity.resolutionText.setText(activity.groupName);
            }  catch(Exception e){
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public void a(b.d.a.a.v error) {
      Log.d("StalkerProtocol", "onPlayerError: called");
      // The info layout is shown and a 2000 ms hide is scheduled only when it was GONE. This
      // avoids stacking several hide runnables.
      if (activity.channelInfoLayout.getVisibility() == View.GONE) {
         activity.channelInfoLayout.setVisibility(View.VISIBLE);
         final Handler hideInfoHandler = new Handler();
         final Runnable hideInfoHandlerRunnable = new Runnable() {
            @Override
            public void run() {
               activity.channelInfoLayout.setVisibility(View.GONE);
               activity.hideEpgLayout();
            }
         };
         hideInfoHandler.postDelayed(hideInfoHandlerRunnable, 2000);
      }
      if (activity.player != null) {
         if (activity.currentChannel != null) {
            // Reposts showChannelTask 4000 ms later, but only when both a player and a current
            // channel exist.
            activity.handler.postDelayed(activity.showChannelTask, 4000);
         }
      }
   }

   @Override
   public void a(b.d.a.a.k0 parameters) {
   }

   @Override
   public void a(b.d.a.a.u0 timeline, Object manifest, int reason) {
   }

   @Override
   public void a(b.d.a.a.e1.d0 trackGroups, b.d.a.a.g1.k trackSelections) {
   }

   @Override
   public void a(boolean isLoading) {
   }

   @Override
   public void b(int repeatMode) {

   }

   @Override
   public void b(boolean shuffleModeEnabled) {

   }
}
