/*
 * Loads the home screen background through a Glide CustomTarget. While loading and after a
 * failure, the background layout shows the colorSettingBackground color; once the image is ready,
 * it replaces that color.
 */
package app.ui;

import android.graphics.drawable.Drawable;


import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;


public class HomeBackgroundTarget extends CustomTarget {
    public final HomeActivity.BackgroundLoader holder;

    public HomeBackgroundTarget(HomeActivity.BackgroundLoader holder) {
        this.holder = holder;
    }

    @Override
    public void onResourceReady(Object arg0, Transition arg1) {
        Drawable bgDrawable = (Drawable) arg0;
        holder.homeActivity.backgroundLayout.setBackground(bgDrawable);
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
        holder.homeActivity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.homeActivity, R.color.colorSettingBackground));
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        holder.homeActivity.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.homeActivity, R.color.colorSettingBackground));
    }

    @Override
    public void onLoadCleared(Drawable drawable) {

    }
}
