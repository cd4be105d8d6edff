package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.TimeZone;

/**
 * Values shared by every screen: the active server and its account, the mode, the parental PIN
 * and the remote-control keys.
 */
public class AppConstants {

    /** Key of the active server, the prefix of every stored row: the portal url or the player-API url. */
    public static String appKey = "";
    /** Base url of the active user/password server; also the preference key of its expiry date. */
    public static String expiryDateKey = "";
    /** Stream base url from the player-API login reply. */
    public static String serverUrl = "";
    /** User name of the player-API server. */
    public static String currentUsername = "";
    /** Password of the player-API server. */
    public static String currentPassword = "";
    /** Time zone id of the player-API server. */
    public static String serverTimeZone = TimeZone.getDefault().getID();
    /** Path of the player API under the server base url. */
    public static final String xtreamPlayerApiPath = "/player_api.php";
    /** "stalker" or "M3U" once a server is active. */
    public static String serverType = "";
    public static boolean isLoggedIn = false;
    /** Account status of the portal: 1 expired, 2 not active. */
    public static int noSelectionIndex = 0;
    /** Local parental PIN. */
    public static String parentalPin = "0000";
    public static String appVersion = "";
    /** True while the favourites category is shown. */
    public static boolean favouritesShown = false;

    // Server addresses and keys that the code keeps out of its text: read from the settings
    // (readSettings), empty until set.
    public static String encryptedTokenA = "";
    public static String encryptedTokenB = "";
    public static String connectionTestUrl = "";
    public static String movieDbApiKey = "";
    public static String tmdbImageBaseUrl = "";
    public static String movieDbUrl = "https://api.themoviedb.org";

    // Remote-control keys, one per action.
    public static final int keyTvGuide = KeyEvent.KEYCODE_GUIDE;
    public static final int keyInfo = KeyEvent.KEYCODE_INFO;
    public static final int keyFavourite = KeyEvent.KEYCODE_PROG_YELLOW;
    public static final int keyChannelUp = KeyEvent.KEYCODE_CHANNEL_UP;
    public static final int keyChannelDown = KeyEvent.KEYCODE_CHANNEL_DOWN;
    public static final int keyDelete = KeyEvent.KEYCODE_PROG_RED;
    public static final int keyEdit = KeyEvent.KEYCODE_PROG_GREEN;
    public static final int keySearch = KeyEvent.KEYCODE_PROG_BLUE;

    /**
     * Reads the activation, registration and connection-test urls and the movie-database key,
     * image base and address from the "hostPreferences" settings.
     */
    public static void readSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hostPreferences", Context.MODE_PRIVATE);
        encryptedTokenA = prefs.getString("activationUrl", "");
        encryptedTokenB = prefs.getString("registrationUrl", "");
        connectionTestUrl = prefs.getString("connectionTestUrl", "");
        movieDbApiKey = prefs.getString("movieDbKey", "");
        tmdbImageBaseUrl = prefs.getString("movieDbImageBase", "");
        movieDbUrl = prefs.getString("movieDbUrl", "https://api.themoviedb.org");
    }
}
