/*
 * Handles Volley request failures by printing the error's stack trace; the constructor's activity
 * argument is ignored.
 */
package app.ui;

import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PrintStackErrorListener
implements Response.ErrorListener
{
public PrintStackErrorListener(MoviesVivaDramaDetailActivity paramMoviesVivaKidsDetailActivity) {}

public void onErrorResponse(VolleyError paramRequestError)
{
paramRequestError.printStackTrace();
}
}
