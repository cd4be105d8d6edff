/*
 * Shows the activity's first focus indicator while firstFocusView has focus and hides it
 * otherwise. The state is read from firstFocusView itself, not from the isFocused argument.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.ExoRunTimeTvSeriesPlayerActivity;

public class ExoRunTimeFirstFocusListener implements View.OnFocusChangeListener {

    public final ExoRunTimeTvSeriesPlayerActivity activity;

    public ExoRunTimeFirstFocusListener(ExoRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if (activity. firstFocusView.isFocused()) {
            // INVISIBLE keeps the indicator's layout space, so nearby views do not shift as focus
            // moves.
            activity. firstFocusIndicator.setVisibility(View.VISIBLE);
        } else {
            activity. firstFocusIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
