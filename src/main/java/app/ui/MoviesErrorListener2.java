/*
 * Volley error listener that logs each failed request under the "mylog" tag with a "Volley error"
 * prefix.
 */
package app.ui;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.MoviesOneRunTimeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MoviesErrorListener2 implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.logError(error, LogHelper.newBuilder("Volley error : "), "mylog");
    }

    /**
     * The activity argument is not kept.
     */
    public MoviesErrorListener2(MoviesOneRunTimeActivity activity) {

    }
}
