// Stand-in (see README "Stand-ins"): Stripe's checkout-session API, served on loopback.
package stripeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Stripe's API as GigaActivity uses it (Session.retrieve, GET
 * /v1/checkout/sessions/{id}): an HTTP server on loopback. A session id of Stripe's form ("cs_"
 * and letters or digits) answers an open, unpaid session whose checkout page lies on this server;
 * no payment is ever completed. A call without a bearer key, or with another id, is refused as
 * Stripe refuses it.
 */
public class StripeApi {
    private final HttpServer server;
    private final Map<String, JSONObject> sessions = new HashMap<>();

    public StripeApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String key = ex.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JSONObject answer;
        try {
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (key == null || !key.startsWith("Bearer ") || key.length() == 7) {
                status = 401;
                answer = error("invalid_request_error", "You did not provide an API key.");
            } else if (!path.startsWith("/v1/checkout/sessions/") || !id.matches("cs_[A-Za-z0-9_]+")) {
                status = 404;
                answer = error("invalid_request_error", "No such checkout.session: '" + id + "'");
            } else {
                answer = session(id);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject session(String id) throws JSONException {
        JSONObject session = sessions.get(id);
        if (session == null) {
            session = new JSONObject().put("id", id).put("object", "checkout.session").put("status", "open")
                    .put("payment_status", "unpaid").put("url", "http://127.0.0.1:" + port() + "/pay/" + id);
            sessions.put(id, session);
        }
        return session;
    }

    private static JSONObject error(String type, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message));
    }
}
