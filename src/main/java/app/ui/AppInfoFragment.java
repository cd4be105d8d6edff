/*
 * Builds an information screen showing the app's version name and version code, plus two MAC
 * address strings. The layout is picked the same way as in the other settings fragments: TV mode
 * first, then the tablet flag, else the phone layout. The text views are filled inside nested try
 * blocks, so a failure stops the filling part-way but the inflated view is always returned.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;


public class AppInfoFragment extends Fragment {
    public boolean isTablet;
    public DisplayMetrics displayMetrics;

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // densityDpi from the metrics just read is passed to HomeActivity.isTvMode together with
        // the UiModeManager.
        int layout;

        // Inflate the layout for this fragment
        // sets layout based on the device type and size
        if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            layout = R.layout.fragment_app_info_tv;
        } else if (isTablet) {
            layout = R.layout.fragment_app_info;
        } else {
            layout = R.layout.fragment_app_info_mobile;
        }

        // Inflated before the try block, so even if every lookup below throws, the layout itself
        // is still returned.
        View view = inflater.inflate(layout, container, false);

        String appVersion = null;
        int versionCode = 0;
        String mac = null;
        String mac2 = null;

        // If the package lookup or any text view lookup throws, control jumps to the outer catch,
        // and every view not yet set keeps its layout text.
        try {
            // Get version information
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = pInfo.versionName;
            versionCode = pInfo.versionCode;
            TextView appVersionTextView = view.findViewById(R.id.app_version);
            TextView appVersionCode = view.findViewById(R.id.app_versioncode);
            TextView appVersionInfo = view.findViewById(R.id.appversioninfo);
            // Concatenating with "" turns a null versionName into the text "null" rather than
            // throwing.
            appVersionTextView.setText("" + appVersion);
            appVersionCode.setText("" + versionCode);
            // The same version name appears twice: bare in app_version and with a label in
            // appversioninfo.
            appVersionInfo.setText("Current Application Version: " + appVersion);
            // Get MAC address
            TextView tv = view.findViewById(R.id.app_mac1);
            TextView tv2 = view.findViewById(R.id.app_mac2);
            // This inner try keeps a failure in the MAC lookups from undoing the version text
            // already set above.
            try {
                // Only the first element of the returned array is shown. getUniqueMacAddresses is
                // called again for each check and for the read. An empty array throws here, which
                // skips both MAC views.
                if (DeviceIdUtil.getUniqueMacAddresses(getActivity())[0] != null && !DeviceIdUtil.getUniqueMacAddresses(getActivity())[0].isEmpty()) {
                    mac = DeviceIdUtil.getUniqueMacAddresses(getActivity())[0];

                    tv.setText("" + mac);
                } else {
                    tv.setText("No Mac Id Available! ");
                }
                // Looks up the address of the interface named "wlan0" by name. A null or empty
                // result shows the fallback text instead.
                if (DeviceIdUtil.getMacAddress2("wlan0") != null && !DeviceIdUtil.getMacAddress2("wlan0").isEmpty()) {
                    mac2 = DeviceIdUtil.getMacAddress2("wlan0");
                    tv2.setText("" + mac2);
                } else {
                    tv2.setText("No Mac Id Available! ");
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                }
            }
        } catch (Exception e2) {
        }
        return view;
    }


}
