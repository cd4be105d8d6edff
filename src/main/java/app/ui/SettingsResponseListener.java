/*
 * Logs the registration reply text at debug level and does nothing else; the activity passed to
 * the constructor is not kept.
 */
package app.ui;

import android.util.Log;

import com.android.volley.Response;
import com.dallafen.masa2017.SettingsActivity;

/**
 * Reply of the portal registration: only logged.
 */
public class SettingsResponseListener implements Response.Listener<String> {

    public SettingsResponseListener(SettingsActivity activity) {
    }

    @Override
    public void onResponse(String response) {
        Log.d("SettingsActivity", "registerPortal: " + response);
    }
}
