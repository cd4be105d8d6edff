/*
 * Logs a failed movies request through LogHelper with a "Volley error : " prefix and "mylog"; the
 * activity argument is ignored.
 */
package app.ui;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MoviesErrorListener implements Response.ErrorListener {
    public MoviesErrorListener(MoviesOneRunTimeActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.logError(error, LogHelper.newBuilder("Volley error : "), "mylog");
    }
}
