/*
 * Shows the activity's focus indicator while its focusControl view has focus, and hides it
 * otherwise.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;

public class FocusVisibilityListener
        implements View.OnFocusChangeListener {
    public final IjkRunTimeTvSeriesPlayerActivity activity;

    public FocusVisibilityListener(IjkRunTimeTvSeriesPlayerActivity paramIjkTvSeriesMultiLinkPlayerActivity) {
        this.activity = paramIjkTvSeriesMultiLinkPlayerActivity;
    }

    /**
     * Both arguments are ignored and the state is read from focusControl, so one listener can
     * serve several views. INVISIBLE keeps the indicator's layout space.
     */
    public void onFocusChange(View paramView, boolean paramBoolean) {
        if (this.activity.focusControl.isFocused()) {
            this.activity.focusIndicator.setVisibility(View.VISIBLE);
        } else {
            this.activity.focusIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
