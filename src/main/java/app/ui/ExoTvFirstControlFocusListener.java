/*
 * Shows the first control's indicator while that control is focused and hides it otherwise,
 * reading the control's focus state rather than the event's flag.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.ExoTvSeriesPlayerActivity;

public class ExoTvFirstControlFocusListener implements View.OnFocusChangeListener {
    public final ExoTvSeriesPlayerActivity activity;

    public ExoTvFirstControlFocusListener(ExoTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (activity.firstControl.isFocused()) {
            activity.firstControlIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's layout space, so the controls do not shift when
            // focus moves.
            activity.firstControlIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
