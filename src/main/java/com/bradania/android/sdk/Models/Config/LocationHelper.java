package com.bradania.android.sdk.Models.Config;

import android.content.Context;

/** How the SDK takes a location: helper type (SC_MAIN, SC_LEGACY, SC_PASSIVE) and its limits. */
public class LocationHelper {
    private String type;
    private int minAccuracy = 300;
    private int maxAccuracy = 2000;
    private int maxValidTimeMs = 15000;
    private int locationTimeout = 30000;

    public String getType(Context context) {
        return type;
    }

    public int getMinAccuracy(Context context) {
        return minAccuracy;
    }

    public int getMaxAccuracy(Context context) {
        return maxAccuracy;
    }

    public int getMaxValidTimeMs(Context context) {
        return maxValidTimeMs;
    }

    public int getLocationTimeout(Context context) {
        return locationTimeout;
    }
}
