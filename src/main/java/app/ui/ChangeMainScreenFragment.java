/*
 * Shows two checkboxes that choose the main screen layout and store the choice under
 * "stbmainscreen" in the private "MainScreenPreferences" file. On inflation, a box is checked if
 * the stored value matches its string. A click writes that box's value, checks it, unchecks the
 * other box and asks the user to restart. The two boxes behave as a radio pair, so at most one
 * stays checked after any click.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.R;

public class ChangeMainScreenFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_main_screen, container, false);

        try{

            final CheckBox box1 = (CheckBox) view.findViewById(R.id.p1_checkbox);
            final CheckBox box2 = (CheckBox) view.findViewById(R.id.p2_checkbox);

            SharedPreferences sp = (getActivity()).getSharedPreferences(
                    "MainScreenPreferences", Context.MODE_PRIVATE);
            // An absent key gives "", which matches neither value, so both boxes start unchecked.
            String db = sp.getString("stbmainscreen", "");

            if (db.equals("stbmainscreenitalic")) {
                box1.setChecked(true);
            }

            if (db.equals("stbmainscreengrid")) {
                box2.setChecked(true);
            }

            box1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sp = (getActivity()).getSharedPreferences(
                            "MainScreenPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("stbmainscreen", "stbmainscreenitalic");
                    // A click on an already checked CheckBox toggles it off, so it is checked
                    // again to keep the box in step with the stored value.
                    box1.setChecked(true);
                    // commit writes synchronously, so the value is saved before the restart prompt
                    // appears.
                    ed.commit();
                    Toast.makeText(getActivity(), "Please Restart Your Application To Apply Changes. ",
                            Toast.LENGTH_LONG).show();
                    if (box2.isChecked()) {
                        box2.setChecked(false);
                    }
                }
            });


            box2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sp = (getActivity()).getSharedPreferences(
                            "MainScreenPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("stbmainscreen", "stbmainscreengrid");
                    box2.setChecked(true);
                    ed.commit();
                    Toast.makeText(getActivity(), "Please Restart Your Application To Apply Changes. ",
                            Toast.LENGTH_LONG).show();
                    if (box1.isChecked()) {
                        box1.setChecked(false);
                    }
                }
            });


        }catch (Exception e){
            // Only failures while the views are being set up land here; exceptions inside the
            // click handlers happen later and are not caught by this block.
            e.printStackTrace();
        }


        return view;
    }

}
