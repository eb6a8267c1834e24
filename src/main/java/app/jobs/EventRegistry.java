package app.jobs;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

/**
 * The device's traffic as the passive modules read it. Two LocationWorkerTask threads sample the
 * TrafficStats counters: kind 0 each second (current rates and the totals since reset()), kind 1
 * five times a second (the detailed rates). Rates are in Mbit/s, -1 while none is known, and are
 * kept in the lists only while a module has marked the direction active.
 */
public final class EventRegistry {

    private static final EventRegistry INSTANCE = new EventRegistry();

    public Context context;
    public Location lastLocation;
    public Thread locationThread;
    public Thread counterThread;

    public double downloadMbps = -1.0;
    public double uploadMbps = -1.0;
    public boolean downloadActive;
    public boolean uploadActive;
    public final ArrayList<Double> downloadRates = new ArrayList<>();
    public final ArrayList<Double> uploadRates = new ArrayList<>();
    private final ArrayList<Double> downloadDetailRates = new ArrayList<>();
    private final ArrayList<Double> uploadDetailRates = new ArrayList<>();
    /** Bytes since reset(): total received, total sent, mobile received, mobile sent. */
    private final long[] totals = new long[4];

    public boolean measuring;
    public final ArrayList<Object> pendingEvents = new ArrayList<>();
    public final ArrayList<Object> handledEvents = new ArrayList<>();

    public static EventRegistry getInstance() {
        return INSTANCE;
    }

    /** One sample of a worker: the rates of its interval and the bytes counted in it. */
    public synchronized void addSample(int kind, double download, double upload, long[] bytes) {
        if (kind == 0) {
            downloadMbps = download;
            uploadMbps = upload;
            for (int i = 0; i < totals.length; i++) {
                totals[i] += bytes[i];
            }
        }
        if (downloadActive) {
            (kind == 0 ? downloadRates : downloadDetailRates).add(download);
        }
        if (uploadActive) {
            (kind == 0 ? uploadRates : uploadDetailRates).add(upload);
        }
    }

    public synchronized ArrayList<Double> drainDownloadRates() {
        ArrayList<Double> rates = new ArrayList<>(downloadDetailRates);
        downloadDetailRates.clear();
        return rates;
    }

    public synchronized ArrayList<Double> drainUploadRates() {
        ArrayList<Double> rates = new ArrayList<>(uploadDetailRates);
        uploadDetailRates.clear();
        return rates;
    }

    /** The passive modules stopped reading: no rates are kept until they mark a direction again. */
    public synchronized void stopMeasurement() {
        downloadActive = false;
        uploadActive = false;
    }

    public synchronized Long[] getTotals() {
        return new Long[] {totals[0], totals[1], totals[2], totals[3]};
    }

    public synchronized void reset() {
        java.util.Arrays.fill(totals, 0L);
    }
}
