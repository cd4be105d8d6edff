/*
 * Shows the third control's indicator while that control is focused and hides it otherwise,
 * reading the control's focus state rather than the event's flag.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.ExoTvSeriesPlayerActivity;

public class ExoTvThirdControlFocusListener implements View.OnFocusChangeListener {
    public final ExoTvSeriesPlayerActivity activity;

    public ExoTvThirdControlFocusListener(ExoTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (activity.thirdControl.isFocused()) {
            activity.thirdControlIndicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's layout space, so the controls do not shift when
            // focus moves.
            activity.thirdControlIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
