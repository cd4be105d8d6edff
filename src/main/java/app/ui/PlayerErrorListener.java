/*
 * Player event listener for the grid TV player activity that acts on only two events. When the
 * player becomes ready, it writes the video's width and height into the resolution label. On a
 * playback error, it briefly shows the channel info panel and schedules the activity's
 * showChannelTask on its handler after four seconds. All other callbacks are empty.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class PlayerErrorListener implements Player.EventListener {
   
   public final ExoGridTvPlayerActivity activity;

   public PlayerErrorListener(ExoGridTvPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onSeekProcessed() {
   }

   @Override
   public void onRepeatModeChanged(int state) {
   }

   @Override
   public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      if (playbackState == Player.STATE_BUFFERING) {
      } else if (playbackState == Player.STATE_READY) {
         // Skipped when either the player or the label is null.
         if (activity.player != null && activity.resolutionText != null) {
            try{
               Log.d("StalkerProtocol", "onPlayerStateChanged: "+ activity.player.getVideoFormat().width);
               Log.d("StalkerProtocol", "onPlayerStateChanged: "+ activity.player.getVideoFormat().height);
               // Formats as width x height, for example "1920 x 1080", and keeps the text in
               // videoResolution as well as showing it. Any exception here, such as from a missing
               // video format, is only printed, and the label keeps its old text.
               activity.videoResolution = activity.player.getVideoFormat().width + " x " + activity.player.getVideoFormat().height;
               activity.resolutionText.setText(activity.videoResolution);
            }  catch(Exception e){
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public void onPlayerError(ExoPlaybackException error) {
      Log.d("StalkerProtocol", "onPlayerError: called");
      // Only a GONE panel is shown and given a hide timer. If the panel is already visible, no
      // extra timer starts, so overlapping errors do not stack hide calls.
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
         // After 2000 ms the panel is hidden again and hideEpgLayout runs.
         hideInfoHandler.postDelayed(hideInfoHandlerRunnable, 2000);
      }
      if (activity.player != null) {
         if (activity.currentChannel != null) {
            // Runs 4000 ms after the error, so the panel's 2000 ms hide comes first. Each error
            // posts another task without removing earlier ones.
            activity.handler.postDelayed(activity.showChannelTask, 4000);
         }
      }
   }

   @Override
   public void onPlaybackParametersChanged(PlaybackParameters parameters) {
   }

   @Override
   public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
   }

   @Override
   public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
   }

   @Override
   public void onLoadingChanged(boolean isLoading) {
   }

   @Override
   public void onPositionDiscontinuity(int repeatMode) {

   }

   @Override
   public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

   }
}
