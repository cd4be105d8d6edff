/*
 * Click handler that switches the splash screen between two activation modes. One shows upLayout
 * and hides pinInput, the other does the reverse. The button text records the current mode.
 */
package app.ui;

import android.view.View;

import com.dallafen.masa2017.R;
import com.dallafen.masa2017.SplashActivity;

public class ServerToggleClickListener implements View.OnClickListener {
    public final SplashActivity activity;

    public ServerToggleClickListener(SplashActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        String buttonText = activity.activateButton.getText().toString();
        // The current button text decides the direction. The button then shows the other option,
        // so each click flips the mode.
        if (buttonText.equals(activity.getResources().getString(R.string.activate_with_up))) {
            activity.upLayout.setVisibility(View.VISIBLE);
            activity.pinInput.setVisibility(View.INVISIBLE);
            activity.activateButton.setText(activity.getResources().getString(R.string.activate_with_pin));
        } else {
            activity.upLayout.setVisibility(View.INVISIBLE);
            activity.pinInput.setVisibility(View.VISIBLE);
            activity.activateButton.setText(activity.getResources().getString(R.string.activate_with_up));
        }
    }
}
