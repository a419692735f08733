/*
 * Turns each connectivity broadcast into a yes/no callback for a list of listeners. onReceive asks
 * ConnectivityManager for the active network, then calls networkAvailable or networkUnavailable on
 * every registered listener. Listeners are added and removed by the owner, and the list is the
 * only state.
 */
package com.solveno.boomtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solveno.util.Log;

import java.util.ArrayList;

/**
 * Receiver for ConnectivityManager.CONNECTIVITY_ACTION. On each broadcast it tells its listeners
 * whether an active network is connected. CONNECTIVITY_ACTION is sticky, so registering the
 * receiver also delivers the current state.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private String TAG = "NetworkStateReceiver__" + "Log";
    private final ArrayList<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public NetworkStateReceiver() {
    }

    public void addListener(NetworkStateReceiverListener listener) {
        // There is no duplicate check, so a listener added twice is called twice per broadcast,
        // and one removeListener drops only one of its entries.
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        Log.d(TAG, "Network connected: " + connected);
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            if (connected) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
