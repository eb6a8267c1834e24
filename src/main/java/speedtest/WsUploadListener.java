/*
 * OkHttp WebSocket callbacks for one WsUploadThread. When the socket opens it sends a JSON
 * connection message with the owner's clientId, tying the socket to the upload POST that carries
 * the same ID. Text messages carry the server's running byte count, which is copied into the
 * owner; the other callbacks only log.
 */
package speedtest;

import com.bradania.android.sdk.Public.EDebug;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import okio.ByteString;

public final class WsUploadListener extends WebSocketListener {

    public final WsUploadThread owner;

    public WsUploadListener(final WsUploadThread owner) {
        this.owner = owner;
    }

    @Override
    public void onClosed(final WebSocket webSocket, final int code, final String reason) {
        super.onClosed(webSocket, code, reason);
        EDebug.l("WS::onClosed(): " + code + " | " + reason);
    }

    @Override
    public void onClosing(final WebSocket webSocket, final int code, final String reason) {
        super.onClosing(webSocket, code, reason);
        EDebug.l("WS::onClosing(): " + code + " | " + reason);
    }

    @Override
    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
        super.onFailure(webSocket, t, response);
        EDebug.l("WS::onFailure(): " + t.getMessage() + " | " + response);
    }

    @Override
    public void onMessage(final WebSocket webSocket, final String text) {
        super.onMessage(webSocket, text);
        try {
            JSONObject json = new JSONObject(text);
            // A message such as {"totalBytesLoaded": 4096} sets owner.bytesLoaded to 4096 under
            // the owner's lock, the same one getBytesTransferred takes; text that is not JSON or
            // lacks the key is only logged and leaves the count unchanged.
            int bytesLoaded = json.getInt("totalBytesLoaded");
            synchronized (owner) {
                owner.bytesLoaded = bytesLoaded;
            }
        } catch (Exception ignored) {
            EDebug.l("@ WS::onMessage(String): " + text);
        }
    }

    @Override
    public void onMessage(final WebSocket webSocket, final ByteString bytes) {
        super.onMessage(webSocket, bytes);
        EDebug.l("WS::onMessage(ByteString): " + bytes.toString());
    }

    @Override
    public void onOpen(final WebSocket webSocket, final Response response) {
        super.onOpen(webSocket, response);
        EDebug.l("WS[" + owner.threadId + "]::onOpen(): " + response);

        String payload = "{" +
                "    \"type\": \"connection\"," +
                "    \"clientID\": \"" + owner.clientId + "\"" +
                "}";

        // send only queues the message; false means the socket is closing or its queue is full.
        boolean isSent = owner.webSocket.send(payload);
        EDebug.l("WS[" + owner.threadId + "] is sent: " + isSent);

    }
}
