/*
 * Focus listener that shows the activity's first focus indicator while firstControl holds focus
 * and hides it otherwise.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;

public class IjkSeriesFocusListener implements View.OnFocusChangeListener {

    public final IjkRunTimeTvSeriesPlayerActivity activity;

    public IjkSeriesFocusListener(IjkRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Checks firstControl rather than v or hasFocus; INVISIBLE keeps the indicator's layout
        // space.
        if (activity.firstControl.isFocused())
        {
            activity.firstFocusIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            activity.firstFocusIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
