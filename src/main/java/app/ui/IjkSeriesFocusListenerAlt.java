/*
 * Focus listener that shows the activity's second focus indicator while secondControl holds focus
 * and hides it otherwise.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;

public class IjkSeriesFocusListenerAlt implements View.OnFocusChangeListener {

    public final IjkRunTimeTvSeriesPlayerActivity activity;

    public IjkSeriesFocusListenerAlt(IjkRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Tests secondControl directly, ignoring v and hasFocus; INVISIBLE keeps the indicator's
        // space.
        if (activity.secondControl.isFocused())
        {
            activity.secondFocusIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            activity.secondFocusIndicator.setVisibility(View.INVISIBLE);
        }

    }
}
