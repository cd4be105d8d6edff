/*
 * Glide target that paints the background of the activity reached through the holder. A plain
 * background color is set while an image is loading or when loading fails. The loaded drawable
 * replaces it once ready.
 */
package app.ui;

import android.graphics.drawable.Drawable;


import com.dallafen.masa2017.MoviesOneSingleActivity.BackgroundHolder;
import com.dallafen.masa2017.R;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;


/**
 * Paints the activity's topLayout, either with a loaded image or with colorSettingBackground.
 */
public class ImageBackgroundTarget extends CustomTarget {
    /**
     * Only holder.activity is used: its topLayout is painted and it serves as the Context for
     * color lookup.
     */
    public final BackgroundHolder holder;

    public ImageBackgroundTarget(BackgroundHolder holder) {

        this.holder = holder;
    }

    @Override
    public void onLoadStarted(Drawable errorDrawable) {
        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));
    }

    @Override
    public void onLoadFailed(Drawable placeholder) {
        holder.activity.topLayout.setBackgroundColor(ContextCompat.getColor(holder.activity, R.color.colorSettingBackground));
    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        // The cast assumes the request loads a Drawable; any other resource type throws
        // ClassCastException here.
        Drawable data = (Drawable) resource;
        holder.activity.topLayout.setBackground(data);
    }

    /**
     * Left empty, so a cleared request leaves whatever background was last set on topLayout.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {

    }
}
