/*
 * Focus listener that sets the activity's focusIndicator to 0 (VISIBLE) while focusAnchor holds
 * focus, and to 4 (INVISIBLE) otherwise, whichever view's focus changed.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;

public class IjkFocusVisibilityListener implements android.view.View.OnFocusChangeListener {
    public final IjkRunTimeTvSeriesPlayerActivity activity;

    public IjkFocusVisibilityListener(IjkRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        activity.focusIndicator.setVisibility(activity.focusAnchor.isFocused() ? 0 : 4);
    }
}
