package app.ui;

import android.util.Log;

import com.dallafen.masa2017.ExoGridTvPlayerActivity;

public class ExoPlayerRetryListener implements b.d.a.a.t0.c_2 {
   public final ExoGridTvPlayerActivity activity;

   public ExoPlayerRetryListener(ExoGridTvPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public void b() {
      Log.e("StalkerProtocol", "play");
      // Prepares the player again with the current trackSelector.c value.
      activity.preparePlayer(activity.trackSelector.c);
   }

   @Override
   public void a(int width, int height) {
      // Forwards to a static helper, passing this listener along with the two values.
      b.d.a.a.k1.p.a(this, width, height);
   }

   @Override
   public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

   }

}
