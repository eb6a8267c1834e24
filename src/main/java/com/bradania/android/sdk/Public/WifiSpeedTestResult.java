package com.bradania.android.sdk.Public;

import java.util.ArrayList;

/**
 * The figures of a finished Wi-Fi speed test; speeds in Mb/s.
 */
public class WifiSpeedTestResult {
    private final int routerLatency;
    private final int frequency;
    private final int signalStrength;
    private final double speed;
    private final double linkSpeed;
    private final double transferredMb;
    private final ArrayList<Long> wifiSamples;
    private final ArrayList<Long> procWifiSamples;
    private final ArrayList<Double> pingToRouterSamples;
    private final ArrayList<Double> linkSpeedSamples;
    private final ArrayList<Integer> rssiSamples;
    private final ArrayList<Integer> signalLevelSamples;

    public WifiSpeedTestResult(int routerLatency, int frequency, int signalStrength, double speed, double linkSpeed,
                               double transferredMb, ArrayList<Long> wifiSamples, ArrayList<Long> procWifiSamples,
                               ArrayList<Double> pingToRouterSamples, ArrayList<Double> linkSpeedSamples,
                               ArrayList<Integer> rssiSamples, ArrayList<Integer> signalLevelSamples) {
        this.routerLatency = routerLatency;
        this.frequency = frequency;
        this.signalStrength = signalStrength;
        this.speed = speed;
        this.linkSpeed = linkSpeed;
        this.transferredMb = transferredMb;
        this.wifiSamples = wifiSamples;
        this.procWifiSamples = procWifiSamples;
        this.pingToRouterSamples = pingToRouterSamples;
        this.linkSpeedSamples = linkSpeedSamples;
        this.rssiSamples = rssiSamples;
        this.signalLevelSamples = signalLevelSamples;
    }

    public int getRouterLatency() { return routerLatency; }
    public int getFrequency() { return frequency; }
    public int getSignalStrength() { return signalStrength; }
    public double getSpeed() { return speed; }
    public double getLinkSpeed() { return linkSpeed; }
    public double getTransferredMb() { return transferredMb; }
    public ArrayList<Long> getWifiSamples() { return wifiSamples; }
    public ArrayList<Long> getProcWifiSamples() { return procWifiSamples; }
    public ArrayList<Double> getPingToRouterSamples() { return pingToRouterSamples; }
    public ArrayList<Double> getLinkSpeedSamples() { return linkSpeedSamples; }
    public ArrayList<Integer> getRSSISamples() { return rssiSamples; }
    public ArrayList<Integer> getSignalLevelSamples() { return signalLevelSamples; }

    @Override
    public String toString() {
        return "WifiSpeedTestResult{speed=" + speed + ", linkSpeed=" + linkSpeed + ", transferredMb=" + transferredMb
                + ", routerLatency=" + routerLatency + "}";
    }
}
