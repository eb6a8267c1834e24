package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's config server and its results collector, on 127.0.0.1: GET /config
 * answers the config JSON held in config (404 while it is null) and keeps each request's query
 * (DataSharing, pn, v, u, loc, cnt, ...) in queries; GET /userLocation answers the IP location in
 * userLocation; a POST (/logCI, /logPM, /logc, /logs, ...) is kept in posts as "path body" and
 * answered 200 when its body is a JSON object or array (for /logPM: the base64 of one gzipped),
 * else refused with 400. The app reaches it through the bradania_config_url and bradania_server_url
 * settings.
 */
public final class ConfigServer implements Closeable {
    /** A config with the fields the SDK reads: refresh interval, limits, settings, one job. */
    public static final String DEFAULT_CONFIG = "{\"checkInterval\":3600,\"maxMobileMB\":100,\"minBatteryPercent\":20,"
            + "\"sendSignalStrengthDetails\":true,\"settings\":{"
            + "\"locationHelper\":{\"type\":\"SC_MAIN\",\"minAccuracy\":100,\"maxAccuracy\":1000,\"maxValidTimeMs\":60000,\"locationTimeout\":20000},"
            + "\"sendingResults\":{\"wifiOnly\":false},"
            + "\"general\":{\"passiveDisabledAppIds\":[]},"
            + "\"debug\":{\"sendUniqueID\":\"gdpr\",\"debugCmds\":[{\"appIds\":[\"com.mellaren\"]}]},"
            + "\"passiveMeasurement\":{\"maxSendLimitMB\":50}},"
            + "\"launchJobs\":[{\"appIds\":[\"com.mellaren\"],\"launchMode\":\"all\",\"launchFrequency\":1.0,"
            + "\"commands\":[{\"id\":\"L1\",\"command\":\"PING|host=127.0.0.1|count=3\",\"connectionType\":\"wifi\"}]}],"
            + "\"jobs\":[{\"id\":\"J1\",\"gridSize\":500,\"appIds\":[\"com.mellaren\"],"
            + "\"testAreas\":[{\"latitude\":51.5,\"longitude\":-0.12,\"radius\":5000}],"
            + "\"commands\":[{\"id\":\"C1\",\"command\":\"PING|host=127.0.0.1|count=3\",\"connectionType\":\"wifi\",\"gridInterval\":3600,\"areaInterval\":3600,\"count\":3}]}]}";

    public final int port;
    public volatile String config = DEFAULT_CONFIG;
    public volatile String userLocation = "{\"lat\":51.5,\"lon\":-0.12,\"countryCode\":\"GB\"}";
    public final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String posted = read(exchange.getRequestBody());
            if (readable(path, posted)) {
                posts.add(path + " " + posted);
            } else {
                code = 400;
            }
            body = "";
        } else if (path.endsWith("/config")) {
            queries.add(exchange.getRequestURI().getRawQuery());
            body = config;
        } else if (path.endsWith("/userLocation")) {
            body = userLocation;
        }
        if (body == null) {
            code = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
        return out.toString("UTF-8");
    }

    private static boolean readable(String path, String posted) {
        try {
            String text = !path.endsWith("/logPM") ? posted : new String(new GZIPInputStream(
                    new ByteArrayInputStream(Base64.getDecoder().decode(posted))).readAllBytes(), StandardCharsets.UTF_8);
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("config server on 127.0.0.1:" + server.port);
    }
}
