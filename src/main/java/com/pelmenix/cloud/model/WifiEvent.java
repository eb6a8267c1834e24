package com.pelmenix.cloud.model;

public class WifiEvent {
    private String ssid;
    private NetworkType networkType;
    private WifiNetwork network;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public WifiNetwork getNetwork() {
        return network;
    }

    public void setNetwork(WifiNetwork network) {
        this.network = network;
    }
}
