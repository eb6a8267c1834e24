package probe;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import java.net.HttpURLConnection;

import api.ApiClient;
import app.config.AppConfig;
import app.core.TaggedDispatcher;
import app.debug.ConfigUtils;
import app.location.LocationProvider;
import backup.LogEntry;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import model.PingSample;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Akamai latency test that AkamaiWorker runs:
 * its settings (b), the location it runs at (c), the UDP (e) or TCP (f) test the location
 * listener starts, the application context (g), a monitor thread (h) and the location helper
 * (i). c(isError) ends it once: updates stop, a test that ended without error sends its result
 * (sendToLogA) and the callback hears how it ended; a test that no echo came back to ended in error.
 */
public final class AkamaiTest {
    public Object b;
    public Location c;
    public UdpLatencyTest e;
    public AkamaiTcpTest f;
    public Context g;
    public Thread h;
    public LocationProvider i;
    public final ProbeCallback callback;
    private boolean finished;

    public AkamaiTest(ProbeCallback callback) {
        this.callback = callback;
    }

    public final synchronized void c(boolean isError) {
        if (finished) return;
        finished = true;
        isError |= !answered(e != null ? e : f);
        EDebug.l("AkamaiTest::finish isError=%b", isError);
        if (i != null) i.stopLocationUpdates2();
        if (h != null) h.interrupt();
        if (!isError) sendToLogA();
        callback.onComplete(isError);
    }

    /**
     * The result at a one-time fix (20 s at most) as one JSON object, sent to /logA or, when that
     * fails, kept as a "logA" row that BackupWorker sends later.
     */
    private void sendToLogA() {
        Location[] fix = new Location[1];
        i.requestOneTimeLocation2(new TaggedDispatcher(21, fix, null));
        try {
            for (int wait = 0; wait < 200 && fix[0] == null; wait++) Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
        i.stopLocationUpdates2();
        ProbeResult test = e != null ? e : f;
        Bundle settings = (Bundle) b;
        try {
            JSONObject result = new JSONObject().put("protocol", settings.getString("protocol"))
                    .put("host", settings.getString("host")).put("port", settings.getInt("port"))
                    .put("city", settings.getString("city")).put("startTime", test.getStartTime())
                    .put("endTime", test.getEndTime()).put("duration", test.getDuration())
                    .put("sendInterval", test.getSendInterval()).put("packetSize", test.getPacketSize())
                    .put("timeout", test.getTimeout()).put("reconnectCount", test.getReconnectCount())
                    .put("errorCount", test.getErrorCount()).put("invalidCount", test.getInvalidCount())
                    .put("duplicateCount", test.getDuplicateCount()).put("reorderedCount", test.getReorderedCount());
            if (fix[0] != null) {
                result.put("latitude", fix[0].getLatitude()).put("longitude", fix[0].getLongitude())
                        .put("accuracy", fix[0].getAccuracy());
            }
            JSONArray samples = new JSONArray();
            for (PingSample sample : test.getSamples()) {
                if (sample == null) continue;
                JSONObject entry = new JSONObject().put("sendTime", sample.sendTimeMillis).put("size", sample.size);
                if (sample.receiveNanoTime != 0) entry.put("rtt", (sample.receiveNanoTime - sample.sendNanoTime) / 1e6);
                samples.put(entry);
            }
            result.put("samples", samples);
            if (test.getPingResults() != null) result.put("routerPing", new JSONArray(test.getPingResults().values()));
            String data = result.toString();
            if (!d(g, data)) {
                LogEntry log = new LogEntry();
                log.timestamp = System.currentTimeMillis();
                log.type = "logA";
                log.data = data;
                AppDatabase.getInstance(g).backupDao().insert(new LogEntry[]{log});
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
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
            return ApiClient.getInstance().service.postToUrl(url + "/logA", body).execute().code() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            EDebug.l(e);
            return false;
        }
    }
}
