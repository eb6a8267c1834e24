package app.probe;

import android.content.Context;

/**
 * The TELEGRAMTEST command: a TCP connect to each of the messenger's data centres, given as
 * host:port entries, and how many answered.
 */
public final class TelegramTester {

    /** TELEGRAMTEST|hosts=h1:443,h2:443|timeout=5000 */
    public static String runTest(Context context, String cmd) {
        int timeout = Integer.parseInt(ProbeCommands.arg(cmd, "timeout", "5000"));
        StringBuilder result = new StringBuilder();
        int reachable = 0;
        int dc = 0;
        for (String entry : ProbeCommands.arg(cmd, "hosts", "").split(",")) {
            int colon = entry.lastIndexOf(':');
            String host = colon > 0 ? entry.substring(0, colon) : entry;
            int port = colon > 0 ? Integer.parseInt(entry.substring(colon + 1)) : 443;
            Double time = ProbeCommands.connect(host, port, timeout);
            if (time != null) reachable++;
            result.append("|DC").append(++dc).append('=').append(time != null ? String.valueOf(ProbeCommands.round(time)) : "ERROR");
        }
        return result + "|Reachable=" + reachable + "/" + dc;
    }
}
