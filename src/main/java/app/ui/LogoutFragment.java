/*
 * Builds the logout page, whose single button ends the session. The click clears the active flag
 * in both the portal and the player-API server stores and resets the login state and
 * AuthRunnable's static session fields. It then restarts the server screen.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.database.PlayerServerDatabase;
import app.database.ServerDatabase;

import com.dallafen.masa2017.R;
import com.dallafen.masa2017.SettingsActivity;

/**
 * "User Account" page: logs out of the active server. No server row stays active, the session
 * values are cleared, and the server screen opens as a new task.
 */
public class LogoutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logout, container, false);
        Button logout = view.findViewById(R.id.logout_btn);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerDatabase.instance.deactivateAllServers();
                PlayerServerDatabase.instance.deactivateAllServers();
                AppConstants.serverType = "";
                AppConstants.isLoggedIn = false;
                AuthRunnable.authToken = null;
                AuthRunnable.hostConfig = null;
                AuthRunnable.portalSettings = null;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every screen of the old task, so Back
                // cannot return to a screen that still relies on the cleared session.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        return view;
    }
}
