/*
 * Uploads fixed-size POST bodies in a loop on its own thread and totals the bytes the server
 * reports. Each pass opens a connection sized to the shared chunkSize, marks itself ready and
 * waits for signalStart. It then writes the random payload until chunkSize bytes are sent, reads
 * the response and adds the count. Passes repeat with a new retry parameter until markForRetry is
 * called or a failing response sets retryNeeded, and finished is then set. chunkSize is static and
 * shared by all instances; it is read and written under the class lock.
 */
package speedtest;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public final class UploadWorkerThread extends Thread implements SpeedTestWorker {
    public static final SecureRandom random = new SecureRandom();
    public static int chunkSize = 32768;
    /**
     * 4096 random alphanumeric characters, built once when the class loads and reused as the
     * content of every body.
     */
    public static final String payload = randomString(4096);
    public volatile boolean finished = false;
    public volatile long bytesUploaded = 0;
    public volatile boolean startSignal = false;
    public volatile boolean ready = false;
    public String url;
    public final int threadId;
    public volatile Boolean retryNeeded = false;

    @Override
    public long getBytesTransferred() {
        return this.bytesUploaded;
    }

    @Override
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Maps a speed value to a body size: 2500 falls under 4000 and gives 16384, and 250000 or more
     * gives 2097152. A null argument throws on unboxing. Every size is a multiple of 4096, the
     * payload length.
     */
    public static void setChunkSize(Integer speedMbps) {
        synchronized (UploadWorkerThread.class) {
            Integer newChunkSize;
            if (speedMbps.intValue() < 1000) {
                newChunkSize = 8192;
            } else if (speedMbps.intValue() < 4000) {
                newChunkSize = 16384;
            } else if (speedMbps.intValue() < 16000) {
                newChunkSize = 32768;
            } else if (speedMbps.intValue() < 32000) {
                newChunkSize = 65536;
            } else if (speedMbps.intValue() < 50000) {
                newChunkSize = 131072;
            } else if (speedMbps.intValue() < 100000) {
                newChunkSize = 262144;
            } else {
                newChunkSize = speedMbps.intValue() < 250000 ? 524288 : 2097152;
            }
            chunkSize = newChunkSize.intValue();
        }
    }

    @Override
    public void signalStart() {
        this.startSignal = true;
    }

    public UploadWorkerThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
    }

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

    /**
     * Picks each of the length characters uniformly from the 62-character alphanumeric alphabet.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
        }
        return sb.toString();
    }

    @Override
    public void markForRetry() {
        this.retryNeeded = true;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    public final void uploadTest() {
        String data = payload;
        int threadId = this.threadId;
        while (true) {
        try {
            EDebug.log("UploadWorkerThread::startTestUsingContentLength() -> " + this.url + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

            int chunkSize;
            // Read under the class lock because setChunkSize may change it from another thread;
            // the local copy keeps the declared length and the bytes written equal for this pass.
            synchronized (UploadWorkerThread.class) {
                chunkSize = UploadWorkerThread.chunkSize;
            }

            URL url = new URL(this.url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDefaultUseCaches(false);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // The body must be exactly chunkSize bytes on this connection, so the write loop below
            // uses the same local value.
            httpURLConnection.setFixedLengthStreamingMode(chunkSize);
            configureInsecureSsl(httpURLConnection);
            // ready and startSignal are never reset, so only the first pass waits; later passes
            // start sending at once.
            this.ready = true;
            // Busy-waits in 10 ms sleeps, logging on each check, until signalStart is called.
            while (!this.startSignal) {
                EDebug.log("UploadWorkerThread:: #" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
            }

            OutputStream outputStream = httpURLConnection.getOutputStream();
            byte[] bytes = data.getBytes();
            int sent = 0;
            try {
                // The payload is written whole each time: with 4096 bytes per write and a
                // chunkSize of 8192, two writes bring sent to 8192, which matches the fixed
                // length.
                while (sent < chunkSize) {
                    outputStream.write(data.getBytes());
                    sent += bytes.length;
                }
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }

            int statusCode = httpURLConnection.getResponseCode();
            EDebug.log("UploadWorkerThread::startTestUsingContentLength(): getResponseCode -> " + statusCode);
            if (statusCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                }
                bufferedReader.close();
                long uploaded;
                try {
                    // Takes the integer after the first "=" of the joined body, so "size=8192"
                    // gives 8192. A body without "=", or with a non-number there, falls back to
                    // the bytes sent.
                    uploaded = Integer.parseInt(sb.toString().split("=")[1]);
                } catch (Exception e) {
                    // Без ответа сервера считаем отправленные байты
                    uploaded = sent;
                    EDebug.log("UploadWorkerThread: Unable to parse server result");
                }
                EDebug.log("UploadWorkerThread: Bytes uploaded -> " + uploaded);
                this.bytesUploaded += uploaded;
            }

            // Re-read because another thread may have changed chunkSize during the pass.
            synchronized (UploadWorkerThread.class) {
                chunkSize = UploadWorkerThread.chunkSize;
            }

            // Only up to 266240 (so up to 262144 in setChunkSize's table) does a non-200 status
            // stop the loop and disconnect here; for larger sizes a failed response still leads to
            // another pass.
            if (chunkSize <= 266240) {
                if (statusCode != 200) {
                    this.retryNeeded = true;
                }
                httpURLConnection.disconnect();
            }

            // For example, "...&retry=X" is trimmed at its last "&retry=" and a fresh UUID is
            // appended, so only one retry parameter is ever present.
            if (!this.retryNeeded) {
                if (threadId != -1) {
                    if (this.url.contains("&retry=")) {
                        String base = this.url;
                        this.url = base.substring(0, base.lastIndexOf("&retry="));
                    }
                    this.url += "&retry=" + UUID.randomUUID().toString();
                    EDebug.logFormatted("UploadWorkerThread:: !!! run RECURSIVE CALL %d|%s", threadId, this.url);
                    httpURLConnection.disconnect();
                    continue;
                }
                // Thread id -1 runs one pass only: this exception is caught below and the loop
                // breaks.
                throw new Exception("RECURSIVE CALL FOR -1 THREAD");
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        // Reached after any exception or once retryNeeded is true; finished is then set below.
        break;
        }
        EDebug.logFormatted("UploadWorkerThread::Stop:%d:%s", threadId, this.url);
        this.finished = true;
    }

    @Override
    public final void run() {
        uploadTest();
    }
}
