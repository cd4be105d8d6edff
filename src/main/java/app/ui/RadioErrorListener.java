/*
 * Logs a failed radio request through LogHelper with a "Volley error : " prefix and "mylog"; the
 * activity argument is ignored.
 */
package app.ui;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.RadioPlayerActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class RadioErrorListener implements Response.ErrorListener {
    public RadioErrorListener(RadioPlayerActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.logError(error, LogHelper.newBuilder("Volley error : "), "mylog");
    }
}
