// Stand-in (see README "Stand-ins"): the YouTube test's video page and the video it plays, on loopback.
package videopage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the page that BradaniaSDK.startYoutubeTest loads (the bradania_youtube_test_url
 * setting) and for the host of the video it embeds: an HTTP server on loopback. GET
 * /YoutubeVideoTestAndroid.html?v=ID answers a page whose player plays /video/ID; GET /video/ID
 * streams that video, VIDEO_BYTES bytes. served keeps the path and query of each request answered.
 */
public final class VideoTestPage {
    private final HttpServer server;
    public final List<String> served = new CopyOnWriteArrayList<>();
    private static final int VIDEO_BYTES = 512 * 1024;

    public VideoTestPage(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/YoutubeVideoTestAndroid.html", ex -> {
            String query = ex.getRequestURI().getQuery();
            String id = query != null && query.startsWith("v=") ? query.substring(2) : "";
            byte[] body = ("<html><body><video id=\"player\" autoplay src=\"/video/" + id
                    + "\"></video></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            served.add(ex.getRequestURI().toString());
        });
        server.createContext("/video/", ex -> {
            int size = VIDEO_BYTES;
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, size);
            try (OutputStream out = ex.getResponseBody()) {
                byte[] chunk = new byte[8192];
                for (int sent = 0; sent < size; sent += chunk.length) {
                    out.write(chunk, 0, Math.min(chunk.length, size - sent));
                }
            }
            served.add(ex.getRequestURI().toString());
        });
        server.start();
    }

    /** The page's address for video id, as the setting takes it. */
    public String url(String id) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/YoutubeVideoTestAndroid.html?v=" + id;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves on 127.0.0.1:port (default 8766) until killed. */
    public static void main(String[] args) throws IOException {
        VideoTestPage page = new VideoTestPage(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("video test page: " + page.url("kTJczUoc26U"));
    }
}
