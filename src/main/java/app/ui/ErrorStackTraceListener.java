/*
 * Volley error listener that only prints the error's stack trace; the constructor's activity
 * argument is not kept.
 */
package app.ui;

import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorStackTraceListener implements Response.ErrorListener {
    public ErrorStackTraceListener(MoviesVivaDramaDetailActivity moviesVivaDramaDetailActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
    }
}
