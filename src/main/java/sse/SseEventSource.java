/*
 * Holds one Server-Sent Events connection: the GET request, a ConfigWorkerRef listener, the OkHttp
 * call and the parser reading it. SseCallback sets reader when the stream opens and calls close on
 * any failure. close logs the event and cancels the call if it is still live.
 */
package sse;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.TimeUnit;

import listener.ConfigWorkerRef;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.support.SseEventParser;

public final class SseEventSource {
    public final Request request;
    public final ConfigWorkerRef listener;
    /**
     * SseCallback keeps reading only while this is non-null and not cancelled.
     */
    public Call call;
    public SseEventParser reader;

    public String lastEventId;
    public OkHttpClient httpClient;

    public SseEventSource(Request request, ConfigWorkerRef listener) {
        TimeUnit.SECONDS.toMillis(3L);
        // Any method other than GET throws before a field is set.
        if (!"GET".equals(request.method())) {
            throw new IllegalArgumentException("Request must be GET: " + request.method());
        }
        this.request = request;
        this.listener = listener;
    }

    public static void close(SseEventSource client, Response response) {
        client.getClass();
        boolean interrupted = Thread.currentThread().isInterrupted();
        ConfigWorkerRef listener = client.listener;
        // The retry-error log is skipped when the thread is interrupted or the call is already
        // cancelled, e.g. close after a cancel logs only onClosed.
        if (!interrupted && (client.call == null || !client.call.isCanceled())) {
            listener.getClass();
            EDebug.l("SSE: onRetryError(): response -> " + response);
        }
        listener.getClass();
        EDebug.l("SSE: onClosed(): " + client);
        Call call = client.call;
        // Only a live call is cancelled; a null call is left alone.
        if (call != null && !call.isCanceled()) {
            client.call.cancel();
        }
    }
}
