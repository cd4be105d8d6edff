/*
 * Key listener for the series detail screen. On a D-pad right key-down, it selects the first row
 * of the activity's episodesList and gives the list focus. It returns false, so default key
 * handling still runs, and errors are printed.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.dallafen.masa2017.TvSeriesM3uRunTimeDetailActivity;

public class RightKeyFocusListener implements android.view.View.OnKeyListener {
    public final TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder detailHolder;

    public RightKeyFocusListener(TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder detailHolder) {
        this.detailHolder = detailHolder;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                detailHolder.activity.episodesList.setSelection(0);
                detailHolder.activity.episodesList.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
