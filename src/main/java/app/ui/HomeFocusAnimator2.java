/*
 * Plays zoom_in on the home screen's apps layout when the listened view gains focus, and zoom_out
 * when it loses focus.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

public class HomeFocusAnimator2 implements View.OnFocusChangeListener {
    public final HomeActivity activity;

    @Override
    public void onFocusChange(View view, boolean b) {
        if(b)
        {
            // The animation always runs on activity.appsLayout, not on the view passed in, so any
            // view this listener is attached to drives that layout.
            Animation scaleUp = AnimationUtils.loadAnimation(activity, R.anim.zoom_in);
            activity.appsLayout.startAnimation(scaleUp);
        }

        if(!b)
        {
            Animation scaleUp = AnimationUtils.loadAnimation(activity, R.anim.zoom_out);
            activity.appsLayout.startAnimation(scaleUp);
        }
    }

    public HomeFocusAnimator2(HomeActivity activity) {

        this.activity = activity;
    }
}
