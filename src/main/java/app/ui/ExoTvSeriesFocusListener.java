/*
 * Shows primaryOptionIndicator while primaryOptionButton has focus and hides it otherwise.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.ExoRunTimeTvSeriesPlayerActivity;

public class ExoTvSeriesFocusListener implements View.OnFocusChangeListener {
    public final ExoRunTimeTvSeriesPlayerActivity activity;

    public ExoTvSeriesFocusListener(ExoRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The button's own focus state is checked instead of hasFocus or v, so the result is the
        // same whichever view this listener is attached to.
        if (activity.primaryOptionButton.isFocused()) {
            activity.primaryOptionIndicator.setVisibility(View.VISIBLE);
        } else {
            activity.primaryOptionIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
