package app.ui;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.R;

/**
 * "Check For Updates" page: shows the installed version. The app has no update source of its own
 * here (the update button of the settings screen stays hidden), so the page checks nothing.
 */
public class UpdateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView appVersionInfo = view.findViewById(R.id.appversioninfo);
            appVersionInfo.setText("Current Application Version: " + pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
