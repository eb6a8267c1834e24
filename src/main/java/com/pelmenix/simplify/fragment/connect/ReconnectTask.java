package com.pelmenix.simplify.fragment.connect;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.pelmenix.cloud.model.UserAccount;
import com.pelmenix.cloud.model.WifiNetwork;

import java.util.Collections;

/**
 * Joins a Simplify network for zero touch: below API 29 adds it as an open network and connects;
 * from API 29, where apps may no longer add networks, suggests it to the system, which joins it
 * when it is in range. The caller runs it off the main thread; the listener is told on the
 * activity's UI thread where one is given, else on the caller's thread.
 */
public class ReconnectTask {

    public interface ReconnectListener {
        void onSuccess();

        void onError(String error_msg);
    }

    private final Context context;
    private final Activity activity;
    private final UserAccount account;
    private final ReconnectListener listener;

    public ReconnectTask(Context context, Activity activity, UserAccount account, ReconnectListener listener) {
        this.context = context;
        this.activity = activity;
        this.account = account;
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public void execute(WifiNetwork network) {
        String error = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (account == null) {
            error = "No user";
        } else if (Build.VERSION.SDK_INT >= 29) {
            int status = wifi.addNetworkSuggestions(Collections.singletonList(
                    new WifiNetworkSuggestion.Builder().setSsid(network.getSsid()).build()));
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
                    && status != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                error = "Could not suggest " + network.getSsid();
            }
        } else {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + network.getSsid() + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int id = wifi.addNetwork(config);
            if (id == -1 || !wifi.enableNetwork(id, true) || !wifi.reconnect()) {
                error = "Could not connect to " + network.getSsid();
            }
        }
        final String result = error;
        Runnable report = () -> {
            if (result == null) listener.onSuccess();
            else listener.onError(result);
        };
        if (activity != null) activity.runOnUiThread(report);
        else report.run();
    }
}
