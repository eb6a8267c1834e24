package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Models.PacketLossResult;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The packet-loss test that runs beside a speed test: one numbered UDP datagram to host:port every
 * intervalMs, each answered by an echo. The loss is the share of datagrams without an echo; the
 * direction of a loss is not known, so the uplink and downlink figures stay null.
 */
public final class PacketLossTest {
    private static volatile boolean running;
    private static volatile Thread sender;
    private static int sent;
    private static final Set<Integer> answered = new HashSet<>();

    private PacketLossTest() {
    }

    /** host may carry a ":port" suffix (a server Domain); that port is not used. */
    public static synchronized void startTest(Context context, String host, int intervalMs, int port) {
        stopTest();
        synchronized (answered) {
            sent = 0;
            answered.clear();
        }
        running = true;
        String address = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
        sender = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress target = InetAddress.getByName(address);
                socket.setSoTimeout(intervalMs);
                byte[] reply = new byte[64];
                while (running && sender == Thread.currentThread()) {
                    byte[] data = ("LOSS|" + sent).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(data, data.length, target, port));
                    synchronized (answered) {
                        if (sender != Thread.currentThread()) {
                            break;
                        }
                        sent++;
                    }
                    long until = System.currentTimeMillis() + intervalMs;
                    while (running && System.currentTimeMillis() < until) {
                        try {
                            DatagramPacket packet = new DatagramPacket(reply, reply.length);
                            socket.receive(packet);
                            String[] fields = new String(reply, 0, packet.getLength(), StandardCharsets.US_ASCII).split("\\|");
                            synchronized (answered) {
                                if (sender == Thread.currentThread()) {
                                    answered.add(Integer.parseInt(fields[1]));
                                }
                            }
                        } catch (Exception timeout) {
                            // no echo in this interval
                        }
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }, "packet-loss");
        sender.start();
    }

    /** Percent of datagrams without an echo so far, or null before the first was sent. */
    public static PacketLossResult getPacketLoss() {
        synchronized (answered) {
            if (sent == 0) {
                return null;
            }
            return new PacketLossResult(100.0 * (sent - answered.size()) / sent, null, null);
        }
    }

    public static synchronized void stopTest() {
        running = false;
        if (sender != null) {
            sender.interrupt();
            sender = null;
        }
    }
}
