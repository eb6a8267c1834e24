/*
 * Runs one upload stream of a network speed test on its own thread. upload first opens a
 * server-sent-events stream keyed by a random client ID. It then prepares a fixed-length POST that
 * carries the same ID in an sc-client-id header, sets connected, and polls until signalStart sets
 * commandReceived. Next it writes a random 4096-byte block over and over until markForRetry sets
 * uploadDone, then disconnects, cancels the event stream and sets finished last. The expected call
 * order is start, wait for isReady, signalStart, later markForRetry, then poll isFinished.
 */
package speedtest;

import android.os.Process;

import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import listener.ConfigWorkerRef;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import sse.SseCallback;
import sse.SseEventSource;

final public class SseUploadThread extends Thread implements SpeedTestWorker {
    public String host;
    public volatile Boolean uploadDone;
    public volatile boolean finished;
    public final int threadId;
    /**
     * Not volatile; getBytesTransferred reads it under this object's monitor, so a writer that
     * locks the same object makes its value visible there.
     */
    public long bytesLoaded;
    public volatile boolean commandReceived;
    public volatile boolean connected;
    /**
     * Fixed for the object's lifetime, so the event stream URL and every upload request, retries
     * included, carry the same ID.
     */
    public final String clientId;
    /**
     * Holds the event source so upload can cancel its HTTP call when it stops; null until
     * openSseStream reaches its last line.
     */
    public SseEventSource call;
    public static final SecureRandom random = new SecureRandom();

    // Generates one random block when the class is loaded
    static {
        randomString();
    }

    @Override
    public void signalStart() {
        commandReceived = true;
    }

    @Override
    public synchronized long getBytesTransferred() {
        return bytesLoaded;
    }

    public SseUploadThread(int id, String url) {
        finished = false;
        bytesLoaded = 0;
        commandReceived = false;
        connected = false;
        clientId = UUID.randomUUID().toString();
        
        threadId = id;
        host = url.replace("https://", "");

        uploadDone = false;
    }

    /**
     * Draws 4096 characters from the 62 ASCII letters and digits with the shared SecureRandom, so
     * the byte form is exactly 4096 bytes, matching the write length in upload; each call returns
     * a new string.
     */
    public static String randomString(){
        StringBuilder sb = new StringBuilder(4096);
        int i = 0;
        while (i < 4096) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
            i++;
        }
        String PK = sb.toString();
        return PK;
    }

    @Override
    public void markForRetry() {
        uploadDone = true;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    public void openSseStream() {
        String sseUrl = "https://" + host + "/server-http/connect" + "?clientID=" + clientId;

        Request request = new Request.Builder()
                .url(sseUrl)
                .build();

        // A read timeout of 0 disables it, so the long-lived stream stays open while no events
        // arrive.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(0L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
        httpClient = httpClient.newBuilder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        ConfigWorkerRef handler = new ConfigWorkerRef(this);
        SseEventSource eventSource = new SseEventSource(request, handler);
        eventSource.httpClient = httpClient;
        if (httpClient == null) {
            throw new AssertionError("Client is null");
        }
        // An explicit Accept-Encoding header keeps OkHttp from adding transparent gzip, and
        // no-cache asks intermediaries not to serve a stored copy.
        Request.Builder requestBuilder = eventSource.request.newBuilder()
                .header("Accept-Encoding", "")
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache");
        String lastEventId = eventSource.lastEventId;
        // The Last-Event-Id header is only added when the source holds a non-null ID.
        if (lastEventId != null) {
            requestBuilder.header("Last-Event-Id", lastEventId);
        }
        // enqueue is asynchronous, so openSseStream returns before the stream connects and
        // SseCallback handles the response on OkHttp's threads.
        eventSource.call = eventSource.httpClient.newCall(requestBuilder.build());
        eventSource.call.enqueue(new SseCallback(eventSource));

        call = eventSource;
    }

    public void upload() {
        final int id = threadId;
        final String urlRef = host;

        try {
            openSseStream();

            String uploadUrl = "https://" + host + "/server-http/upload-sse" + "?a=" + System.currentTimeMillis();
            EDebug.l("UploadWorkerThread::startTestUsingChunks() -> " + uploadUrl + " | " + Thread.currentThread().getName() + " " + Process.myTid());
            URL url = new URL(uploadUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(1 * 60 * 1000); // 1 min
            urlConnection.setReadTimeout(1 * 60 * 1000); // 1 min
            urlConnection.setRequestMethod("POST");
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            // 256000 × 4096 = 1,048,576,000 still fits an int; fixed-length mode streams the body
            // instead of buffering it, and 256000 block writes use that length up exactly.
            urlConnection.setFixedLengthStreamingMode(256000 * 4096); // 1000 MiB
            urlConnection.setRequestProperty("sc-client-id", clientId);

            // isReady turns true here, before the upload socket exists; the network connection is
            // only made by getOutputStream below.
            connected = true;

            // Polls every 10 ms, logging each pass; an interrupt is logged and the wait goes on,
            // so only signalStart ends it.
            while (!commandReceived) {
                EDebug.l("#" + id + " " + "Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            OutputStream outputStream = urlConnection.getOutputStream();
            EDebug.l("Connected:%d:%s", id, urlRef);

            // The same block is reused for every write, so no random data is generated inside the
            // timed loop.
            byte[] r = randomString().getBytes();
            long t = System.currentTimeMillis();
            try {
                // The do-while sends at least one block even if markForRetry already ran; flushing
                // after each write pushes every block to the connection at once.
                do {
                    outputStream.write(r, 0, 4096);
                    outputStream.flush();
                } while (!uploadDone);
            } finally {
                // Disconnecting in finally closes the upload connection even when a write throws.
                urlConnection.disconnect();
            }
            t = System.currentTimeMillis() - t;

            EDebug.l("run:Break:%d:%s|%d", id, urlRef, t);

            // Retry path: replaces any earlier &retry= suffix on host with a new one, e.g.
            // "h.test&retry=a" becomes "h.test&retry=<new UUID>", then reruns upload, which opens
            // a fresh event stream and replaces call; threadId -1 throws instead.
            if (!uploadDone) {
                if (id != -1) {
                    String hash = host;
                    if (hash.contains("&retry=")) {
                        int indexOfRetry = hash.lastIndexOf("&retry=");
                        hash = hash.substring(0, indexOfRetry);
                    }
                    host = hash + "&retry=" + UUID.randomUUID().toString();
                    EDebug.l("!!! run RECURSIVE CALL %d|%s", id, host);
                    urlConnection.disconnect();
                    upload();
                    return;
                } else {
                    throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                }
            }
        } catch (Exception e) {
            // Every exception, including the -1 case, is logged and swallowed so the cleanup below
            // still runs.
            EDebug.l(e);
        }

        EDebug.l("run:Stop:%d:%s", id, urlRef);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + Process.myTid());
        // call is null when openSseStream threw before assigning it; an already canceled call is
        // left alone.
        if (this.call != null && this.call.call != null && !this.call.call.isCanceled()) {
            this.call.call.cancel();
        }
        // Set last so isFinished only reports true after the event stream is canceled.
        finished = true;
    }

    @Override
    public void run() {
        upload();
    }
}
