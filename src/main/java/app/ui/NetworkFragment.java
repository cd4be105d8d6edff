/*
 * Fills the network page from the platform's connectivity state and a type string from
 * NetworkTypeUtil, and wires a button to the system wireless settings. State and type are read
 * once, when the view is built, so the page does not follow later network changes. Any exception
 * while filling is printed, and the inflated view is still returned, possibly only partly filled.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.R;

/**
 * First page of the settings menu: the state and type of the active network, with the same texts
 * and icons as the server screen, and a button that opens the system network settings.
 */
public class NetworkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);
        try {
            TextView netStatus = view.findViewById(R.id.net_status);
            TextView netType = view.findViewById(R.id.net_type);
            ImageView netIcon = view.findViewById(R.id.net_iv);
            NetworkInfo ni = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // With no active network getActiveNetworkInfo gives null, which shows as "Not
            // Connected".
            netStatus.setText(ni != null && ni.isConnected() ? "Connected" : "Not Connected");
            String networkType = NetworkTypeUtil.getNetworkType(getActivity());
            // Only "wifi" and "eth" get their own text and icon; the constant is on the left, so a
            // null type falls through to the last branch.
            if ("wifi".equals(networkType)) {
                netType.setText("W-LAN");
                netIcon.setImageResource(R.drawable.wifi_net);
            } else if ("eth".equals(networkType)) {
                netType.setText("LAN");
                netIcon.setImageResource(R.drawable.ethernet_net);
            } else {
                netType.setText("");
                netIcon.setImageResource(R.drawable.nonetwork);
            }
            Button settings = view.findViewById(R.id.open_network_settings_btn);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
