package android.support.v4.media;

import android.content.Context;
import android.location.Location;

import api.ApiClient;
import app.config.AppConfig;
import app.debug.ConfigUtils;
import app.location.LocationProvider;

import com.bradania.android.sdk.Public.EDebug;

import model.PingSample;

import probe.AkamaiTcpTest;
import probe.ProbeCallback;
import probe.ProbeResult;
import probe.UdpLatencyTest;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The Akamai latency test that AkamaiWorker runs (the class keeps the name its callers give it):
 * its settings (b), the location it runs at (c), the UDP (e) or TCP (f) test the location
 * listener starts, the application context (g), a monitor thread (h) and the location helper
 * (i). c(isError) ends it once: updates stop and the callback hears how it ended; a test that no
 * echo came back to ended in error.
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
        isError |= !answered(e != null ? e : f);
        EDebug.l("AkamaiTest::finish isError=%b", isError);
        if (i != null) i.stopLocationUpdates2();
        if (h != null) h.interrupt();
        callback.onComplete(isError);
    }

    private static boolean answered(ProbeResult test) {
        if (test != null && test.getSamples() != null) {
            for (PingSample sample : test.getSamples()) if (sample != null && sample.receiveNanoTime != 0) return true;
        }
        return false;
    }

    /** Sends one stored Akamai result ("logA") to the results server; true once it took it (200). */
    public static boolean d(Context context, String data) {
        String url = ConfigUtils.getSendingResultsUrl(context);
        if (url == null) {
            url = AppConfig.getInstance(context).serverUrl;
        }
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
            return ApiClient.getInstance().service.postToUrl(url + "/logA", body).execute().code() == 200;
        } catch (Exception e) {
            EDebug.l(e);
            return false;
        }
    }
}
