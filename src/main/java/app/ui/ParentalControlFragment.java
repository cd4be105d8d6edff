/*
 * Shows the parental control screen and picks a TV, tablet or phone layout for it. Its send button
 * is wired to a password listener that receives the fragment and both password fields.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;

public class ParentalControlFragment extends Fragment {

    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isTablet is read from a boolean resource, so its value follows the resource qualifiers
        // chosen for the device.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // The display metrics are filled in before the layout is chosen, because their density is
        // passed to the TV-mode test.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        int densityDpi = displayMetrics.densityDpi;

        int layoutResId;
        // TV mode wins: a device counted as TV gets the TV layout even when isTablet is true.
        if (HomeActivity.isTvMode(uiModeManager, densityDpi)) {
            layoutResId = R.layout.fragment_parental_control_tv;
        } else if (isTablet) {
            layoutResId = R.layout.fragment_parental_control;
        } else {
            layoutResId = R.layout.fragment_parental_control_mobile;
        }

        // Passing false uses container only for layout params and does not attach the view; the
        // fragment manager adds the returned view itself.
        View rootView = inflater.inflate(
                layoutResId,
                container,
                false
        );

        // Lookup and wiring are wrapped in a try, so a layout without one of these views still
        // returns its inflated view, only without a working send button.
        try {
            EditText parentPasswordEditText = rootView.findViewById(R.id.parent_pass_et);
            EditText newPasswordEditText = rootView.findViewById(R.id.new_pass_et);
            Button parentButton = rootView.findViewById(R.id.req_send_button);

            ParentPasswordClickListener2 listener = new ParentPasswordClickListener2(
                    this, parentPasswordEditText, newPasswordEditText
            );
            parentButton.setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * A public no-argument constructor lets the system recreate the fragment.
     */
    public ParentalControlFragment() {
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
}
