/*
 * Hosts the Flutter UI and registers the "billing" MethodChannel on the shared TaggedDispatcher
 * once the engine is configured. When the activity is finishing or destroyed, it withdraws the
 * Wi-Fi network suggestions held in networkSuggestions.
 */
package com.mellaren.smarter_wifi_flutter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.core.TaggedDispatcher;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    public static final int DEFAULT_VALUE = 0;
    public Map extras;
    /**
     * Passed as-is to WifiManager.removeNetworkSuggestions. Suggestions are only withdrawn while
     * this list is non-empty.
     */
    public final ArrayList networkSuggestions = new ArrayList();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel on which the billing meter calls Dart (TaggedDispatcher.invokeOnMainThread)
        TaggedDispatcher.getInstance().primary = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "billing");
    }

    @Override
    public final void onStart() {
        super.onStart();

    }

    @Override
    public final void onStop() {
        super.onStop();
        // onStop also runs when the app goes to the background, so suggestions are only removed
        // when the activity is finishing.
        if (isFinishing()) {
            // When the app is being closed, disconnect Wi-Fi
            Log.d("MainActivity", "App is finishing, disconnecting Wi-Fi");
            removeNetworkSuggestions();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "App is being destroyed, disconnecting Wi-Fi");
        // When the app is destroyed, disconnect Wi-Fi
        removeNetworkSuggestions();
    }

    public final void removeNetworkSuggestions() {
        // The network suggestion API exists only from Android 10 (Q), so on older versions this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // An empty list is skipped and logged instead of being passed to WifiManager.
            if (!networkSuggestions.isEmpty()) {
                int status = mWifiManager.removeNetworkSuggestions(networkSuggestions);
                // Any status other than success is logged as an error with its numeric value, and
                // no exception is thrown.
                if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    Log.d("MainActivity", "Network suggestions removed on destroy");
                } else {
                    Log.e("MainActivity", "Failed to remove network suggestions on destroy: " + status);
                }
            } else {
                Log.d("MainActivity", "No network suggestions to remove on destroy");
            }
        }
    }
}
