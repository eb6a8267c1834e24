/*
 * Downloads from a URL on its own thread and counts the bytes read. Each time the stream ends, it
 * restarts the download with a fresh retry query parameter, and it keeps doing so until
 * retryNeeded is set. Callers poll bytesRead and finished from other threads. lastConnectTimeMs is
 * static, so every instance writes the same value and the latest connection wins. Any
 * CF-Cache-Status header value is appended to the shared ProbeCommands.cloudflareInfo string under
 * a class lock.
 */
package speedtest;

import app.probe.ProbeCommands;

import com.bradania.android.sdk.Public.EDebug;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadWorkerThread extends Thread {
    /**
     * Milliseconds from opening the connection to obtaining the input stream, shared by all
     * instances; it includes the header request made just before.
     */
    public static Long lastConnectTimeMs = 0L;
    public volatile long bytesRead = 0;
    public volatile boolean finished = false;
    public String cacheStatus = "";
    /**
     * Acts as the stop flag: while it is false, a finished stream starts another download; once it
     * is true, the read loop breaks and run ends after the current pass.
     */
    public volatile Boolean retryNeeded = false;
    public final int threadId;
    public String url;

    public DownloadWorkerThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
    }

    public static Long getLastConnectTimeMs() {
        return lastConnectTimeMs;
    }

    /**
     * On HTTPS connections, sets the platform default hostname verifier; other connections are
     * left unchanged, and any exception is only logged.
     */
    public static void configureInsecureSsl(HttpURLConnection connection) {
        try {
            if (!(connection instanceof HttpsURLConnection)) {
                return;
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        int threadId = this.threadId;
        boolean repeat;

        do {
        repeat = false;
        try {
            EDebug.logFormatted("run:Start:%d:%s", threadId, this.url);
            long connectStartMs = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            configureInsecureSsl(connection);

            try {
                // Reading a header makes HttpURLConnection connect and fetch the response headers,
                // so the request is sent here, before getInputStream.
                String cacheStatus = connection.getHeaderField("CF-Cache-Status");
                this.cacheStatus = cacheStatus;
                if (cacheStatus != null && !cacheStatus.isEmpty()) {
                    // Locks on ProbeCommands.class because += on the shared static string is a
                    // read-modify-write, and concurrent workers that also lock would otherwise
                    // overwrite each other's appends.
                    synchronized (ProbeCommands.class) {
                        ProbeCommands.cloudflareInfo += this.cacheStatus + ";";
                    }
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }

            try {
                inputStream = connection.getInputStream();
                lastConnectTimeMs = System.currentTimeMillis() - connectStartMs;
                EDebug.logFormatted("Connected:%d:%s", threadId, this.url);

                byte[] buffer = new byte[4096];
                long startMs = System.currentTimeMillis();

                while (true) {
                    int bytesReadNow = inputStream.read(buffer);
                    // End of stream ends this pass; the code below then decides whether to start
                    // another.
                    if (bytesReadNow == -1) {
                        inputStream.close();
                        break;
                    }

                    this.bytesRead += bytesReadNow;

                    // The flag is checked only after each successful read, so stopping waits for
                    // the next chunk to arrive, up to the 60-second read timeout.
                    if (this.retryNeeded) {
                        EDebug.logFormatted("run:Break:%d:%s|%d", threadId, this.url, System.currentTimeMillis() - startMs);
                        inputStream.close();
                        break;
                    }
                }
            } catch (Exception e) {
                EDebug.logThrowableFormatted(e, "run:%d", threadId);
            } finally {
                connection.disconnect();
            }

            // With retryNeeded still false, a new pass starts. For example, "...?a=1&retry=X" is
            // cut back to "...?a=1" and a new "&retry=<uuid>" is appended, so retry parameters
            // never pile up.
            if (!this.retryNeeded) {
                if (threadId != -1) {
                    if (this.url.contains("&retry=")) {
                        String base = this.url;
                        this.url = base.substring(0, base.lastIndexOf("&retry="));
                    }
                    this.url += "&retry=" + UUID.randomUUID().toString();
                    EDebug.logFormatted("!!! run RECURSIVE CALL %d|%s", threadId, this.url);
                    repeat = true;
                } else {
                    // Thread id -1 never repeats; this exception is caught just below, which ends
                    // the do-while loop.
                    throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                }
            }
        } catch (Exception e) {
            EDebug.logThrowableFormatted(e, "run:%d", threadId);
        }
        } while (repeat);

        EDebug.logFormatted("run:Stop:%d:%s", threadId, this.url);
        EDebug.log("DownloadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());
        // Reached on every exit from the loop, including errors, so pollers always see completion.
        this.finished = true;
    }
}
