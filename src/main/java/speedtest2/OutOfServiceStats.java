package speedtest2;

import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * A once-a-second sampler of a running WifiSpeedTest. Kind 0 adds the Wi-Fi link speed and RSSI to
 * linkSpeedSamples and rssiSamples; kind 1 adds {bytes, kbit/s} of the device's traffic since the
 * last sample to trafficStatSamples.
 */
public final class OutOfServiceStats implements Runnable {
    public final WifiSpeedTest test;
    public final int kind;

    public OutOfServiceStats(WifiSpeedTest test, int kind) {
        this.test = test;
        this.kind = kind;
    }

    @Override
    public void run() {
        WifiManager wifiManager = (WifiManager) test.context.getSystemService("wifi");
        long lastBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        long lastTime = System.currentTimeMillis();
        if (kind == 0) {
            test.downloadRunning = true;
        } else {
            test.uploadRunning = true;
        }
        while (kind == 0 ? test.downloadRunning : test.uploadRunning) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            if (kind == 0) {
                WifiInfo info = wifiManager.getConnectionInfo();
                test.linkSpeedSamples.add((double) info.getLinkSpeed());
                test.rssiSamples.add(info.getRssi());
            } else {
                long bytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                long now = System.currentTimeMillis();
                test.trafficStatSamples.add(new Double[]{(double) (bytes - lastBytes), 8.0 * (bytes - lastBytes) / (now - lastTime)});
                lastBytes = bytes;
                lastTime = now;
            }
        }
    }
}
