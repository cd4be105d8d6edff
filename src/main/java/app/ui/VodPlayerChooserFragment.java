/*
 * Builds the VOD player chooser page. onCreateView picks one of three layouts for TV, tablet or
 * phone, ticks the box that matches the stored value, then gives each box a listener that writes
 * its own value and clears the other box. The stored value is the only state the two boxes share:
 * each click commits it at once, and the page reads it again each time the view is created.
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

/**
 * Two exclusive checkboxes that store the VOD player under "appplayer" in playerPreferences:
 * "vodexoplayer" or "vodvlcplayer". The movie and episode screens read the same key with
 * "vodexoplayer" as default, so the Exo box shows checked while nothing is stored.
 */
public class VodPlayerChooserFragment extends Fragment {
    /**
     * Filled on each onCreateView so that its densityDpi can be passed to HomeActivity.isTvMode.
     */
    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // TV mode is checked first, so a device that is both a tablet and a TV still gets the TV
        // layout; otherwise the isTablet resource picks the tablet or the phone layout.
        int layoutId = HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService("uimode"), displayMetrics.densityDpi) ? R.layout.fragment_vod_player_options_tv : isTablet ? R.layout.fragment_vod_player_options : R.layout.fragment_vod_player_options_mobile;
        View inflate = layoutInflater.inflate(layoutId, viewGroup, false);
        try {
            final CheckBox checkBox = inflate.findViewById(R.id.exo_player_checkbox);
            final CheckBox checkBox2 = inflate.findViewById(R.id.vlc_player_checkbox);
            // Each value is compared on its own, so a stored value other than the two known ones
            // leaves both boxes unchecked until one is clicked.
            String string = getActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE).getString("appplayer", "vodexoplayer");
            if (string.equals("vodexoplayer")) {
                checkBox.setChecked(true);
            }
            if (string.equals("vodvlcplayer")) {
                checkBox2.setChecked(true);
            }
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE).edit();
                    edit.putString("appplayer", "vodexoplayer");
                    edit.commit();
                    // The click has already toggled this box, so clicking the box that was already
                    // checked would clear it; checking it again keeps one choice shown.
                    checkBox.setChecked(true);
                    if (checkBox2.isChecked()) {
                        checkBox2.setChecked(false);
                    }
                }
            });
            checkBox2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences("playerPreferences", Context.MODE_PRIVATE).edit();
                    edit.putString("appplayer", "vodvlcplayer");
                    edit.commit();
                    checkBox2.setChecked(true);
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while binding is only logged, and the inflated view is still returned in
            // whatever state it had reached.
            e.printStackTrace();
        }
        return inflate;
    }
}
