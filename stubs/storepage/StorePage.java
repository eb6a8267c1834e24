// Stand-in (see README "Stand-ins"): the app store's details page, served on loopback.
package storepage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app store's details page that MainActivity2's update check reads: an HTTP
 * server on loopback whose /store/apps/details page shows the published version (set by
 * publish) in the "Current Version" row where the check's CSS selector looks for it.
 */
public class StorePage {
    private final HttpServer server;
    private volatile String version = "";

    public StorePage(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/details", ex -> {
            String row = "<div class=\"hAyfc\"><span>%s</span><span><div><span>%s</span></div></span></div>";
            byte[] body = ("<html><body><div>" + String.format(row, "Updated", "") + String.format(row, "Size", "")
                    + String.format(row, "Installs", "") + String.format(row, "Current Version", version)
                    + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The version the store lists from now on. */
    public void publish(String version) {
        this.version = version;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
