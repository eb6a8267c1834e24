package com.pelmenix.cloud.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.model.NetworkType;
import com.pelmenix.cloud.model.PriceParser;
import com.pelmenix.cloud.model.WifiEvent;
import com.pelmenix.cloud.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the system's Wi-Fi broadcasts into events for its listeners: the networks of each scan
 * and each change of the connection. The last Simplify network joined is kept as the session's
 * current network (the one the user monitor records for zero touch).
 */
public class WifiMonitor extends BroadcastReceiver {
    private final Context context;
    private final List<WifiEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;

    public WifiMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(WifiEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WifiEventListener listener) {
        listeners.remove(listener);
    }

    public void registerReceivers() {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregisterReceivers() {
        if (registered) context.unregisterReceiver(this);
        registered = false;
    }

    public void startScanning() {
        WifiScanManager.getInstance(context).startScan();
    }

    public void stopScanning() {
        WifiScanManager.getInstance(context).stopScan();
    }

    /** A network as a scan or the connection names it; the price is read from its SSID. */
    WifiNetwork network(String ssid) {
        PriceParser parser = new PriceParser();
        float price = 0;
        try {
            parser.parse(ssid);
            price = (float) parser.getPrice();
        } catch (java.text.ParseException ignored) {
        }
        return new WifiNetwork(ssid, price, WifiScanManager.getInstance(context).isRecorded(ssid));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            List<WifiNetwork> results = new ArrayList<>();
            try {
                for (ScanResult r : wifi.getScanResults()) if (!r.SSID.isEmpty()) results.add(network(r.SSID));
            } catch (SecurityException ignored) {
            }
            for (WifiEventListener l : listeners) l.onScanResults(results);
            return;
        }
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        boolean connected = info != null && info.isConnected();
        WifiEvent event = new WifiEvent();
        event.setNetworkType(connected ? NetworkType.Wifi : NetworkType.None);
        event.setSsid(connected ? wifi.getConnectionInfo().getSSID().replace("\"", "") : "");
        event.setNetwork(connected ? network(event.getSsid()) : null);
        if (event.getSsid().toLowerCase(Locale.US).contains("@simplify")) CloudSession.getInstance(context).setCurrentNetwork(event.getNetwork());
        for (WifiEventListener l : listeners) {
            l.onWifiStateChanged(event);
            l.onConnectionChanged(connected);
        }
    }
}
