/*
 * Produces a device identifier shaped like a MAC address. getUniqueMacAddresses first returns a
 * value cached in the "Preferences" SharedPreferences under "uniquemacidis". Without one, API
 * levels above 22 read eth0 and wlan0 through getMacAddress2, while older levels scan eth0 and ask
 * WifiManager. getDeviceIdFromAndroidId is the fallback when nothing usable turns up. The first
 * entry found is written back to the cache, so later calls skip the hardware lookups.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import com.google.common.base.Splitter;

public class DeviceIdUtil {
    /**
     * Shared statically and reassigned before every read or write below; nothing depends on its
     * value between calls.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    @SuppressLint("HardwareIds")
    public static String getDeviceIdFromAndroidId(Context context) {
        String hashedDeviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // Only the first 12 characters are used, which gives six two-character groups; a value
        // shorter than 12 makes substring throw.
        String deviceId12 = hashedDeviceId.substring(0, 12);
        // split the id into two-character groups and join them with ':'
        Iterable<String> paddedDeviceIdIterator = Splitter.fixedLength(2).split(deviceId12);
        String deviceId16 = "";
        StringBuilder builder = new StringBuilder();
        for (String part : paddedDeviceIdIterator) {
            builder.append(part).append(":");
        }
        deviceId16 = builder.toString();
        // Example: "a1b2c3d4e5f6" is built up as "a1:b2:c3:d4:e5:f6:", and the trailing ':' is
        // dropped here to give "a1:b2:c3:d4:e5:f6".
        if (deviceId16 != null && deviceId16.length() > 0 && deviceId16.charAt(deviceId16.length() - 1) == ':') {
            deviceId16 = deviceId16.substring(0, deviceId16.length() - 1);
        }
        return deviceId16;
    }

    /**
     * Returns the hardware address of the interface whose name matches intf, ignoring case. It
     * returns "" when no interface matches, when the match has no hardware address, or when
     * listing interfaces fails.
     */
    public static String getMacAddress2(String intf) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase(intf)) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a ':'; bytes 0x0A and 0xFF
                    // give "0A:FF:" before the last ':' is removed.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString().toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a single element from the cache and from the older-API path; the path above API 22
     * can return two elements, eth0 first and then wlan0.
     */
    public static String[] getUniqueMacAddresses(Context context) {
        Vector<String> macsVector = new Vector<>();
        StringBuilder buf;
        try {
            prefs = context.getSharedPreferences(
                    "Preferences", Context.MODE_PRIVATE);
            String pref_mac_id = prefs.getString("uniquemacidis", "no");
            // "no" is the default when nothing is cached; any other stored string is returned
            // unchanged.
            if (!pref_mac_id.equals("no")) {
                String[] Macs = new String[]{pref_mac_id};

                Log.d("DeviceId", "Mac: share " + Macs[0]);
                return Macs;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Build.VERSION_CODES.LOLLIPOP_MR1 == 22
            if (Build.VERSION.SDK_INT > 22) {
                String mac_id_encodede = getMacAddress2("eth0");
                if (!mac_id_encodede.isEmpty()) {
                    macsVector.add(mac_id_encodede);
                }
                mac_id_encodede = getMacAddress2("wlan0");
                if (!mac_id_encodede.isEmpty()) {
                    macsVector.add(mac_id_encodede);
                }
                // If neither interface gave an address, or either gave "02:00:00:00:00:00", all
                // entries are dropped and the android_id-derived value is used alone.
                if (macsVector.isEmpty() || macsVector.contains("02:00:00:00:00:00")) {
                    macsVector.clear();
                    macsVector.add(getDeviceIdFromAndroidId(context));
                }
                String[] macs = new String[macsVector.size()];
                macsVector.toArray(macs);
                // Only the first entry is cached, so the next call returns one element even when
                // this call returned two.
                if (!macsVector.get(0).isEmpty() && macsVector.get(0) != null && !macsVector.get(0).equals("")) {
                    prefs = context.getSharedPreferences(
                            "Preferences", Context.MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("uniquemacidis", macsVector.get(0));
                    prefsEditor.commit();

                }
                return macs;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Every interface named eth0 is checked; one with no hardware address is skipped
                // rather than ending the scan.
                if (!nif.getName().equalsIgnoreCase("eth0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) continue;
                buf = new StringBuilder();
                for (byte aMac : macBytes) {
                    buf.append(String.format("%02X:", aMac));
                }

                if (buf.length() > 0) {
                    buf.delete(buf.length() - 1, buf.length());
                }
                String mac = buf.toString();

                macsVector.add(mac.toUpperCase());
            }
        } catch (SocketException ex) {
            ex.printStackTrace();

        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mEth = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        try {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager != null) {
                WifiInfo info = mWifiManager.getConnectionInfo();
                String mac = info.getMacAddress();
                // This is appended after any eth0 address, so eth0 wins index 0. A null address
                // makes toUpperCase throw; that is caught and nothing is added.
                macsVector.add(mac.toUpperCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The android_id value is used only when neither eth0 nor WifiManager supplied an entry.
        if (macsVector.isEmpty()) {
            macsVector.add(getDeviceIdFromAndroidId(context));
        }

        try {
            // The same first entry that is returned below is cached here.
            if (!macsVector.get(0).isEmpty() && macsVector.get(0) != null && !macsVector.get(0).equals("")) {
                prefs = context.getSharedPreferences(
                        "Preferences", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();
                prefsEditor.putString("uniquemacidis", macsVector.get(0));
                prefsEditor.commit();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The vector holds at least one entry here, so get(0) is safe. This path always
        // returns a single address.
        String[] macs = new String[]{macsVector.get(0)};
        Log.d("DeviceId", "Mac Down: " + macs[0]);
        return macs;
    }
}
