/*
 * Turns a display override type and a data network type into a short generation label and keeps
 * the latest label in a static field. TelephonyStateListener in mode 0 feeds it from both
 * display-info and data-connection callbacks; the data-connection path passes 0 as the override,
 * so only the data type decides there.
 */
package app.platform.bridge;

import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkTypeTracker {
    public static TelephonyStateListener listener;
    public static String currentNetworkType = "Unknown";

    /**
     * A non-NONE override decides on its own. An override outside the three listed cases leaves
     * "Unknown" even when the data type is LTE. Only with override NONE is dataNetworkType
     * consulted, so NR gives "5G" and HSPAP gives "3G".
     */
    public static void updateNetworkType(int overrideNetworkType, int dataNetworkType) {
        String networkName = "Unknown";
        if (overrideNetworkType != TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) {
            switch (overrideNetworkType) {
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED:
                    networkName = "5G+";
                    break;
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                    networkName = "5G";
                    break;
                case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA:
                    networkName = "4G+";
                    break;
            }
        } else {
            switch (dataNetworkType) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    networkName = "5G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkName = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkName = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkName = "2G";
                    break;
            }
        }
        currentNetworkType = networkName;
        Log.d("NetworkUpdate", "New network: " + networkName);
    }
}
