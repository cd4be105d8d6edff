package app.ui;

import android.content.Context;

import app.ui.models.Portal;
import app.ui.models.ServerConfig;

/**
 * The portal session shared by every portal screen, and the background login that opens it.
 */
public class AuthRunnable implements Runnable {

    /** MAC of the active portal, upper case with ":" written as "%3A". */
    public static String portalMac = "";
    /** Session token from the handshake; null while there is no session. */
    public static String authToken = null;
    /** Active portal row. */
    public static ServerConfig hostConfig = null;
    /** Active player-API server row. */
    public static Portal portalSettings = null;

    public Context context;
    public AuthCallback callback;
    public boolean stopped = false;

    public AuthRunnable(Context context, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Address of the active portal as host[:port], taken from PortalApi.portalUrl once it is known,
     * else from the active row's url.
     */
    public static String currentHost() {
        String url = PortalApi.portalUrl;
        if ((url == null || url.isEmpty()) && hostConfig != null)
            url = hostConfig.url;
        if (url == null)
            return "";
        int start = url.indexOf("://");
        if (start >= 0)
            url = url.substring(start + 3);
        int end = url.indexOf('/');
        return end >= 0 ? url.substring(0, end) : url;
    }

    /**
     * Handshake, then the profile; when the portal asks for a login and the row allows it, log in
     * and read the profile again. StalkerProtocol.lastError tells the outcome (0 = loaded).
     */
    @Override
    public void run() {
        authToken = StalkerProtocol.handshake(portalMac, currentHost());
        if (authToken == null) {
            if (StalkerProtocol.lastError == 0)
                StalkerProtocol.lastError = -1;
        } else if (!stopped) {
            int profile = StalkerProtocol.getProfile(portalMac, currentHost(), authToken, context);
            if (profile == 2 && !stopped && hostConfig != null && hostConfig.useCredentials
                    && StalkerProtocol.doAuth(portalMac, currentHost(), authToken, hostConfig.username, hostConfig.password))
                StalkerProtocol.getProfile(portalMac, currentHost(), authToken, context);
            // a blocked account is a loaded portal whose account is not active: the server screen
            // and the start tell it by noSelectionIndex 2 with no error
            if (AppConstants.noSelectionIndex == 2)
                StalkerProtocol.lastError = 0;
        }
        callback.onComplete(false);
    }
}
