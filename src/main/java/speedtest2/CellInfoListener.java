package speedtest2;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the wlan0 byte counters of /proc/net/dev once a second while the test's net dump is
 * active, adding {bytes, kbit/s} since the last reading to dumpSamples. Nothing is read when the
 * file has no wlan0 line.
 */
public final class CellInfoListener implements Runnable {
    public final WifiSpeedTest test;
    public final boolean available;

    public CellInfoListener(WifiSpeedTest test, boolean available) {
        this.test = test;
        this.available = available;
    }

    /** Received plus sent bytes of wlan0, or -1. */
    static long readWlanBytes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.contains("wlan0")) {
                    String[] f = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                    return Long.parseLong(f[0]) + Long.parseLong(f[8]);
                }
            }
        } catch (Exception e) {
            // no counters
        }
        return -1;
    }

    @Override
    public void run() {
        if (!available) {
            return;
        }
        test.netDumpActive = true;
        long lastBytes = readWlanBytes();
        long lastTime = System.currentTimeMillis();
        while (test.netDumpActive) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            long bytes = readWlanBytes();
            long now = System.currentTimeMillis();
            if (bytes >= 0 && lastBytes >= 0) {
                test.dumpSamples.add(new Double[]{(double) (bytes - lastBytes), 8.0 * (bytes - lastBytes) / (now - lastTime)});
            }
            lastBytes = bytes;
            lastTime = now;
        }
    }
}
