/*
 * Shows the activity's third focus indicator while thirdFocusView has focus and hides it
 * otherwise. The state is read from thirdFocusView itself, not from the isFocused argument.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.ExoRunTimeTvSeriesPlayerActivity;

public class ExoRunTimeThirdFocusListener implements View.OnFocusChangeListener{

    public final ExoRunTimeTvSeriesPlayerActivity activity;

    public ExoRunTimeThirdFocusListener(ExoRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if (activity. thirdFocusView.isFocused()) {
            // INVISIBLE keeps the indicator's layout space, so nearby views do not shift as focus
            // moves.
            activity.thirdFocusIndicator.setVisibility(View.VISIBLE);
        } else {
            activity. thirdFocusIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
