package speedtestserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK's speed-test servers, their server list and the log collector: an HTTPS port
 * (a certificate made by the JDK's keytool) and an HTTP port on 127.0.0.1 that answer alike:
 * POST (any other path) with a server list that points at itself, GET .../image31.jpg with an
 * endless body, POST .../upload.* with "size=&lt;bytes read&gt;", the WebSocket /server-ws/ and
 * the event stream /server-http/connect?clientID= with the running byte count of
 * POST /server-http/upload-ws|upload-sse (header sc-client-id), and stores POST .../logs and
 * .../logw bodies. udp(port) adds a UDP echo that counts the bytes it receives (the Wi-Fi test's
 * gateway, the packet-loss test's peer).
 */
public final class SpeedTestServer implements Closeable {
    private static final String PASSWORD = "standin";
    private static File keyStoreFile;
    private static final byte[] BLOCK = new byte[65536];

    /** The HTTPS port; httpPort answers the same in plain HTTP. */
    public final int port;
    public final int httpPort;
    /** How many entries the server list has; all point at this server. */
    public volatile int servers = 1;
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    public final AtomicLong udpBytes = new AtomicLong();
    private final ServerSocket serverSocket;
    private final ServerSocket httpSocket;
    private final List<DatagramSocket> udpSockets = new ArrayList<>();
    private final Map<String, Reporter> reporters = new ConcurrentHashMap<>();

    private interface Reporter {
        void report(long totalBytes) throws IOException;
    }

    public SpeedTestServer() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD.toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        httpSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        httpPort = httpSocket.getLocalPort();
        port = serverSocket.getLocalPort();
        for (ServerSocket socket : new ServerSocket[]{serverSocket, httpSocket}) {
            Thread acceptor = new Thread(() -> acceptLoop(socket), "speedtest-standin");
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    /** The address for scheme "https" or "http". */
    public String url(String scheme) {
        return scheme + "://127.0.0.1:" + ("http".equals(scheme) ? httpPort : port);
    }

    /**
     * Makes this machine trust the stand-in's certificate, as a device trusts a test CA: the JDK's
     * default trust store and HttpsURLConnection's default factory.
     */
    public static void trustOnThisMachine() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keyStore().getCertificate("standin"));
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Loads the default trust store once now: loads started in parallel later may miss it.
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init((KeyStore) null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStoreFile == null) {
            File file = File.createTempFile("standin", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            new SecureRandom().nextBytes(BLOCK);
            keyStoreFile = file;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** Opens a UDP echo on 127.0.0.1:port that counts every byte it receives. */
    public void udp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        udpSockets.add(socket);
        Thread sink = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                while (true) {
                    socket.receive(packet);
                    udpBytes.addAndGet(packet.getLength());
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                // closed
            }
        }, "udp-standin");
        sink.setDaemon(true);
        sink.start();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        httpSocket.close();
        for (DatagramSocket socket : udpSockets) {
            socket.close();
        }
    }

    private void acceptLoop(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "speedtest-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            for (String requestLine; (requestLine = readLine(in)) != null && !requestLine.isEmpty(); ) {
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String path = parts[1];
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
                }
                if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    webSocket(in, out, headers.get("sec-websocket-key"));
                    return;
                } else if (path.startsWith("/server-http/connect")) {
                    eventStream(out, query(path, "clientID"));
                    return;
                } else if (path.startsWith("/server-http/upload-")) {
                    countUpload(in, headers.get("sc-client-id"));
                    return;
                } else if ("GET".equals(method)) {
                    download(out);
                    return;
                }
                byte[] body = readBody(in, headers);
                if (path.contains("/upload.")) {
                    respond(out, "text/plain", "size=" + body.length);
                } else if (path.contains("/logs") || path.contains("/logw")) {
                    logs.add(new String(body, StandardCharsets.UTF_8));
                    respond(out, "text/plain", "OK");
                } else {
                    respond(out, "application/json", serverList());
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private String serverList() {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= servers; i++) {
            json.append(i > 1 ? "," : "").append("{\"Id\":").append(i)
                    .append(",\"Scheme\":\"https\",\"Domain\":\"127.0.0.1:").append(port)
                    .append("\",\"DownloadFolderPath\":\"/speedtest/\",\"UploadFolderPath\":\"/speedtest/\",")
                    .append("\"Script\":\"php\",\"UserIP\":\"127.0.0.1\",\"UserISP\":\"loopback\",")
                    .append("\"Location\":{\"City\":\"Loopback ").append(i).append("\",\"Country\":\"Local\",\"CountryCode\":\"LO\"}}");
        }
        return json.append("]").toString();
    }

    private static String query(String path, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(path);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static void respond(OutputStream out, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** An endless chunked body, until the client closes. */
    private static void download(OutputStream out) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] head = (Integer.toHexString(BLOCK.length) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "\r\n".getBytes(StandardCharsets.US_ASCII);
        while (true) {
            out.write(head);
            out.write(BLOCK);
            out.write(tail);
        }
    }

    /** Reads an upload stream and reports its running total to the client's WebSocket or event stream. */
    private void countUpload(InputStream in, String clientId) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        long lastReport = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
            Reporter reporter = reporters.get(String.valueOf(clientId));
            if (reporter != null && System.currentTimeMillis() - lastReport >= 100) {
                reporter.report(total);
                lastReport = System.currentTimeMillis();
            }
        }
    }

    private void eventStream(OutputStream out, String clientId) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n: connected\n\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Object done = new Object();
        reporters.put(clientId, total -> {
            try {
                synchronized (out) {
                    out.write(("data: {\"totalBytesLoaded\": " + total + "}\n\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException e) {
                reporters.remove(clientId);
                synchronized (done) {
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            try {
                done.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void webSocket(InputStream in, OutputStream out, String key) throws IOException {
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String clientId = null;
        while (true) {
            int opcode = in.read();
            int len = in.read();
            if (opcode == -1 || len == -1 || (opcode & 0x0F) == 8) {
                if (clientId != null) {
                    reporters.remove(clientId);
                }
                return;
            }
            long size = len & 0x7F;
            if (size == 126) {
                size = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
            } else if (size == 127) {
                size = 0;
                for (int i = 0; i < 8; i++) {
                    size = (size << 8) | (in.read() & 0xFF);
                }
            }
            byte[] mask = (len & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
            byte[] payload = in.readNBytes((int) size);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            Matcher m = Pattern.compile("\"clientID\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(payload, StandardCharsets.UTF_8));
            if ((opcode & 0x0F) == 1 && m.find()) {
                clientId = m.group(1);
                reporters.put(clientId, total -> {
                    byte[] text = ("{\"totalBytesLoaded\": " + total + "}").getBytes(StandardCharsets.US_ASCII);
                    synchronized (out) {
                        out.write(new byte[]{(byte) 0x81, (byte) text.length});
                        out.write(text);
                        out.flush();
                    }
                });
            }
        }
    }
}
