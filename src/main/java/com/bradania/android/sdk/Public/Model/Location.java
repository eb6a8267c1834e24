package com.bradania.android.sdk.Public.Model;

import android.content.Context;

import app.debug.LocationFinder;

/**
 * The position sent with the server-list request: the coordinates given to a speed-test start, or
 * else the device's last known location.
 */
public class Location {
    public static String customLatitude;
    public static String customLongitude;

    public String Latitude;
    public String Longitude;

    public Location(Context context) {
        if (customLatitude != null && customLongitude != null) {
            Latitude = customLatitude;
            Longitude = customLongitude;
            return;
        }
        android.location.Location last = LocationFinder.getInstance(context).getLastKnownLocation();
        if (last != null) {
            Latitude = String.valueOf(last.getLatitude());
            Longitude = String.valueOf(last.getLongitude());
        }
    }
}
