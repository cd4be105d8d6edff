/*
 * Fragment with three checkboxes that choose the live TV layout style. The style is stored as
 * "tvlivestyle" in the "livetvPreferences" SharedPreferences, with the value "tvsmartstyle",
 * "tvclassicstyle" or "tvgridstyle". onCreateView checks the box that matches the stored value,
 * and each box's click handler writes its own value and unchecks the other two. Together the boxes
 * act as one choice among three, and the stored value carries over to the next time the view is
 * built.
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

public class LiveScreenOptionsFragment extends Fragment {

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Fragments need a public no-argument constructor so Android can recreate them, for example
     * after a configuration change.
     */
    public LiveScreenOptionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_screen_options, container, false);
        // All setup after inflation sits in one try block; if a view is missing or the preferences
        // fail, the error is printed and the inflated view is still returned, possibly without
        // listeners.
        try {
            final CheckBox cb_smart = view.findViewById(R.id.smart_checkbox);
            final CheckBox cb_classic = view.findViewById(R.id.classic_checkbox);
            final CheckBox cb_grid = view.findViewById(R.id.grid_checkbox);

            // getActivity() must be non-null here, so the fragment has to be attached when its
            // view is created.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE);
            // "tvsmartstyle" is the default, so with nothing stored the smart box starts checked;
            // a stored value outside the three leaves all boxes unchecked.
            String tvlivestyle = sharedpreferences.getString("tvlivestyle", "tvsmartstyle");
            if (tvlivestyle.equals("tvsmartstyle")) {

                cb_smart.setChecked(true);
            }
            if (tvlivestyle.equals("tvclassicstyle")) {

                cb_classic.setChecked(true);
            }
            if (tvlivestyle.equals("tvgridstyle")) {

                cb_grid.setChecked(true);
            }

            cb_smart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preferences are fetched again at click time through getActivity(); commit
                    // writes synchronously before the other boxes are changed.
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tvlivestyle", "tvsmartstyle");
                    editor.commit();
                    // Calling setChecked on the other boxes does not fire their click listeners,
                    // so no other style value is written.
                    if (cb_classic.isChecked()) {
                        cb_classic.setChecked(false);
                    }
                    if (cb_grid.isChecked()) {
                        cb_grid.setChecked(false);
                    }

                }
            });
            // Same pattern as the smart box, storing "tvclassicstyle" and clearing the smart and
            // grid boxes.
            cb_classic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tvlivestyle", "tvclassicstyle");
                    editor.commit();
                    if (cb_smart.isChecked()) {
                        cb_smart.setChecked(false);
                    }
                    if (cb_grid.isChecked()) {
                        cb_grid.setChecked(false);
                    }

                }
            });
            // Same pattern again, storing "tvgridstyle" and clearing the smart and classic boxes.
            cb_grid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences("livetvPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tvlivestyle", "tvgridstyle");
                    editor.commit();
                    if (cb_smart.isChecked()) {
                        cb_smart.setChecked(false);
                    }
                    if (cb_classic.isChecked()) {
                        cb_classic.setChecked(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read only when present, so a fragment created without a Bundle skips
        // this.
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }


}
