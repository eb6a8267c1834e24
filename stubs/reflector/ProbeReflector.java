package reflector;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the probe commands' servers, on loopback only (this is no part of the SDK):
 * - UDP: a TWAMP reflector ("TWAMPv1|seq|millis|pad" datagrams come back unchanged) and the UDP
 *   latency echo (8-byte frame header, magic "NQ" answered as "NA", seq and size kept);
 * - TCP: the latency echo, same frames, back to back on one connection;
 * - HTTP: GET /ip answers the caller's address, POST echoes the body, any other GET answers
 *   size bytes (query size=N, default 100000), at rate kbit/s when rate=N is given.
 * main(udpPort, tcpPort, httpPort) runs it until killed; 0 picks a free port.
 */
public final class ProbeReflector implements Closeable {
    public final DatagramSocket udp;
    public final ServerSocket tcp;
    public final HttpServer http;

    public ProbeReflector(int udpPort, int tcpPort, int httpPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(udpPort, loopback);
        tcp = new ServerSocket(tcpPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            byte[] body;
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                body = exchange.getRequestBody().readAllBytes();
            } else if (exchange.getRequestURI().getPath().equals("/ip")) {
                body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes();
            } else {
                body = new byte[Integer.parseInt(param(query, "size", "100000"))];
            }
            int rate = Integer.parseInt(param(query, "rate", "0"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = 0; off < body.length; off += 1250) {
                    out.write(body, off, Math.min(1250, body.length - off));
                    if (rate > 0) Thread.sleep(10000 / rate); // 1250 bytes = 10 kbit
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        http.start();
        thread(this::serveUdp);
        thread(this::serveTcp);
    }

    private static String param(String query, String key, String def) {
        for (String p : query.split("&")) if (p.startsWith(key + "=")) return p.substring(key.length() + 1);
        return def;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp() {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (packet.getLength() >= 8 && buffer[4] == 'N' && buffer[5] == 'Q') buffer[5] = 'A';
                udp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
            } catch (Exception e) {
                // closed or a bad datagram: go on until closed
            }
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                thread(() -> echoFrames(client));
            } catch (Exception e) {
                // closed
            }
        }
    }

    private static void echoFrames(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                int size = (header[6] & 0xff) | (header[7] & 0xff) << 8;
                byte[] frame = new byte[8 + size];
                System.arraycopy(header, 0, frame, 0, 8);
                in.readFully(frame, 8, size);
                frame[5] = 'A';
                out.write(frame);
            }
        } catch (Exception e) {
            // client gone
        }
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (Exception ignored) {
        }
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ProbeReflector r = new ProbeReflector(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("udp=" + r.udp.getLocalPort() + " tcp=" + r.tcp.getLocalPort() + " http=" + r.http.getAddress().getPort());
        Thread.currentThread().join();
    }
}
