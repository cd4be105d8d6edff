/*
 * Click listener for the send button in HideCatFragment. Empty or blank input shows a short toast.
 * Input that equals AppConstants.parentalPin starts HideCatActivity. Any other input shows a long
 * error toast.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.common.util.text.LogHelper;

import com.dallafen.masa2017.HideCatActivity;
import com.dallafen.masa2017.HideCatActivity;
import com.dallafen.masa2017.HomeActivity;

/**
 * Compares the entered PIN with AppConstants.parentalPin and opens the category-hiding screen when
 * they match.
 */
public class ParentPasswordClickListener implements View.OnClickListener {
    /**
     * Read at click time for its activity, displayMetrics and isTablet, so the fragment must be
     * attached with its view created.
     */
    public final HideCatFragment fragment;
    public final EditText passwordField;

    public ParentPasswordClickListener(HideCatFragment fragment, EditText passwordField) {
        this.fragment = fragment;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View view) {
        // Both the exact match with "" and the blank check are done through LogHelper.
        if (LogHelper.matches(passwordField, "") || LogHelper.isBlank(passwordField)) {
            Toast.makeText(fragment.getActivity(), "Field cannot be empty", Toast.LENGTH_SHORT).show();
        } else {
            String parentPin = passwordField.getText().toString();
            // String.equals makes this an exact, case-sensitive comparison of the entered text
            // with the stored PIN.
            if (parentPin.equals(AppConstants.parentalPin)) {
                // Needs fragment.displayMetrics, which is set when the fragment's view is created.
                // HideCatActivity picks its TV, tablet or phone layout itself.
                if (HomeActivity.isTvMode((UiModeManager) fragment.getActivity().getSystemService(Context.UI_MODE_SERVICE), fragment.displayMetrics.densityDpi)) {
                    // The TV, tablet and phone branches all build the same intent for
                    // HideCatActivity.
                    Intent i = new Intent(fragment.getActivity(), HideCatActivity.class);
                    fragment.startActivity(i);
                } else {
                    if (fragment.isTablet) {
                        Intent i = new Intent(fragment.getActivity(), HideCatActivity.class);
                        fragment.startActivity(i);
                    } else {
                        Intent i = new Intent(fragment.getActivity(), HideCatActivity.class);
                        fragment.startActivity(i);
                    }
                }
            } else {
                // On a mismatch the entered text stays in the field.
                Toast.makeText(fragment.getActivity(), "Please enter correct parent password", Toast.LENGTH_LONG).show();
            }
        }
    }
}
