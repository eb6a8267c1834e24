package logcollector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's log collector, the results server's /logs, /logc, /logw, /logA, /logCI and
 * /logPM posts: an HTTP server on 127.0.0.1 that keeps each log it can read under the last part of
 * its path and answers 200. A body that is no JSON object or array (for /logPM: no base64 of a
 * gzipped one) gets 400 and is not kept.
 */
public final class LogCollector implements Closeable {
    public final Map<String, List<String>> logs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LogCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String log = read(name, exchange.getRequestBody().readAllBytes());
        if (log != null) {
            logs.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>())).add(log);
        }
        exchange.sendResponseHeaders(log != null ? 200 : 400, -1);
        exchange.close();
    }

    private static String read(String name, byte[] body) {
        try {
            if ("logPM".equals(name)) {
                body = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body))).readAllBytes();
            }
            String text = new String(body, StandardCharsets.UTF_8);
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray ? text : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LogCollector(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
