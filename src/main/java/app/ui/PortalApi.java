package app.ui;

import java.security.MessageDigest;

/**
 * Portal values that the server screen needs besides the session in AuthRunnable.
 */
public class PortalApi {

    /**
     * Entry URL of the active portal (e.g. "http://host:8080/stalker_portal/c/"), "" until one was
     * found. StalkerProtocol takes its scheme and path from it.
     */
    public static String portalUrl = "";

    /**
     * Serial number of the box: the first 13 hex digits (upper case) of the MD5 of the MAC, which
     * comes with ":" written as "%3A".
     */
    public static String deviceIdFromMac(String macEncoded) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(macEncoded.replace("%3A", ":").getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
                hex.append(String.format("%02X", digest[i]));
            return hex.substring(0, 13);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Asks for the account's main info once a portal is loaded; the reply is not used.
     */
    public static void checkAccount(String mac, String host, String token) {
        StalkerProtocol.load(mac, host, token, "type=account_info&action=get_main_info");
    }
}
