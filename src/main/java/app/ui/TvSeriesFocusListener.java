/*
 * Focus listener that shows the activity's search icon while its search field has focus and hides
 * it otherwise.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.dallafen.masa2017.IjkRunTimeTvSeriesPlayerActivity;

public class TvSeriesFocusListener implements View.OnFocusChangeListener {
    public final IjkRunTimeTvSeriesPlayerActivity activity;

    public TvSeriesFocusListener(IjkRunTimeTvSeriesPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Checks searchField itself rather than the view and flag passed in, so this listener can
        // be attached to any view whose focus changes should refresh the icon.
        if (activity.searchField.isFocused()) {
            activity.searchIcon.setVisibility(View.VISIBLE);
        } else {
            activity.searchIcon.setVisibility(View.INVISIBLE);
        }
    }
}
