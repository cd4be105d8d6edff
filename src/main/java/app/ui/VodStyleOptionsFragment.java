/*
 * Builds the VOD style page. onCreateView ticks the box that matches the stored style and gives
 * each box a listener that calls saveStyle with its own value, passing itself first and the other
 * two after it. saveStyle is the one place that writes the preference and resets the boxes, so the
 * three listeners differ only in the value and the order of the boxes.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.R;

/**
 * Three exclusive checkboxes that store the VOD screen style under "vodstyle" in
 * vodPreferences: "vodclassicstyle", "vodgridstyle" or "vodnewgridstyle" (default "vodclassicstyle"). Home reads the
 * same key to open the movie and series browsers of a portal server.
 */
public class VodStyleOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod_screen_options, container, false);
        try {
            final CheckBox cb_list = view.findViewById(R.id.list_checkbox);
            final CheckBox cb_grid = view.findViewById(R.id.grid_checkbox);
            final CheckBox cb_newgrid = view.findViewById(R.id.newgrid_checkbox);

            // Each value is compared on its own, so an unknown stored value leaves all three boxes
            // unchecked.
            String vodstyle = getActivity().getSharedPreferences("vodPreferences", Context.MODE_PRIVATE).getString("vodstyle", "vodclassicstyle");
            if (vodstyle.equals("vodclassicstyle")) {
                cb_list.setChecked(true);
            }
            if (vodstyle.equals("vodgridstyle")) {
                cb_grid.setChecked(true);
            }
            if (vodstyle.equals("vodnewgridstyle")) {
                cb_newgrid.setChecked(true);
            }

            cb_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveStyle("vodclassicstyle", cb_list, cb_grid, cb_newgrid);
                }
            });
            cb_grid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveStyle("vodgridstyle", cb_grid, cb_list, cb_newgrid);
                }
            });
            cb_newgrid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveStyle("vodnewgridstyle", cb_newgrid, cb_list, cb_grid);
                }
            });
        } catch (Exception e) {
            // A failure while binding is only logged, and the partly set up view is still
            // returned.
            e.printStackTrace();
        }
        return view;
    }

    /** Stores the style, keeps the clicked box checked and unchecks the other two. */
    public void saveStyle(String style, CheckBox chosen, CheckBox other, CheckBox other2) {
        // commit writes synchronously before the boxes change, so the value is on disk by the time
        // the listener returns.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("vodPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("vodstyle", style);
        editor.commit();
        // The click has already toggled the chosen box, so clicking the current style would
        // uncheck it; setting it to true again keeps one style shown.
        chosen.setChecked(true);
        other.setChecked(false);
        other2.setChecked(false);
    }
}
