package app.jobs;

import android.net.TrafficStats;

import passive.measure.PassiveMeasurementThread;

/**
 * Samples the TrafficStats counters for EventRegistry, kind 0 once a second and kind 1 every
 * 200 ms, until interrupted or until the passive measurement thread ends. A counter the device
 * does not support (-1) counts as no traffic.
 */
public final class LocationWorkerTask implements Runnable {
    public final EventRegistry registry;
    public final int kind;

    public LocationWorkerTask(EventRegistry registry, int kind) {
        this.registry = registry;
        this.kind = kind;
    }

    private static long[] read() {
        return new long[] {TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes()};
    }

    @Override
    public void run() {
        long interval = kind == 0 ? 1000L : 200L;
        long[] last = read();
        // The samplers serve the passive measurement thread and end with it
        while (!Thread.currentThread().isInterrupted() && PassiveMeasurementThread.instance != null
                && PassiveMeasurementThread.instance.isAlive()) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            long[] now = read();
            long[] bytes = new long[4];
            for (int i = 0; i < 4; i++) {
                bytes[i] = last[i] < 0 || now[i] < last[i] ? 0L : now[i] - last[i];
            }
            last = now;
            double seconds = interval / 1000.0;
            registry.addSample(kind, bytes[0] * 8 / 1e6 / seconds, bytes[1] * 8 / 1e6 / seconds, bytes);
        }
    }
}
