/*
 * Focus listener that keeps the activity's focusIcon visible only while its focusField has focus.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;

public class TvSeriesSecondFocusListener implements View.OnFocusChangeListener {
    public final IjkRunTimeTvSeriesPlayerActivity activity;

    public TvSeriesSecondFocusListener(IjkRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Checks focusField directly and ignores both arguments. INVISIBLE keeps the icon's space
        // in the layout, so nearby views do not shift.
        if (activity.focusField.isFocused()) {
            activity.focusIcon.setVisibility(View.VISIBLE);
        } else {
            activity.focusIcon.setVisibility(View.INVISIBLE);
        }
    }
}
