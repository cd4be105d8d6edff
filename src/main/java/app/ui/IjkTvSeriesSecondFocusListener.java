/*
 * Shows the activity's second focus indicator while secondFocusView has focus and hides it
 * otherwise. The state is read from secondFocusView itself, not from the isFocused argument.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.IjkTvSeriesPlayerActivity;

public class IjkTvSeriesSecondFocusListener implements View.OnFocusChangeListener{
    public final IjkTvSeriesPlayerActivity activity;

    public IjkTvSeriesSecondFocusListener(IjkTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if (activity. secondFocusView.isFocused()) {
            // INVISIBLE keeps the indicator's layout space, so nearby views do not shift as focus
            // moves.
            activity. secondFocusIndicator.setVisibility(View.VISIBLE);
        } else {
            activity. secondFocusIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
