package app.ui;

import android.util.Log;

import com.dallafen.masa2017.SettingsActivity;

/**
 * Errors are printed and logged with their message, and nothing else happens.
 */
public class SettingsErrorListener implements b.b.b.o.a {

    public SettingsErrorListener(SettingsActivity activity) {
    }

    @Override
    public void a(b.b.b.s error) {
        error.printStackTrace();
        Log.d("SettingsActivity", "onErrorResponse: " + error.getLocalizedMessage());
    }
}
