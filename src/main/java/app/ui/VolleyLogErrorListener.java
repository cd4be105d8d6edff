/*
 * Volley error listener that logs "Volley error : " followed by the error's string form, at debug
 * level under the tag "mylog". The constructor ignores its activity argument.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.HideCatActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class VolleyLogErrorListener implements Response.ErrorListener {
    public VolleyLogErrorListener(HideCatActivity hideMobileCatActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Volley error : ");
        stringBuilder.append(volleyError);
        Log.d("mylog", stringBuilder.toString());
    }
}
