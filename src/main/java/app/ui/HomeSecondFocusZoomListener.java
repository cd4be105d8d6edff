/*
 * Zooms the home screen's movies layout in when the listened view gains focus and out when it
 * loses it, loading a fresh animation for each change.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

public class HomeSecondFocusZoomListener implements View.OnFocusChangeListener {
    public final HomeActivity activity;

    public HomeSecondFocusZoomListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            Animation zoomAnimation = AnimationUtils.loadAnimation(activity, R.anim.zoom_in);
            // Animates moviesLayout, not the view v passed in, so the listener can sit on a
            // different view than the one that zooms.
            activity.moviesLayout.startAnimation(zoomAnimation);
        }

        if (!hasFocus) {
            Animation zoomAnimation2 = AnimationUtils.loadAnimation(activity, R.anim.zoom_out);
            activity.moviesLayout.startAnimation(zoomAnimation2);
        }
    }
}
