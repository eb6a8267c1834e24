package com.pelmenix.cloud.util;

import com.pelmenix.cloud.model.WifiEvent;
import com.pelmenix.cloud.model.WifiNetwork;

import java.util.List;

public interface WifiEventListener {
    void onWifiStateChanged(WifiEvent event);

    void onScanResults(List<WifiNetwork> results);

    void onConnectionChanged(boolean connected);
}
