/*
 * Parses server-sent event lines, collecting data fields until a blank line dispatches the event.
 * processField appends data, records the event type or the owner's lastEventId, and logs
 * digit-only retry values. On dispatch, the joined data is read as JSON and its totalBytesLoaded
 * integer is written, under the upload thread's lock, to that thread's bytesLoaded field. Data
 * that cannot be read that way is logged instead. Buffer and event type carry over from line to
 * line, so lines must be fed in stream order.
 */
package app.support;

import com.bradania.android.sdk.Public.EDebug;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import listener.ConfigWorkerRef;

import okio.BufferedSource;

import org.json.JSONObject;

import sse.SseEventSource;

import speedtest.SseUploadThread;

/**
 * Parses one server-sent event stream of an SseEventSource line by line.
 */
public final class SseEventParser {

    public final Object owner;

    public Object extra;

    public Object buffer;

    public Object eventType;

    public Object payload;

    public SseEventParser(SseEventSource sseEventSource, BufferedSource source) {
        this.owner = sseEventSource;
        // Retry values are accepted only when made entirely of digits, so Long.parseLong never
        // sees a sign or a blank.
        this.extra = Pattern.compile("^[\\d]+$");
        this.buffer = new StringBuilder();
        // "message" is the default event type and is put back after each dispatch.
        this.eventType = "message";
        this.payload = source;
    }

    public void processField(String field, String value) {
        // Each data line is stored with a newline after it, so "data: a" and then "data: b" build
        // "a\nb\n", which dispatch trims to "a\nb".
        if ("data".equals(field)) {
            ((StringBuilder) this.buffer).append(value).append('\n');
        } else if ("id".equals(field)) {
            ((SseEventSource) owner).lastEventId = value;
        } else if ("event".equals(field)) {
            this.eventType = value;
        } else if ("retry".equals(field) && ((Pattern) this.extra).matcher(value).matches()) {
            long parseLong = Long.parseLong(value);
            ((SseEventSource) owner).listener.getClass();
            EDebug.l("SSE: onRetryTime(): milliseconds -> " + parseLong);
        }
    }

    public void processLine(String line) {
        if (line == null || line.isEmpty()) {
            // An empty line dispatches the buffered event
            if (((StringBuilder) this.buffer).length() != 0) {
                String string = ((StringBuilder) this.buffer).toString();
                if (string.endsWith("\n")) {
                    string = string.substring(0, string.length() - 1);
                }
                SseEventSource sseEventSource = (SseEventSource) this.owner;
                ConfigWorkerRef configWorkerRef = sseEventSource.listener;
                String value = sseEventSource.lastEventId;
                String event = (String) this.eventType;
                configWorkerRef.getClass();
                try {
                    // Non-JSON data, or JSON without totalBytesLoaded, throws here and the whole
                    // event is logged instead of updating the thread.
                    int parseInt = new JSONObject(string).getInt("totalBytesLoaded");
                    SseUploadThread sseUploadThread = (SseUploadThread) configWorkerRef.worker;
                    long j = parseInt;
                    SecureRandom secureRandom = SseUploadThread.random;
                    synchronized (sseUploadThread) {
                        sseUploadThread.bytesLoaded = j;
                    }
                } catch (Exception e) {
                    EDebug.l("@ SSE: onMessage(): id -> " + value + " | event -> " + event + " | msg -> " + string);
                }
                ((StringBuilder) this.buffer).setLength(0);
                this.eventType = "message";
                return;
            }
            return;
        }
        // 58 is the ':' character.
        int indexOf = line.indexOf(58);
        // A line that starts with a colon is a comment and is only logged.
        if (indexOf == 0) {
            ConfigWorkerRef configWorkerRef2 = ((SseEventSource) owner).listener;
            String trim = line.substring(1).trim();
            configWorkerRef2.getClass();
            EDebug.l("SSE: onComment(): comment -> " + trim);
        } else if (indexOf != -1) {
            String substring = line.substring(0, indexOf);
            int i = indexOf + 1;
            // A single space after the colon is skipped, so "data: x" and "data:x" both give "x",
            // and a line ending at the colon gives an empty value.
            processField(substring, i < line.length() ? line.substring(line.charAt(i) == ' ' ? indexOf + 2 : i) : "");
        } else {
            // A line with no colon is taken whole as the field name, with an empty value.
            processField(line, "");
        }
    }
}
