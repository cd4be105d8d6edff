/*
 * Fragment with two checkboxes that choose one of two values, "hw17" or "hw26", stored under
 * "stbhwis" in the "StbHwPreferences" shared preferences. When the view is created, it checks the
 * box that matches the stored value. Each box's click handler commits its own value and unchecks
 * the other box, so the pair behaves like radio buttons. The arguments "param1" and "param2" are
 * read but not kept.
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

public class HwInfoFragment extends Fragment {
    @Override
    public void onDetach() {
        super.onDetach();
    }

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
        View inflate = layoutInflater.inflate(R.layout.fragment_hw_info, viewGroup, false);
        try {
            final CheckBox checkBox = inflate.findViewById(R.id.p1_checkbox);
            final CheckBox checkBox2 = inflate.findViewById(R.id.p2_checkbox);
            // An unset preference reads as the empty string, so neither box starts checked; any
            // value other than the two also leaves both boxes unchecked.
            String string = getActivity().getSharedPreferences("StbHwPreferences", Context.MODE_PRIVATE).getString("stbhwis", "");
            if (string.equals("hw17")) {
                checkBox.setChecked(true);
            }
            if (string.equals("hw26")) {
                checkBox2.setChecked(true);
            }
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click writes this box's value and keeps this box checked.
                    checkBox.setChecked(true);
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences("StbHwPreferences", Context.MODE_PRIVATE).edit();
                    edit.putString("stbhwis", "hw17");
                    // commit writes synchronously, so the value is saved before the other box is
                    // unchecked.
                    edit.commit();
                    if (checkBox2.isChecked()) {
                        checkBox2.setChecked(false);
                    }
                }
            });
            checkBox2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These are the same steps as the first handler, with "hw26". Clicking a box
                    // that is already checked rewrites the same value and leaves the box checked.
                    checkBox2.setChecked(true);
                    SharedPreferences.Editor edit = getActivity().getSharedPreferences("StbHwPreferences", Context.MODE_PRIVATE).edit();
                    edit.putString("stbhwis", "hw26");
                    edit.commit();
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                }
            });
        } catch (Exception e) {
            // A failure during lookup or setup is printed, and the inflated view is still
            // returned, possibly without listeners.
            e.printStackTrace();
        }
        return inflate;
    }
}
