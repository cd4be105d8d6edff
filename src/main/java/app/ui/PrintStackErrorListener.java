package app.ui;

import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;

public class PrintStackErrorListener
implements b.b.b.o.a
{
public PrintStackErrorListener(MoviesVivaDramaDetailActivity paramMoviesVivaKidsDetailActivity) {}

/**
 * Only prints the stack trace. The activity argument is not kept.
 */
public void a(b.b.b.s paramRequestError)
{
paramRequestError.printStackTrace();
}
}
