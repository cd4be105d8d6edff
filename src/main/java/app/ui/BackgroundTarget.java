/*
 * Glide target that applies a loaded image as the background of the activity's top layout. Until
 * loading succeeds, and when it fails, the layout gets a plain settings background color instead.
 * The activity is reached through the ActivityRef holder on every callback.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import com.dallafen.masa2017.MoviesOneRunTimeActivity.ActivityRef;
import com.dallafen.masa2017.R;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;


/**
 * Raw CustomTarget, so onResourceReady receives an Object. That object is cast to Drawable, and
 * the cast fails if the load is typed to anything else.
 */
public class BackgroundTarget extends CustomTarget {
    public final ActivityRef holder;

    public BackgroundTarget(ActivityRef holder) {
        this.holder = holder;
    }

    @Override
    public void onLoadFailed(Drawable placeholder) {
        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));
    }

    @Override
    public void onLoadCleared(Drawable errorDrawable) {

    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        Drawable drawable = (Drawable) resource;
        // Replaces the placeholder color with the image once it is ready.
        holder.activity.topLayout.setBackground(drawable);
    }

    @Override
    public void onLoadStarted(Drawable errorDrawable) {
        // Sets the same color as onLoadFailed, so the layout looks the same while loading as after
        // a failure.
        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));
    }
}
