/*
 * Handles a failed settings-screen request by printing the stack trace and logging the error's
 * localized message at debug level; the activity passed in is not kept.
 */
package app.ui;

import android.util.Log;

import com.dallafen.masa2017.SettingsActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SettingsErrorListener implements Response.ErrorListener {

    public SettingsErrorListener(SettingsActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Log.d("SettingsActivity", "onErrorResponse: " + error.getLocalizedMessage());
    }
}
