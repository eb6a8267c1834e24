package wifi;

import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the app's Wi-Fi network suggestions with the given list; an empty list leaves none.
 */
public final class WifiController {

    public static int applyNetworkList(WifiManager wifiManager, List<WifiNetworkSuggestion> networks) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL;
        // An empty list removes every suggestion of this app.
        int status = wifiManager.removeNetworkSuggestions(new ArrayList<>());
        return networks.isEmpty() ? status : wifiManager.addNetworkSuggestions(networks);
    }
}
