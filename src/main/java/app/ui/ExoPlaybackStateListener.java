/*
 * ExoPlayer video listener bound to an ExoMobileChannelsActivity. When the first frame appears, it
 * makes a successful start clear the error retry counter and rebuilds the activity's track lists
 * from the track selector's current mapping. Surface size changes go to the interface default, and
 * video size changes are ignored.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.ExoMobileChannelsActivity;
import com.google.android.exoplayer2.video.VideoListener;

public class ExoPlaybackStateListener implements VideoListener {
    public final ExoMobileChannelsActivity activity;

    @Override
    public void onRenderedFirstFrame() {
        // Resets retryCount so a later error starts counting from zero, then lists the tracks.
        Log.e("ExoMobileChannelsAct", "play");
        activity.retryCount = 0;
        activity.buildTrackLists(activity.trackSelector.getCurrentMappedTrackInfo());
    }

    public ExoPlaybackStateListener(ExoMobileChannelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceSizeChanged(int i, int i2) {
        VideoListener.super.onSurfaceSizeChanged(i, i2);
    }

    @Override
    public void onVideoSizeChanged(int i, int i2, int i3, float f) {
    }
}
