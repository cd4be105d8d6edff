package app.ui;

import android.util.Log;

import com.dallafen.masa2017.ExoSmartTvPlayerActivity;

public class StalkerPlayListener implements b.d.a.a.t0.c_2 {


    public final ExoSmartTvPlayerActivity activity;

    public StalkerPlayListener(ExoSmartTvPlayerActivity activity){
        this.activity = activity;
    }

    /**
     * Only the two-argument size callback forwards. The four-argument one does nothing.
     */
    @Override
    public void a(int width, int height) {
        b.d.a.a.k1.p.a(this, width, height);
    }

    @Override
    public void a(int width, int height, int rotationDegrees, float pixelRatio) {

    }

    @Override
    public void b() {

        Log.e("StalkerProtocol", "play");
        // Hands the track selector's c field to the activity on every b() call.
        activity.collectTracks(activity.trackSelector.c);

    }
}
