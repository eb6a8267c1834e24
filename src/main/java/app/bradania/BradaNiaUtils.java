package app.bradania;

import com.bradania.android.sdk.Public.EDebug;
import eb.SipMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * GSM and TD-SCDMA signal checks (each returns the value when it is in range, else null) and the
 * streaming download test of the NETFLIXTEST command.
 */
public final class BradaNiaUtils {

    private static Integer inRange(int value, int min, int max) {
        return value >= min && value <= max ? value : null;
    }

    /** GSM RSSI in dBm, [-113, -51]. */
    public static Integer validateRssiRange(int dbm) {
        return inRange(dbm, -113, -51);
    }

    /** GSM ASU (0..31, 99 unknown) to dBm. */
    public static Integer decodeGainCode(int asu) {
        return inRange(asu, 0, 31) != null ? -113 + 2 * asu : null;
    }

    /** GSM bit error rate, [0, 7]. */
    public static Integer validateLevel0To7(int ber) {
        return inRange(ber, 0, 7);
    }

    /** Signal level, [0, 4]. */
    public static Integer validateLevel0To4(int level) {
        return inRange(level, 0, 4);
    }

    public static Integer validateLevel0To4Alt(int level) {
        return validateLevel0To4(level);
    }

    /** GSM timing advance, [0, 219]. */
    public static Integer validateRange0To219(int ta) {
        return inRange(ta, 0, 219);
    }

    /** TD-SCDMA RSCP in dBm, [-120, -24]. */
    public static Integer validateRssiDbm(int rscp) {
        return inRange(rscp, -120, -24);
    }

    /**
     * NETFLIXTEST|url=u1,u2|duration=10|timeout=10000: each URL is downloaded over and over on its
     * own connection until duration s have passed; the result is the joint throughput.
     */
    public static String runNetflixTest(String cmd) {
        String urls = "";
        int duration = 10;
        int timeout = 10000;
        try {
            for (String part : cmd.split(Pattern.quote("|"))) {
                if (part.startsWith("url=")) urls = part.substring(4);
                else if (part.startsWith("duration=")) duration = Integer.parseInt(part.substring(9));
                else if (part.startsWith("timeout=")) timeout = Integer.parseInt(part.substring(8));
            }
            final long end = System.currentTimeMillis() + duration * 1000L;
            final int readTimeout = timeout;
            final AtomicLong bytes = new AtomicLong();
            final AtomicLong firstByteMs = new AtomicLong(-1);
            final List<String> errors = new ArrayList<>();
            List<Thread> threads = new ArrayList<>();
            final long start = System.currentTimeMillis();
            for (final String url : urls.split(",")) {
                Thread thread = new Thread(() -> {
                    byte[] buffer = new byte[16384];
                    while (System.currentTimeMillis() < end) {
                        try {
                            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                            connection.setConnectTimeout(readTimeout);
                            connection.setReadTimeout(readTimeout);
                            try (InputStream in = connection.getInputStream()) {
                                for (int n; System.currentTimeMillis() < end && (n = in.read(buffer)) != -1; ) {
                                    firstByteMs.compareAndSet(-1, System.currentTimeMillis() - start);
                                    bytes.addAndGet(n);
                                }
                            } finally {
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                            synchronized (errors) {
                                errors.add(url + "#" + e.getMessage());
                            }
                            return;
                        }
                    }
                });
                threads.add(thread);
                thread.start();
            }
            for (Thread thread : threads) thread.join();
            long elapsed = System.currentTimeMillis() - start;
            if (bytes.get() == 0) return "|ERROR=" + String.join("^", errors);
            return "|Download=" + Math.round(bytes.get() * 8.0 / elapsed) + "|Bytes=" + bytes.get()
                    + "|Connections=" + threads.size() + "|TTFB=" + firstByteMs.get() + "|Duration=" + elapsed;
        } catch (Exception e) {
            EDebug.l(e);
            return "|ERROR=" + e.getMessage();
        }
    }

    /**
     * Reads the status line of a SIP response ("SIP/2.0 180 Ringing"); null when the text is null
     * or starts with no status line.
     */
    public static SipMessage parseSipResponse(String response) {
        if (response == null) {
            return null;
        }
        String[] startLine = response.split("\r?\n")[0].split(" ", 3);
        if (startLine.length < 2 || !startLine[0].startsWith("SIP/") || !startLine[1].matches("\\d+")) {
            return null;
        }
        return new SipMessage(null, Integer.parseInt(startLine[1]));
    }
}
