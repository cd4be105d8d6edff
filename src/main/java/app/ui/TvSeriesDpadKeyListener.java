/*
 * Filters D-pad presses for a series detail holder. Up is consumed only while the episodes list is
 * at position 0, right is always consumed, and left moves focus to the seasons list. Only
 * ACTION_DOWN events act; key-up events and all other keys return false, so default handling goes
 * on.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.dallafen.masa2017.TvSeriesM3uRunTimeDetailActivity;

public class TvSeriesDpadKeyListener implements View.OnKeyListener {
    public final TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder owner;

    public TvSeriesDpadKeyListener(TvSeriesM3uRunTimeDetailActivity.SeriesDetailHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean exception = false;
        try{
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                // Consuming up at position 0 keeps default navigation from moving focus off the
                // top of the episodes list.
                if(owner.activity.episodesList != null && owner.activity.episodesList.getSelectedItemPosition() == 0 )
                    return true;
                return false;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                // Focus is moved here, but false is still returned, so the key also reaches
                // default handling.
                owner.activity.seasonsList.requestFocus();
                return false;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // exception is never set to true, so a caught exception also returns false.
        return exception;
    }
}
