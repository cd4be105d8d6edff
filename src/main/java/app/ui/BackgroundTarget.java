package app.ui;

import android.graphics.drawable.Drawable;

import com.dallafen.masa2017.MoviesOneRunTimeActivity.ActivityRef;
import com.dallafen.masa2017.R;

import d.h.e.a;

public class BackgroundTarget extends b.c.a.s.j.c_2 {
    public final ActivityRef holder;

    public BackgroundTarget(ActivityRef holder) {
        this.holder = holder;
    }

    @Override
    public void b(Drawable placeholder) {
        // This sets the same plain color as a(Drawable). The drawable passed in is ignored.
        holder.activity.topLayout.setBackgroundColor(a.a(holder.activity, R.color.colorSettingBackground));
    }

    /**
     * Does nothing, so the current background stays.
     */
    @Override
    public void c(Drawable errorDrawable) {

    }

    @Override
    public void a(Object resource, b.c.a.s.k.b_2 transition) {
        // resource must be a Drawable, or the cast throws.
        Drawable drawable = (Drawable) resource;
        holder.activity.topLayout.setBackground(drawable);
    }

    @Override
    public void a(Drawable errorDrawable) {
        holder.activity.topLayout.setBackgroundColor(a.a(holder.activity, R.color.colorSettingBackground));
    }
}
