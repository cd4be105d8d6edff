/*
 * Fragment that lets the user choose the live TV player, writing "liveandroidplayer" or
 * "liveexoplayer" under "liveappplayer" in the "liveplayerPreferences" store. It picks a TV,
 * tablet or mobile layout for the screen and checks the box that matches the stored value. Each
 * box's click handler commits its value and unchecks the other box, so only one choice is shown.
 * The arguments "param1" and "param2" are read but not kept.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

public class LivePlayerOptionsFragment extends Fragment {
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle bundle2 = getArguments();
        if (bundle2 != null) {
            bundle2.getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // isTablet comes from a resource boolean and displayMetrics from the default display; both
        // are kept on the fragment.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // TV mode takes priority: a TV gets the _tv layout, and otherwise isTablet chooses between
        // the tablet and mobile layouts. HomeActivity.isTvMode decides TV mode from the UI mode
        // manager and the screen density.
        int layoutId = HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService("uimode"), displayMetrics.densityDpi) ? R.layout.fragment_live_player_options_tv : isTablet ? R.layout.fragment_live_player_options : R.layout.fragment_live_player_options_mobile;
        View inflate = layoutInflater.inflate(layoutId, viewGroup, false);
        try {
            final CheckBox checkBox = inflate.findViewById(R.id.android_player_checkbox);
            final CheckBox checkBox2 = inflate.findViewById(R.id.exo_player_checkbox);
            // An unset preference means the android player, as the live screens read it.
            String string = getActivity().getSharedPreferences("liveplayerPreferences", Context.MODE_PRIVATE).getString("liveappplayer", "liveandroidplayer");
            // A stored value other than the two names leaves both boxes unchecked.
            if (string.equals("liveandroidplayer")) {
                checkBox.setChecked(true);
            }
            if (string.equals("liveexoplayer")) {
                checkBox2.setChecked(true);
            }
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The choice is committed synchronously on every click, before the other box
                    // is updated.
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences("liveplayerPreferences", Context.MODE_PRIVATE).edit();
                    edit.putString("liveappplayer", "liveandroidplayer");
                    edit.commit();
                    if (checkBox2.isChecked()) {
                        checkBox2.setChecked(false);
                    }
                }
            });
            checkBox2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This mirrors the android-player handler: it stores "liveexoplayer" and
                    // clears the android box.
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences("liveplayerPreferences", Context.MODE_PRIVATE).edit();
                    edit.putString("liveappplayer", "liveexoplayer");
                    edit.commit();
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception is printed, and the inflated view is still returned.
            e.printStackTrace();
        }
        return inflate;
    }
}
