package eb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A SIP message, split out of the merged class app.ui.EventSubscription (its kind 1): a request
 * when method is set, else a response whose status is the one of statusCode (null when unknown).
 */
public final class SipMessage {
    public Object headers;
    public final Object body;
    public final SipMethod method;
    public final Object status;

    public SipMessage(SipMethod method, int statusCode) {
        headers = new HashMap<>();
        body = null;
        this.method = method;
        this.status = SipStatus.getByCode(statusCode);
    }

    public final String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(buildStartLine());
        sb.append("\r\n"); // CRLF
        for (Map.Entry<String, String> entry : ((Map<String, String>) headers).entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        // body is always null, so the length is 0.
        if (((byte[]) body) != null) {
            sb.append("Content-Length: ").append(((byte[]) body).length).append("\r\n\r\n");
            sb.append((byte[]) body);
        } else {
            sb.append("Content-Length: 0\r\n");
        }
        sb.append("\r\n"); // CRLF
        return sb.toString();
    }

    public String buildStartLine() {
        return method != null ? method + " SIP/2.0"
                : "SIP/2.0 " + ((SipStatus) status).code + " " + ((SipStatus) status).reason;
    }

    @Override
    public String toString() {
        return "SipMessage [headerMap=" + ((Map) headers) + ", body=" + Arrays.toString((byte[]) body) + "]";
    }
}
