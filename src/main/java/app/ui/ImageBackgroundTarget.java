package app.ui;

import android.graphics.drawable.Drawable;

import b.c.a.s.j.c_2;
import b.c.a.s.k.b_2;

import com.dallafen.masa2017.MoviesOneSingleActivity.BackgroundHolder;
import com.dallafen.masa2017.R;

import d.h.e.a;

/**
 * Paints the activity's backgroundView, either with a loaded image or with colorSettingBackground.
 */
public class ImageBackgroundTarget extends c_2 {
    public final BackgroundHolder holder;

    public ImageBackgroundTarget(BackgroundHolder holder) {

        this.holder = holder;
    }

    /**
     * This override and b(Drawable) ignore their argument and use the plain colour.
     */
    @Override
    public void a(Drawable errorDrawable) {
        holder.activity.backgroundView.setBackgroundColor(a.a(holder.activity, R.color.colorSettingBackground));
    }

    @Override
    public void b(Drawable placeholder) {
        holder.activity.backgroundView.setBackgroundColor(a.a(holder.activity, R.color.colorSettingBackground));
    }

    @Override
    public void a(Object resource, b_2 transition) {
        // Throws ClassCastException if resource is not a Drawable.
        Drawable data = (Drawable) resource;
        holder.activity.backgroundView.setBackground(data);
    }

    @Override
    public void c(Drawable placeholder) {

    }
}
