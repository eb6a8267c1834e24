package app.jobs;

import android.net.wifi.ScanResult;

/** Wi-Fi scan values as the Wi-Fi speed test reports them. */
public final class WifiInfoHelper {
    private WifiInfoHelper() {
    }

    /** An SSID or BSSID without the quotes Android puts around SSIDs; "" for null. */
    public static String normalize(String name) {
        if (name == null) return "";
        return name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
    }

    /** Signal level in dBm, or 0 without a network. */
    public static int getLevel(ScanResult network) {
        return network != null ? network.level : 0;
    }

    /** Channel frequency in MHz, or 0 without a network. */
    public static int getFrequency(ScanResult network) {
        return network != null ? network.frequency : 0;
    }
}
