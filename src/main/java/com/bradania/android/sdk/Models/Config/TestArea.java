package com.bradania.android.sdk.Models.Config;

/** A circle (radius in metres) in which a job runs. */
public class TestArea {
    private double latitude;
    private double longitude;
    private float radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
