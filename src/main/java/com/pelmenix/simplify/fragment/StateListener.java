package com.pelmenix.simplify.fragment;

import com.pelmenix.cloud.profile.Hotspot;

/**
 * Told by StateMonitor when the user's hotspot session starts or ends.
 */
public interface StateListener {
    void onStartDiscovery(Hotspot hotspot);

    void onStopDiscovery(Hotspot hotspot);
}
