package com.pelmenix.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Pauses the UsageTracker while the phone's default network is the mobile one. */
public class MobileDataWatcher extends ConnectivityManager.NetworkCallback {
    private final ConnectivityManager connectivity;

    public MobileDataWatcher(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity.registerDefaultNetworkCallback(this);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        UsageTracker.getInstance().setPaused(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    @Override
    public void onLost(Network network) {
        UsageTracker.getInstance().setPaused(false);
    }

    public void stop() {
        connectivity.unregisterNetworkCallback(this);
        UsageTracker.getInstance().setPaused(false);
    }
}
