package android.support.v4.media;

import android.content.Context;
import android.location.Location;

import app.location.LocationProvider;

import com.bradania.android.sdk.Public.EDebug;

import probe.AkamaiTcpTest;
import probe.ProbeCallback;
import probe.UdpLatencyTest;

/**
 * The Akamai latency test that AkamaiWorker runs (the class keeps the name its callers give it):
 * its settings (b), the location it runs at (c), the UDP (e) or TCP (f) test the location
 * listener starts, the application context (g), a monitor thread (h) and the location helper
 * (i). c(isError) ends it once: updates stop and the callback hears how it ended.
 */
public final class b_2 {
    public Object b;
    public Location c;
    public UdpLatencyTest e;
    public AkamaiTcpTest f;
    public Context g;
    public Thread h;
    public LocationProvider i;
    public final ProbeCallback callback;
    private boolean finished;

    public b_2(ProbeCallback callback) {
        this.callback = callback;
    }

    public final synchronized void c(boolean isError) {
        if (finished) return;
        finished = true;
        EDebug.l("AkamaiTest::finish isError=%b", isError);
        if (i != null) i.stopLocationUpdates2();
        if (h != null) h.interrupt();
        callback.onComplete(isError);
    }
}
