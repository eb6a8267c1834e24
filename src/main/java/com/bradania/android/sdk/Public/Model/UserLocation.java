package com.bradania.android.sdk.Public.Model;

/** Where the server places this device by its IP address. */
public class UserLocation {
    public double lat;
    public double lon;
    public String countryCode;
}
