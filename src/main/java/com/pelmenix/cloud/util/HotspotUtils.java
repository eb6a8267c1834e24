package com.pelmenix.cloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.model.PriceParser;
import com.pelmenix.cloud.model.WifiNetwork;
import com.pelmenix.cloud.profile.Hotspot;

/** The phone's part in hotspots: the Simplify network it is on, and its own hotspot. */
public class HotspotUtils {
    /** The Simplify network ("...@Simplify") the phone is connected to, or null. */
    public static WifiNetwork getConnectedHotspot(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
        if (ssid == null || !ssid.toLowerCase().contains("@simplify")) return null;
        ssid = ssid.replace("\"", "");
        PriceParser parser = new PriceParser();
        try {
            parser.parse(ssid);
        } catch (java.text.ParseException ignored) {
        }
        return new WifiNetwork(ssid, (float) parser.getPrice(), true);
    }

    /** Turns the phone's hotspot on with the hotspot's SSID and password (before Android 8). */
    public static boolean startHotspot(Context context, Hotspot hotspot) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = hotspot.getSsid();
        config.preSharedKey = hotspot.getPassword();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return setWifiAp(context, config, true);
    }

    /** Turns the phone's hotspot off; this ends the session's selling. */
    public static void stopSharing(Context context) {
        CloudSession.getInstance(context).setHotspotSessionActive(false);
        if (!setWifiAp(context, null, false)) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                ConnectivityManager.class.getMethod("stopTethering", int.class).invoke(cm, 0);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    private static boolean setWifiAp(Context context, WifiConfiguration config, boolean on) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Object ok = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wifi, config, on);
            return Boolean.TRUE.equals(ok);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
