package app.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of a SIP message (kind 1): header map and body, serialized as start line, headers and
 * Content-Length. The library kinds 0 (appcompat's night-mode receiver) and 2 (FlutterFire's
 * child-event dispatch) were removed: no project code reaches them.
 */
public abstract class EventSubscription {

    public final int kind;
    public Object headers;
    public final Object body;

    public EventSubscription() {
        kind = 1;
        headers = new HashMap<>();
        body = null;
    }

    public final String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(buildStartLine());
        sb.append("\r\n"); // CRLF
        for (Map.Entry<String, String> entry : ((Map<String, String>) headers).entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        // With kind 1 body is always null, so the length is 0.
        if (((byte[]) body) != null) {
            sb.append("Content-Length: ").append(((byte[]) body).length).append("\n\n");
            sb.append((byte[]) body);
        } else {
            sb.append("Content-Length: 0\n\n");
        }
        sb.append("\r\n"); // CRLF
        return sb.toString();
    }

    public abstract String buildStartLine();

    public abstract void onReceived();

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return "SipMessage [headerMap=" + ((Map) headers) + ", body=" + Arrays.toString((byte[]) body) + "]";
            default:
                return super.toString();
        }
    }
}
