/*
 * Click listener that forwards every click to XIjkNormalLiveTvActivity.handleClick and prints any
 * exception it throws, rather than letting it reach the UI thread.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.XIjkNormalLiveTvActivity;

public class LiveTvClickListener implements android.view.View.OnClickListener {
    public final XIjkNormalLiveTvActivity activity;

    public LiveTvClickListener(XIjkNormalLiveTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.handleClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
