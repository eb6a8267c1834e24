package app.bradania;

import eb.SipMessage;

public final class BradaNiaUtils {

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
