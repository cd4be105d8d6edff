/*
 * Receives network-change broadcasts, reads the current connection type through NetworkTypeUtil,
 * and then calls the static HomeActivity.onNetworkChanged hook.
 */
package com.dallafen.masa2017;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.NetworkTypeUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String networkType = NetworkTypeUtil.getNetworkType(context);
        if (!networkType.equalsIgnoreCase("wifi")) {
            networkType.equalsIgnoreCase("eth");
        }
        // the home screen is notified whatever the network type is
        HomeActivity.onNetworkChanged();
    }
}
