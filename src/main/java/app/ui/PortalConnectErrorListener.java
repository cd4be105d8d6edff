/*
 * Handles a failed connection test of the portal dialog by showing a long toast about the internet
 * connection; the error itself is neither logged nor inspected.
 */
package app.ui;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The connection test failed: the device is not connected.
 */
public class PortalConnectErrorListener implements Response.ErrorListener {
    public final PortalDialog2 dialog;

    public PortalConnectErrorListener(PortalDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(dialog.context, "Please make sure that your device is properly connected to Internet.", Toast.LENGTH_LONG).show();
    }
}
