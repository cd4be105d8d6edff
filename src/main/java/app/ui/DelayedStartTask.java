package app.ui;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;

/**
 * Posted a few seconds after the movie browser starts: once the first movies are in, the info
 * panel shows the one the grid has selected.
 */
public class DelayedStartTask implements Runnable {
    public final MoviesOneRunTimeActivity activity;

    public DelayedStartTask(MoviesOneRunTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideIndicatorTask.run();
    }
}
