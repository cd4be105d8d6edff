/*
 * Maps the active connection reported by ConnectivityManager to "wifi", "eth" or "none".
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeUtil {
    /**
     * Not final and defaults to 0; getNetworkType uses it as the code for having no recognised
     * network.
     */
    public static int NETWORK_TYPE_NONE;

    // 1 stands for wifi, 3 for ethernet
    public static String getNetworkType(Context context) {
        int networkType = NETWORK_TYPE_NONE;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                networkType = 3;
            }
        }

        // Any other active type, such as mobile data, leaves networkType at NETWORK_TYPE_NONE and
        // so returns "none".
        return networkType == 1 ? "wifi" :
                networkType == NETWORK_TYPE_NONE ? "none" :
                        networkType == 3 ? "eth" : null;
    }
}
