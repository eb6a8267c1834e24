package com.pelmenix.cloud.model;

/** A Wi-Fi network seen in a scan or connected to: its SSID, its price tag and whether it was recorded. */
public class WifiNetwork {
    private final String ssid;
    private final float price;
    private final boolean autoConnectable;

    public WifiNetwork(String ssid, float price, boolean autoConnectable) {
        this.ssid = ssid;
        this.price = price;
        this.autoConnectable = autoConnectable;
    }

    public String getSsid() {
        return ssid;
    }

    public float getPrice() {
        return price;
    }

    public boolean isAutoConnectable() {
        return autoConnectable;
    }
}
