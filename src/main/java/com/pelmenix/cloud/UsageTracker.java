package com.pelmenix.cloud;

/**
 * Meters the traffic of the current connection: each update() takes the growth of the source's
 * byte counters since the last one, unless paused. A counter that went down (it restarted) counts
 * from zero.
 */
public class UsageTracker {
    /** Byte counters that only grow, e.g. the phone's Wi-Fi traffic. */
    public interface Source {
        long rxBytes();
        long txBytes();
    }

    /** Told each metered amount, in bytes. */
    public interface Listener {
        void onUsage(long bytes);
    }

    private static final UsageTracker INSTANCE = new UsageTracker();
    private Source source;
    private Listener listener;
    private boolean paused;
    private long lastRx, lastTx, lastTime, startTime;
    private long downloaded, uploaded;
    private double rate;

    public static UsageTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void setSource(Source source, Listener listener) {
        this.source = source;
        this.listener = listener;
        if (source != null) {
            lastRx = source.rxBytes();
            lastTx = source.txBytes();
        }
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void setStartTime(long time) {
        startTime = time;
        lastTime = time;
    }

    public synchronized void setLastUpdateTime(long time) {
        lastTime = time;
    }

    public synchronized void update(long now) {
        if (source == null) return;
        long rx = source.rxBytes(), tx = source.txBytes();
        long down = rx >= lastRx ? rx - lastRx : rx;
        long up = tx >= lastTx ? tx - lastTx : tx;
        lastRx = rx;
        lastTx = tx;
        if (paused) down = up = 0;
        downloaded += down;
        uploaded += up;
        rate = now > lastTime ? (down + up) * 1000.0 / (now - lastTime) : 0;
        lastTime = now;
        if (listener != null && down + up > 0) listener.onUsage(down + up);
    }

    /** Starts a new connection's count. */
    public synchronized void reset() {
        downloaded = uploaded = 0;
        rate = 0;
    }

    /** KB received since the last reset. */
    public synchronized long getDownloaded() { return downloaded / 1024; }

    /** KB sent since the last reset. */
    public synchronized long getUploaded() { return uploaded / 1024; }

    /** Bytes per second over the last update. */
    public synchronized double getRate() { return rate; }
}
