package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Changes the parental PIN once the current one is entered.
 */
public class ParentPasswordClickListener2 implements View.OnClickListener {
    public final ParentalControlFragment owner;
    public final EditText parentPasswordField;
    public final EditText passwordField;

    public ParentPasswordClickListener2(ParentalControlFragment owner, EditText parentPasswordField, EditText passwordField) {
        this.owner = owner;
        this.parentPasswordField = parentPasswordField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(View v) {
        // The current PIN is checked untrimmed; the new PIN is checked after trimming, so a value of only spaces is rejected.
        if (!parentPasswordField.getText().toString().equals("") && !parentPasswordField.getText().toString().isEmpty() && !passwordField.getText().toString().trim().equals("") && !passwordField.getText().toString().trim().isEmpty()) {
            // The match must be exact against the current AppConstants.parentalPin, with no trimming.
            if (parentPasswordField.getText().toString().equals(AppConstants.parentalPin)) {
                SharedPreferences sharedpreferences = owner.getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The new PIN is trimmed before storing, so "  1234 " is saved as "1234". Spaces
                // alone are rejected above.
                editor.putString("portalpass", passwordField.getText().toString().trim());
                editor.commit();
                // Updated in memory too, so the next change must use the new PIN without a
                // restart.
                AppConstants.parentalPin = passwordField.getText().toString().trim();
                Toast.makeText(owner.getActivity(), "Password Successfully Updated", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(owner.getActivity(), "Please enter correct parent password", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(owner.getActivity(), "Field cannot be empty", Toast.LENGTH_SHORT).show();
        }
    }
}
