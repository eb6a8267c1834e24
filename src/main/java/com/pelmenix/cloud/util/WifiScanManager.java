package com.pelmenix.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.pelmenix.cloud.model.WifiNetwork;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks the system for Wi-Fi scans and remembers the Simplify networks the user has used: those
 * are the ones zero-touch may join again by itself.
 */
public class WifiScanManager {
    private static WifiScanManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning;
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan();
            handler.postDelayed(this, 30000);
        }
    };

    private WifiScanManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("wifi_networks", Context.MODE_PRIVATE);
    }

    public static synchronized WifiScanManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WifiScanManager(app);
        return instance;
    }

    /** Scans now and then every 30 s; while that runs, another call changes nothing (each result asks again). */
    public synchronized void startScan() {
        if (scanning) return;
        scanning = true;
        handler.post(scan);
    }

    public synchronized void stopScan() {
        scanning = false;
        handler.removeCallbacks(scan);
    }

    public void recordNetwork(WifiNetwork network) {
        Set<String> known = new HashSet<>(prefs.getStringSet("known", new HashSet<>()));
        known.add(network.getSsid());
        prefs.edit().putStringSet("known", known).apply();
    }

    public boolean isRecorded(String ssid) {
        return prefs.getStringSet("known", new HashSet<>()).contains(ssid);
    }
}
