/*
 * Builds the parent-password screen: it picks one of three layouts for the device, inflates it,
 * and gives the send button a ParentPasswordListener that holds this fragment and the password
 * field. The TV check runs first, so a device that passes it gets the TV layout whatever the
 * tablet flag says. Otherwise the tablet flag chooses between the tablet and mobile layouts.
 */
package app.categorysort;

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

public class CategorySortFragment extends Fragment {

    public DisplayMetrics displayMetrics;
    public boolean isTablet;

    public CategorySortFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        displayMetrics = new DisplayMetrics();
        // Needs an attached activity, because getActivity() is dereferenced here and again for the
        // TV check below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int layout = R.layout.fragment_sort_cat_mobile;

        // Order matters here: because the tablet flag is only read in the else branch, a tablet
        // that passes the TV check still gets fragment_sort_cat_tv.
        if (HomeActivity.isTvMode((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE), displayMetrics.densityDpi)) {
            layout = R.layout.fragment_sort_cat_tv;
        } else {
            if (isTablet) {
                layout = R.layout.fragment_sort_cat;
            } else {
                layout = R.layout.fragment_sort_cat_mobile;
            }
        }

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View rootView = inflater.inflate(layout, container, false);

        // If req_send_button is absent from the chosen layout, setting the listener throws. The
        // exception is printed and the view is still returned, only without a click handler.
        try {
            EditText parentPassword = rootView.findViewById(R.id.parent_pass_et);
            Button sendButton = rootView.findViewById(R.id.req_send_button);
            sendButton.setOnClickListener(new ParentPasswordListener(this, parentPassword));
        } catch (Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
