/*
 * Lets the user choose one of two set-top box models with two checkboxes that act like radio
 * buttons. The choice is saved under "stbmodelis" in the "Preferences" shared preferences. The
 * saved value decides which box starts checked when the view is created.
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

public class StbModelFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public StbModelFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stb_model, container, false);

        try {
            CheckBox mag250CheckBox = rootView.findViewById(R.id.p1_checkbox);
            CheckBox mag254CheckBox = rootView.findViewById(R.id.p2_checkbox);

            SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            // With nothing saved, the default "" matches neither model, so both boxes start
            // unchecked.
            String stbModel = preferences.getString("stbmodelis", "");

            if (stbModel.equals("mag250")) {
                mag250CheckBox.setChecked(true);
            }
            if (stbModel.equals("mag254")) {
                mag254CheckBox.setChecked(true);
            }

            mag250CheckBox.setOnClickListener(v -> {
                // A click always leaves this box checked, even when the tap would have unticked
                // it, so tapping the selected box cannot clear the choice.
                mag250CheckBox.setChecked(true);
                SharedPreferences prefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("stbmodelis", "mag250");
                // commit writes synchronously, so the choice is saved before the other box
                // changes.
                editor.commit();
                // Unticking the other box keeps at most one model selected.
                if (mag254CheckBox.isChecked()) {
                    mag254CheckBox.setChecked(false);
                }
            });

            mag254CheckBox.setOnClickListener(v -> {
                // This mirrors the first listener for the second model: this box is forced on, its
                // value is saved, and the first box is cleared.
                mag254CheckBox.setChecked(true);
                SharedPreferences prefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("stbmodelis", "mag254");
                editor.commit();
                if (mag250CheckBox.isChecked()) {
                    mag250CheckBox.setChecked(false);
                }
            });
        } catch (Exception e) {
            // If either checkbox is missing, the view is still returned, without listeners.
            e.printStackTrace();
        }

        return rootView;
    }
}
