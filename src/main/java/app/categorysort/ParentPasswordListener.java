/*
 * Handles taps on the send button in one of three ways. An empty field gets a short toast, text
 * equal to AppConstants.parentalPin starts CategorySortActivity through the fragment, and any
 * other text gets a long toast.
 */
package app.categorysort;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.AppConstants;

import com.dallafen.masa2017.CategorySortActivity;

/**
 * Click handler for the send button. It opens CategorySortActivity only when the typed text
 * matches AppConstants.parentalPin.
 */
public class ParentPasswordListener implements View.OnClickListener {

    public final CategorySortFragment fragment;
    public final EditText passwordField;

    public ParentPasswordListener(CategorySortFragment fragment, EditText parentPassword) {
        this.fragment = fragment;
        this.passwordField = parentPassword;
    }

    @Override
    public void onClick(View view) {
        // An empty entry is caught before the PIN comparison, so it gets the short "cannot be
        // empty" toast rather than the wrong-password one.
        if (passwordField.getText().toString().equals("") || passwordField.getText().toString() == null) {
            Toast.makeText(fragment.getActivity(), "Field cannot be empty", Toast.LENGTH_SHORT).show();
        } else {
            // The comparison is exact and case-sensitive with no trimming, so a correct PIN typed
            // with a trailing space is rejected.
            if(passwordField.getText().toString().equals(AppConstants.parentalPin)) {
                Intent intent = new Intent(fragment.getActivity(), CategorySortActivity.class);
                fragment.startActivity(intent);
            }
            else {
                Toast.makeText(fragment.getActivity(), "Please enter correct parent password", Toast.LENGTH_LONG).show();
            }
        }
    }
}
