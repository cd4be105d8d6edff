/*
 * Runnable that casts the VodFilesLoader's context to MoviesVivaDramaDetailActivity and shows the
 * episodes for the loader's parentFile. The context must be that activity, or the cast throws
 * ClassCastException.
 */
package app.ui;

import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;

public class MoviesDetailRunnable implements Runnable {
    public final MoviesVivaDramaDetailActivity.VodFilesLoader holder;

    public MoviesDetailRunnable(MoviesVivaDramaDetailActivity.VodFilesLoader holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        MoviesVivaDramaDetailActivity activity = (MoviesVivaDramaDetailActivity) holder.context;
        Movie pendingMovie = holder.movie;
        activity.showEpisodes(holder.parentFile);
    }
}
