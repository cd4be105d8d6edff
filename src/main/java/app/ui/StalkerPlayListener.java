/*
 * ExoPlayer video listener that collects the available tracks once playback shows its first frame.
 * The other callbacks do nothing beyond the default.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.ExoSmartTvPlayerActivity;
import com.google.android.exoplayer2.video.VideoListener;

public class StalkerPlayListener implements VideoListener {


    public final ExoSmartTvPlayerActivity activity;

    public StalkerPlayListener(ExoSmartTvPlayerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        VideoListener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int rotationDegrees, float pixelRatio) {

    }

    @Override
    public void onRenderedFirstFrame() {

        Log.e("StalkerProtocol", "play");
        // By the first rendered frame, track selection has run, so the mapped track info reflects
        // the stream being played.
        activity.collectTracks(activity.trackSelector.getCurrentMappedTrackInfo());

    }
}
