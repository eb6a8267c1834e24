package voipserver;

import com.bradania.android.sdk.Public.PayloadType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Random;

import com.bradania.android.sdk.VoIP.Rtp.RtpPacket;
import net.dalromex.RtpControlData;
import net.dalromex.RtpPacketHandler;
import rtp.RtpTester;

/**
 * Stand-in for the VoIP test server of BradaniaSDK.VoIPTest, on loopback: UDP SIP on rtpPort + 1,
 * RTP on rtpPort, RTT echo on rtpPort - 1 (the SDK's defaults are 50002, 50001, 50000).
 * SIP: INVITE is answered 100 Trying, 180 Ringing, 200 OK; BYE 200 OK.
 * RTP: "VOIP_TEST_START|ssrc|payload type|packets|interval ms|payload bytes" is acknowledged, then
 * that many RTP packets go back to the sender every interval while the sender's stream is read;
 * when it is over (all packets in, or none for 2 s) "VOIP_RESULT|json" carries its figures.
 * RTT: "VOIP_RTT|id|n|time" comes back with the time it was held here (ns) added.
 * Every dropEvery-th packet of both streams is dropped (0: none); each packet sent leaves up to
 * jitterMs late.
 */
public final class VoIPTestServer implements Closeable {
    private final DatagramSocket sip, rtp, rtt;
    private final int dropEvery, jitterMs;
    private final Random random = new Random();
    private HashMap<Integer, RtpControlData> upStream;
    private RtpPacketHandler handler;
    private int upCount;
    private long lastUp;

    public VoIPTestServer(InetAddress host, int rtpPort, int dropEvery, int jitterMs) throws Exception {
        this.dropEvery = dropEvery;
        this.jitterMs = jitterMs;
        sip = new DatagramSocket(rtpPort + 1, host);
        rtp = new DatagramSocket(rtpPort, host);
        rtt = new DatagramSocket(rtpPort - 1, host);
        start(sip);
        start(rtp);
        start(rtt);
    }

    /** Runs the stand-in on host (default 127.0.0.1) and RTP port (default 50001) until killed. */
    public static void main(String[] args) throws Exception {
        new VoIPTestServer(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1"),
                args.length > 1 ? Integer.parseInt(args[1]) : 50001, 0, 0);
        System.out.println("VoIP test server on " + (args.length > 0 ? args[0] : "127.0.0.1"));
        Thread.currentThread().join();
    }

    private void start(DatagramSocket socket) {
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    socket.receive(packet);
                    long receivedNs = System.nanoTime();
                    String text = new String(packet.getData(), 0, packet.getLength()).trim();
                    if (socket == sip) {
                        answerSip(text, packet.getSocketAddress());
                    } else if (socket == rtt) {
                        send(rtt, text + "|" + (System.nanoTime() - receivedNs), packet.getSocketAddress());
                    } else if (text.startsWith("VOIP_TEST_START")) {
                        startStreams(text.split("\\|"), packet.getSocketAddress());
                    } else {
                        receiveUpStream(packet);
                    }
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSip(String request, SocketAddress client) throws Exception {
        String[] statuses = request.startsWith("INVITE") ? new String[]{"100 Trying", "180 Ringing", "200 OK"}
                : request.startsWith("BYE") ? new String[]{"200 OK"} : new String[0];
        for (String status : statuses) {
            send(sip, "SIP/2.0 " + status + "\r\nContent-Length: 0\r\n\r\n", client);
        }
    }

    private synchronized void receiveUpStream(DatagramPacket packet) {
        if (handler == null) {
            return;
        }
        upCount++;
        if ((dropEvery == 0 || upCount % dropEvery != 0) && handler.handleReceived(packet)) {
            lastUp = System.currentTimeMillis();
        }
    }

    private synchronized void startStreams(String[] start, SocketAddress client) throws Exception {
        PayloadType payloadType = PayloadType.getByCodecValue(Integer.parseInt(start[2]));
        int count = Integer.parseInt(start[3]), interval = Integer.parseInt(start[4]);
        upStream = new HashMap<>();
        upCount = 0;
        lastUp = System.currentTimeMillis();
        handler = new RtpPacketHandler(null, new RtpPacket(payloadType, new long[0], 0, Long.parseLong(start[1])),
                8 * interval, Integer.parseInt(start[5]), random, upStream);
        RtpPacketHandler down = handler;
        send(rtp, "VOIP_TEST_START|OK", client);
        new Thread(() -> {
            try {
                long begin = System.currentTimeMillis();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int i = 0; i < count; i++) {
                    long due = begin + (long) i * interval + (jitterMs > 0 ? random.nextInt(jitterMs + 1) : 0);
                    Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                    bytes.reset();
                    down.writePacket(new DataOutputStream(bytes), i);
                    if (dropEvery == 0 || (i + 1) % dropEvery != 0) {
                        rtp.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), client));
                    }
                }
                while (true) {
                    synchronized (this) {
                        if (upCount >= count || System.currentTimeMillis() - lastUp > 2000) {
                            send(rtp, "VOIP_RESULT|" + new Gson().toJson(RtpTester.qosResult(upStream, count, interval, 0)),
                                    client);
                            handler = null;
                            return;
                        }
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static void send(DatagramSocket socket, String text, SocketAddress client) throws Exception {
        byte[] data = text.getBytes();
        socket.send(new DatagramPacket(data, data.length, client));
    }

    @Override
    public void close() {
        sip.close();
        rtp.close();
        rtt.close();
    }
}
