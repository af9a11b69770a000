/*
 * Turns connectivity broadcasts into one callback: onReceive computes isConnected and hands it to
 * the single static listener. isConnected can also be called on its own for the current state.
 */
package br.com.belvizo.babidiboo.support.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives CONNECTIVITY_CHANGE and tells the current listener whether the device is online.
 */
public class ConnectionHelper extends BroadcastReceiver {

    /**
     * Set by the screen in front (through ZUApplication.setConnectionListener)
     */
    public static ConnectionListener connectionListener;

    /**
     * Called on every change with the state at that moment, so a listener may get the same value
     * twice in a row.
     */
    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is dropped. A static field holds only one listener,
        // so setting a new one replaces the old.
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(isConnected(context));
        }
    }
}
