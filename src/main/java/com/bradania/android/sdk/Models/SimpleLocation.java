package com.bradania.android.sdk.Models;

import android.location.Location;

/** A location reduced to what the SDK stores as JSON: position, accuracy, provider and time. */
public class SimpleLocation {
    public double latitude;
    public double longitude;
    public float accuracy;
    public String provider;
    public long time;

    public static SimpleLocation create(Location location) {
        SimpleLocation simpleLocation = new SimpleLocation();
        simpleLocation.latitude = location.getLatitude();
        simpleLocation.longitude = location.getLongitude();
        simpleLocation.accuracy = location.getAccuracy();
        simpleLocation.provider = location.getProvider();
        simpleLocation.time = location.getTime();
        return simpleLocation;
    }

    public Location generateLocation() {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
