package app.ui;

import com.android.volley.Response;

/**
 * The connection test answered: the network is up, so what is missing is the server address.
 */
public class PortalConnectListener implements Response.Listener<String> {
    public final PortalDialog2 dialog;

    public PortalConnectListener(PortalDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResponse(String response) {
        dialog.hostInput.setError("Please enter valid url...");
        dialog.hostInput.setHint("Enter Portal Address");
        dialog.hostInput.requestFocus();
    }
}
