/*
 * Zooms the home screen's tv layout in when the listened view gains focus and out when it loses
 * it, loading a fresh animation for each change.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

public class HomeFirstFocusZoomListener implements View.OnFocusChangeListener {
    public final HomeActivity activity;

    public HomeFirstFocusZoomListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            Animation zoomAnimation = AnimationUtils.loadAnimation(activity, R.anim.zoom_in);
            // Animates tvLayout, not the view v passed in, so the listener can sit on a different
            // view than the one that zooms.
            activity.tvLayout.startAnimation(zoomAnimation);
        }

        if (!hasFocus) {
            Animation zoomAnimation2 = AnimationUtils.loadAnimation(activity, R.anim.zoom_out);
            activity.tvLayout.startAnimation(zoomAnimation2);
        }
    }
}
