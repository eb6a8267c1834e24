package com.pelmenix.cloud.profile;

/** A nearby Bluetooth device whose name marks a Simplify user. */
public class DiscoveredDevice {
    private final String name;
    private final String address;

    public DiscoveredDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
}
