/*
 * Shows a settings screen whose only control opens the system Settings app. When the view is
 * created, it checks for TV mode, then the tablet flag, to pick one of three layouts, and wires
 * the button found in whichever layout was inflated.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

/**
 * Each of the three layouts must contain a button with id open_all_settings_btn, or the listener
 * setup in onCreateView fails.
 */
public class AllSettingsFragment extends Fragment {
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
        // Read from a boolean resource, so its value comes from the resource qualifiers that match
        // the current device configuration.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        // Fills displayMetrics from the activity's default display; the TV check below needs its
        // densityDpi, so this must run first.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int layout;

        // Inflate the layout for this fragment
        // sets layout based on the device type and size
        if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            // TV mode takes priority: a TV that also reports isTablet still gets the TV layout.
            layout = R.layout.fragment_all_settings_tv;
        } else if (isTablet) {
            layout = R.layout.fragment_all_settings;
        } else {
            layout = R.layout.fragment_all_settings_mobile;
        }
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(layout, container, false);
        Button settings = view.findViewById(R.id.open_all_settings_btn);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SETTINGS opens the device's main Settings screen; the request code 0 is
                // never read in this class.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intent, 0);

            }
        });
        return view;
    }

}
