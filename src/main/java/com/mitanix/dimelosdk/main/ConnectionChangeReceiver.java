/*
 * Turns connectivity broadcasts into a connected or disconnected flag. It stores that flag on the
 * Mitanix instance and, when connected, tells an optional listener.
 */
package com.mitanix.dimelosdk.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mitanix.dimelosdk.helpers.DimeLog;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    private NetworkRestoredListener networkRestoredListener;

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action is ignored.
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        // A broadcast with no extras leaves the stored state unchanged.
        if (intent.getExtras() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected;
            // Connected only when an active network exists and reports connected; both other
            // branches yield false, so EXTRA_NO_CONNECTIVITY does not change the result.
            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
                // connected
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                    isConnected = false;
                // not connected
            } else {
                isConnected = false;
            }
            DimeLog.d("ConnectionChanged: is connected: "+isConnected);

            // Fires on every connected broadcast, not just on a change from offline; two connected
            // broadcasts in a row call it twice. It runs before the state is stored.
            if (networkRestoredListener != null && isConnected) {
                networkRestoredListener.onNetworkRestored();
            }

            Mitanix.getInstancePrivate(context).setIsDeviceConnected(isConnected);
        }
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setNetworkRestoredListener(NetworkRestoredListener listener) {
        networkRestoredListener = listener;
    }

    interface NetworkRestoredListener {
        void onNetworkRestored();
    }
}
