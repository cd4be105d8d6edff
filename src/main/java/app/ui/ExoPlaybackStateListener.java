package app.ui;

import android.util.Log;

import com.dallafen.masa2017.ExoMobileChannelsActivity;

public class ExoPlaybackStateListener implements b.d.a.a.t0.c_2 {
    public final ExoMobileChannelsActivity activity;

    @Override
    public void b() {
        // Resets retryCount so a later error starts counting from zero, then restarts playback.
        Log.e("ExoMobileChannelsAct", "play");
        activity.retryCount = 0;
        activity.startPlayback(activity.trackSelector.c);
    }

    public ExoPlaybackStateListener(ExoMobileChannelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int i, int i2) {
        b.d.a.a.k1.p.a(this, i, i2);
    }

    @Override
    public void a(int i, int i2, int i3, float f) {
    }
}
