package app.ui;

import android.graphics.drawable.Drawable;

import b.c.a.s.j.c_2;
import b.c.a.s.k.b_2;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

import d.h.e.a;

public class HomeBackgroundTarget extends c_2 {
    public final HomeActivity.BackgroundLoader holder;

    public HomeBackgroundTarget(HomeActivity.BackgroundLoader holder) {
        this.holder = holder;
    }

    /**
     * arg0 must be a Drawable, or the cast throws.
     */
    @Override
    public void a(Object arg0, b_2 arg1) {
        Drawable bgDrawable = (Drawable) arg0;
        holder.homeActivity.backgroundLayout.setBackground(bgDrawable);
    }

    /**
     * Falls back to the setting background colour; the drawable argument is ignored.
     */
    @Override
    public void a(Drawable drawable) {
        holder.homeActivity.backgroundLayout.setBackgroundColor(a.a(holder.homeActivity, R.color.colorSettingBackground));
    }

    @Override
    public void b(Drawable drawable) {
        // Same fallback colour as above.
        holder.homeActivity.backgroundLayout.setBackgroundColor(a.a(holder.homeActivity, R.color.colorSettingBackground));
    }

    /**
     * Left empty, so the current background stays as it is.
     */
    @Override
    public void c(Drawable drawable) {

    }
}
