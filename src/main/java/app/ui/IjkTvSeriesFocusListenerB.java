/*
 * Shows secondaryOptionIndicator while secondaryOptionButton has focus and hides it otherwise.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.IjkTvSeriesPlayerActivity;

public class IjkTvSeriesFocusListenerB implements View.OnFocusChangeListener {
    public final IjkTvSeriesPlayerActivity activity;

    public IjkTvSeriesFocusListenerB(IjkTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The button's own focus is checked instead of hasFocus or v, so the result is the same
        // whichever view this listener is attached to.
        if (activity.secondaryOptionButton.isFocused()) {
            activity.secondaryOptionIndicator.setVisibility(View.VISIBLE);
        } else {
            activity.secondaryOptionIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
