/*
 * Video listener that, once the player renders its first frame, has the activity rebuild its track
 * lists from the track selector's current mapped info. The surface-size callback defers to the
 * interface default, and the video-size callback does nothing.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;
import com.google.android.exoplayer2.video.VideoListener;

public class ExoPlayerRetryListener implements VideoListener {
   public final ExoGridTvPlayerActivity activity;

   public ExoPlayerRetryListener(ExoGridTvPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onRenderedFirstFrame() {
      Log.e("StalkerProtocol", "play");
      // Lists the audio and video tracks of the current mapped track info.
      activity.buildTrackLists(activity.trackSelector.getCurrentMappedTrackInfo());
   }

   @Override
   public void onSurfaceSizeChanged(int width, int height) {
      VideoListener.super.onSurfaceSizeChanged(width, height);
   }

   @Override
   public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

   }

}
