/*
 * Runs one upload stream of a network speed test, with progress reported back over a WebSocket.
 * Each upload call picks a new client ID, zeroes bytesLoaded, opens the socket through
 * WsUploadListener, waits one second and prepares a fixed-length POST tagged with that ID. After
 * setting connected it polls until signalStart, then writes a random 4096-byte block repeatedly
 * until markForRetry sets uploadDone. The finally block disconnects the POST and closes the socket
 * before finished is set; the listener writes bytesLoaded under this object's lock, which
 * getBytesTransferred also takes.
 */
package speedtest;

import android.os.Process;

import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

final public class WsUploadThread extends Thread implements SpeedTestWorker {
    public String host;
    public volatile Boolean uploadDone;
    public volatile boolean finished;
    public final int threadId;
    public long bytesLoaded;
    public volatile boolean commandReceived;
    public volatile boolean connected;
    /**
     * Reassigned at the start of every upload call, so a retry registers under a new ID.
     */
    public String clientId;
    public static final SecureRandom random = new SecureRandom();
    /**
     * Set by openWebSocket, then used by the listener's onOpen to send the connection message and
     * by upload's cleanup to close.
     */
    public WebSocket webSocket;

    @Override
    public void signalStart() {
        commandReceived = true;
    }

    @Override
    public synchronized long getBytesTransferred() {
        return bytesLoaded;
    }

    public WsUploadThread(int id, String url) {
        final byte[] r = randomString().getBytes();
        finished = false;
        bytesLoaded = 0;
        commandReceived = false;
        connected = false;

        threadId = id;
        host = url.replace("https://", "");

        uploadDone = false;
    }

    public static String randomString() {
        StringBuilder sb = new StringBuilder(4096);
        for (int i = 0; i < 4096; i++) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(
                    random.nextInt(62)));
        }
        return sb.toString();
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

    public void openWebSocket() {
        // A new client per call; shutting down its executor refuses new tasks but lets the already
        // queued connect run, after which the pool's threads can end.
        OkHttpClient client = new OkHttpClient();
        final String wsUrl = "wss://" + host + "/server-ws/";
        webSocket = client.newWebSocket(new Request.Builder().url(wsUrl).build(), new WsUploadListener(this));
        client.dispatcher().executorService().shutdown();
    }

    public void upload() {

        final int id = threadId;
        HttpURLConnection urlConnection = null;

        try {
            clientId = UUID.randomUUID().toString();
            bytesLoaded = 0;
            openWebSocket();

            // The socket opens asynchronously; this fixed one-second pause is the only wait before
            // the POST is prepared.
            Thread.sleep(1000);

            String uploadUrl = "https://" + host + "/server-http/upload-ws" + "?a=" + System.currentTimeMillis();
            EDebug.l("UploadWorkerThread::startTest() -> " + uploadUrl + " | " + Thread.currentThread().getName() + " " + Process.myTid());
            URL url = new URL(uploadUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(1 * 60 * 1000); // 1 min
            urlConnection.setReadTimeout(1 * 60 * 1000); // 1 min
            urlConnection.setRequestMethod("POST");
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            // 1,048,576,000 bytes still fits an int, and 256000 block writes use it up exactly.
            urlConnection.setFixedLengthStreamingMode(256000 * 4096); // 1000 MiB
            urlConnection.setRequestProperty("sc-client-id", clientId);

            // Set before the POST connects; getOutputStream opens the connection.
            connected = true;

            while (!commandReceived) {
                EDebug.l("#" + id + " " + "Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            OutputStream outputStream = urlConnection.getOutputStream();
            EDebug.l("Connected:%d:%s", id, host);

            byte[] r = randomString().getBytes();
            long t = System.currentTimeMillis();
            // A failed write goes straight to the catch below, and the finally still disconnects
            // and closes the socket.
            do {
                outputStream.write(r, 0, 4096);
                outputStream.flush();
            } while (!uploadDone);
            t = System.currentTimeMillis() - t;

            EDebug.l("run:Break:%d:%s|%d", id, host, t);

            // Retry path: swaps any earlier &retry= suffix on host for a new UUID and calls upload
            // again, which also picks a new clientId and socket; this frame returns before the
            // stop lines, so only the innermost call sets finished, while this frame's finally
            // still runs.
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
            // Reads the server's status to finish the exchange before the finally disconnects.
            urlConnection.getResponseCode();
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (webSocket != null) {
                // Code 1000 is a normal closure; the reason may be null.
                webSocket.close(1000, null);
            }
        }

        EDebug.l("run:Stop:%d:%s", id, host);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + Process.myTid());
        finished = true;
    }

    @Override
    public void run() {
        upload();
    }
}
