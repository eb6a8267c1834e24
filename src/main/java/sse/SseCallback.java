/*
 * OkHttp callback that drives a Server-Sent Events connection for an SseEventSource. On a
 * successful response it attaches an SseEventParser to the body source and turns off the read
 * timeout. It then reads the stream line by line on the callback thread, feeding each line to the
 * parser, until the call is cancelled or a read fails. Failures and unsuccessful responses go to
 * SseEventSource.close, which logs and cancels the call.
 */
package sse;

import com.bradania.android.sdk.Public.EDebug;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Source;
import app.support.SseEventParser;

public final class SseCallback implements Callback {

    public final SseEventSource client;

    public SseCallback(SseEventSource client) {
        this.client = client;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // A network failure closes with no response; the IOException itself is not passed on.
        SseEventSource.close(client, null);
    }

    @Override
    public final void onResponse(Call call, Response response) {

        if (response.isSuccessful()) {

            SseEventSource sseEventSource = this.client;
            sseEventSource.getClass();
            // The parser is stored on the source first so the loop below and close use the same
            // reader.
            SseEventParser eventParser = sseEventSource.reader = new SseEventParser(sseEventSource, response.body().source());
            Source source = (BufferedSource) eventParser.payload;
            if (source != null) {
                // The event stream stays open, so reads must not time out
                source.timeout().timeout(0L, TimeUnit.MILLISECONDS);
            }

            sseEventSource.listener.getClass();
            EDebug.l("SSE: onOpen(): " + response.toString());

            // The cancel check runs before each line; a read blocked on the stream ends with an
            // IOException once the call is cancelled, which also leaves the loop.
            do {
                Call call1 = this.client.call;
                if (call1 != null && !call1.isCanceled()) {

                    SseEventParser reader = this.client.reader;
                    reader.getClass();
                    try {
                        // readUtf8LineStrict throws EOFException, an IOException, when the stream
                        // ends before a newline, so the end of the stream closes the source too.
                        reader.processLine(((BufferedSource) reader.payload).readUtf8LineStrict());
                    } catch (IOException e) {
                        SseEventSource.close((SseEventSource) reader.owner, null);
                        return;
                    }
                } else {
                    return;
                }
            } while (true);
        }
        new IOException(response.message());
        // A non-success response is passed to close for logging, then closed to release its body.
        SseEventSource.close(this.client, response);
        response.close();
    }
}
