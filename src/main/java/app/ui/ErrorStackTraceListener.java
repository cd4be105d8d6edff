package app.ui;

import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;

/**
 * Prints the error's stack trace; the constructor argument is not kept.
 */
public class ErrorStackTraceListener implements b.b.b.o.a {
    public ErrorStackTraceListener(MoviesVivaDramaDetailActivity moviesVivaDramaDetailActivity) {
    }

    @Override
    public void a(b.b.b.s volleyError) {
        volleyError.printStackTrace();
    }
}
