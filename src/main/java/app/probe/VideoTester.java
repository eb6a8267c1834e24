package app.probe;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The VIDEOTEST and VIDEOTESTADAPTIVE commands: the video at url is downloaded as a player would
 * stream it, and playback is replayed against what has arrived. Playback starts once buffer ms of
 * video are in; whenever the played time catches up with the downloaded time the player stalls
 * until buffer ms are in again.
 */
public final class VideoTester {

    /** VIDEOTEST|url=..|bitrate=2500 (kbit/s)|duration=10 (s)|buffer=2000 (ms)|timeout=10000 */
    public static String runVideoTest(Context context, String cmd) {
        return run(cmd, new int[]{Integer.parseInt(ProbeCommands.arg(cmd, "bitrate", "2500"))});
    }

    /**
     * VIDEOTESTADAPTIVE|url=..|bitrates=500,1000,2500,5000|...: each second of video is taken at
     * the highest bitrate the throughput measured so far sustains (the lowest at first).
     */
    public static String runAdaptiveVideoTest(Context context, String cmd) {
        String[] list = ProbeCommands.arg(cmd, "bitrates", "500,1000,2500,5000").split(",");
        int[] bitrates = new int[list.length];
        for (int i = 0; i < list.length; i++) bitrates[i] = Integer.parseInt(list[i].trim());
        java.util.Arrays.sort(bitrates);
        return run(cmd, bitrates);
    }

    private static String run(String cmd, int[] bitrates) {
        String url = ProbeCommands.arg(cmd, "url", "");
        int duration = Integer.parseInt(ProbeCommands.arg(cmd, "duration", "10"));
        int buffer = Integer.parseInt(ProbeCommands.arg(cmd, "buffer", "2000"));
        int timeout = Integer.parseInt(ProbeCommands.arg(cmd, "timeout", "10000"));
        HttpURLConnection connection = null;
        try {
            long start = System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            InputStream in = connection.getInputStream();
            long bytes = 0;
            // Video time downloaded and played, in ms; the bitrate of the second being downloaded.
            double downloadedMs = 0;
            double playedMs = 0;
            int bitrate = bitrates[0];
            double bitrateSum = 0;
            int seconds = 0;
            int switches = 0;
            long startupMs = -1;
            int stalls = 0;
            long stallMs = 0;
            long stallStart = -1;
            long last = start;
            byte[] chunk = new byte[8192];
            while (playedMs < duration * 1000.0) {
                int n = in.read(chunk);
                if (n == -1) break;
                long now = System.currentTimeMillis();
                bytes += n;
                // kbit/s = bits per ms
                double before = downloadedMs;
                downloadedMs += n * 8.0 / bitrate;
                if ((int) (downloadedMs / 1000) > (int) (before / 1000)) {
                    seconds++;
                    bitrateSum += bitrate;
                    double throughput = bytes * 8.0 / Math.max(1, now - start);
                    int next = bitrates[0];
                    for (int b : bitrates) if (b <= throughput) next = b;
                    if (next != bitrate) switches++;
                    bitrate = next;
                }
                if (startupMs < 0) {
                    if (downloadedMs >= buffer) {
                        startupMs = now - start;
                        last = now;
                    }
                    continue;
                }
                if (stallStart < 0) {
                    playedMs += now - last;
                    if (playedMs >= downloadedMs) {
                        playedMs = downloadedMs;
                        stalls++;
                        stallStart = now;
                    }
                } else if (downloadedMs - playedMs >= buffer) {
                    stallMs += now - stallStart;
                    stallStart = -1;
                }
                last = now;
            }
            in.close();
            if (startupMs < 0) return "|URL=" + url + "|ERROR=VideoTooShort|Bytes=" + bytes;
            long elapsed = System.currentTimeMillis() - start;
            return "|URL=" + url + "|StartupTime=" + startupMs + "|Stalls=" + stalls + "|StallTime=" + stallMs
                    + "|PlayedTime=" + Math.round(playedMs) + "|Bytes=" + bytes + "|Speed=" + Math.round(bytes * 8.0 / Math.max(1, elapsed))
                    + (bitrates.length > 1 ? "|AvgBitrate=" + Math.round(seconds > 0 ? bitrateSum / seconds : bitrate) + "|Switches=" + switches
                    : "|Bitrate=" + bitrate);
        } catch (Exception e) {
            EDebug.l(e);
            return "|URL=" + url + "|ERROR=" + e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
