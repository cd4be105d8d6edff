/*
 * Shows focusIndicatorImage while focusWatchedView has focus and hides it otherwise, on any focus
 * change of the views it is attached to.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.dallafen.masa2017.ExoTvSeriesPlayerActivity;

public class PlayerControlsFocusListener implements View.OnFocusChangeListener {
    public final ExoTvSeriesPlayerActivity activity;

    @Override
    public void onFocusChange(View view, boolean b) {
        if (activity.focusWatchedView.isFocused()) {
            activity.focusIndicatorImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the image's space in the layout, so neighbouring views
            // do not move.
            activity.focusIndicatorImage.setVisibility(View.INVISIBLE);
        }
    }

    public PlayerControlsFocusListener(ExoTvSeriesPlayerActivity activity) {

        this.activity = activity;
    }
}
