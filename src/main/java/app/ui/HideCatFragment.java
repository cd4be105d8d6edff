/*
 * Fragment that asks for the parental PIN before letting the user hide categories. It picks its
 * layout as the other settings fragments do: TV mode first, then the tablet flag, else the phone
 * layout. It attaches a ParentPasswordClickListener to the send button. That listener reads this
 * fragment's isTablet and displayMetrics, which are set here while the view is created.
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

public class HideCatFragment extends Fragment {

    /**
     * Public because ParentPasswordClickListener reads it on click.
     */
    public boolean isTablet;
    public DisplayMetrics displayMetrics;

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // The click listener uses displayMetrics.densityDpi, so this assignment must happen before
        // any click can arrive.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int layout;

        // sets the right layout based on the Device Type
        if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            layout = R.layout.fragment_hide_cat_tv;
        } else if (isTablet) {
            layout = R.layout.fragment_hide_cat;
        } else {
            layout = R.layout.fragment_hide_cat_mobile;
        }
        // attachToRoot is false because the fragment framework attaches the returned view.
        View view = inflater.inflate(layout, container, false);
        // If either view is missing from the chosen layout, the exception is printed and the view
        // is returned with no listener on the button.
        try {
            // Get password
            EditText parentPassword = (EditText) view.findViewById(R.id.parent_pass_et);

            // Button is programmed to send the password
            Button sendPasswordButton = (Button) view.findViewById(R.id.req_send_button);
            // The listener holds this fragment and the EditText, and reads the field's text only
            // at click time.
            sendPasswordButton.setOnClickListener(new ParentPasswordClickListener(this, parentPassword));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }
}
