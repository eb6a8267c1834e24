package rtp;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.RtpResult;
import com.google.gson.Gson;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.bradania.android.sdk.VoIP.Rtp.RtpPacket;
import net.dalromex.OrderedPacket;
import net.dalromex.RtpControlData;
import net.dalromex.RtpPacketHandler;
import net.dalromex.RtpQosResult;
import net.dalromex.RttWorker;
import net.dalromex.UdpStreamSender;
import net.dalromex.UdpStreamSettings;

/**
 * One voice stream pair of a VoIP call: sends durationMs of RTP packets of payloadType to the
 * server's port and receives the server's stream back on the same socket, while RttWorker probes
 * port - 1. The server ends with "VOIP_RESULT|json", the figures of the stream it received ("UL");
 * the figures of the stream received here go under "", the key VoIPCallAttempt reads the download
 * result from.
 */
public final class RtpTester {
    public boolean running;
    public volatile boolean finished;
    public Gson gson;
    public HashMap<String, RtpResult> results;
    public final List<Float> rttValues = Collections.synchronizedList(new ArrayList<>());

    /**
     * The control text "VOIP_TEST_START|ssrc|payload type|packets|interval ms|payload bytes" starts
     * the server's stream. Packets still missing when timeout (ms) has passed count as lost.
     */
    public void runTest(InetAddress host, int port, PayloadType payloadType, int ssrc, long durationMs, long timeout)
            throws Exception {
        long start = System.currentTimeMillis();
        running = true;
        finished = false;
        int interval = payloadType.packetIntervalMs;
        int packetCount = (int) (durationMs / interval);
        HashMap<Integer, RtpControlData> received = new HashMap<>();
        UdpStreamSettings settings = new UdpStreamSettings();
        settings.socket = new DatagramSocket();
        settings.targetHost = host;
        settings.targetPort = port;
        settings.packetCount = packetCount;
        settings.delay = interval;
        settings.timeUnit = TimeUnit.MILLISECONDS;
        settings.timeout = timeout;
        UdpStreamSender sender = new UdpStreamSender(settings, new RtpPacketHandler(this,
                new RtpPacket(payloadType, new long[0], 0, ssrc), 8 * interval, payloadType.payloadSize,
                new Random(), received));
        DatagramSocket rttSocket = new DatagramSocket();
        rttSocket.setSoTimeout(1000);
        Thread rttThread = new Thread(new RttWorker(this, port, timeout, rttSocket, host));
        try {
            sender.sendString("VOIP_TEST_START|" + ssrc + "|" + payloadType.getValue() + "|" + packetCount + "|"
                    + interval + "|" + payloadType.payloadSize);
            rttThread.start();
            try {
                sender.runSendLoop();
            } catch (TimeoutException e) {
                EDebug.l("RtpTester: timeout, " + sender.packetsReceived + " of " + packetCount + " packets received");
            }
            while (!finished && System.currentTimeMillis() < start + timeout) {
                Thread.sleep(50);
            }
        } finally {
            finished = true;
            settings.socket.close();
            rttSocket.close();
            rttThread.join();
            running = false;
        }
        float rtt = 0;
        synchronized (rttValues) {
            for (Float value : rttValues) {
                rtt += value / rttValues.size();
            }
        }
        results.put("", qosResult(received, packetCount, interval, rtt).toRtpResult());
    }

    /**
     * Figures of a received stream of numPackets packets sent every intervalMs (8 kHz RTP clock):
     * RFC 3550 interarrival jitter (ms), skew (arrival time less RTP time from first to last arrival,
     * ms), the longest arrival gap, packets that came after a higher sequence number, runs of
     * consecutive sequence numbers, stalls (gaps over three intervals) and the E-model MOS from
     * loss, jitter and the mean round trip time rttMs.
     */
    public static RtpQosResult qosResult(HashMap<Integer, RtpControlData> packets, int numPackets,
                                                      int intervalMs, float rttMs) {
        ArrayList<OrderedPacket> arrivals = new ArrayList<>();
        for (Integer sequence : packets.keySet()) {
            OrderedPacket packet = new OrderedPacket();
            packet.sequenceNumber = sequence;
            packet.timestampNs = packets.get(sequence).receivedNs;
            arrivals.add(packet);
        }
        Collections.sort(arrivals);
        double jitter = 0, jitterSum = 0, maxJitter = 0, maxDelta = 0, stallTime = 0, skew = 0;
        int outOfOrder = 0, stalls = 0, run = 1, minRun = arrivals.isEmpty() ? 0 : Integer.MAX_VALUE, maxRun = 0;
        int highest = -1;
        for (int i = 0; i < arrivals.size(); i++) {
            OrderedPacket packet = arrivals.get(i);
            if (packet.sequenceNumber < highest) {
                outOfOrder++;
            }
            highest = Math.max(highest, packet.sequenceNumber);
            if (i > 0) {
                OrderedPacket previous = arrivals.get(i - 1);
                double arrivalMs = (packet.timestampNs - previous.timestampNs) / 1e6;
                double transitMs = arrivalMs - rtpTimeMs(packets, packet, previous);
                jitter += (Math.abs(transitMs) - jitter) / 16;
                jitterSum += jitter;
                maxJitter = Math.max(maxJitter, jitter);
                maxDelta = Math.max(maxDelta, arrivalMs);
                skew += transitMs;
                if (arrivalMs > 3 * intervalMs) {
                    stalls++;
                    stallTime += arrivalMs;
                }
                if (packet.sequenceNumber == previous.sequenceNumber + 1) {
                    run++;
                } else {
                    minRun = Math.min(minRun, run);
                    maxRun = Math.max(maxRun, run);
                    run = 1;
                }
            }
        }
        if (!arrivals.isEmpty()) {
            minRun = Math.min(minRun, run);
            maxRun = Math.max(maxRun, run);
        }
        double meanJitter = arrivals.size() > 1 ? jitterSum / (arrivals.size() - 1) : 0;
        double lossPercent = numPackets == 0 ? 0 : 100.0 * (numPackets - packets.size()) / numPackets;
        double latency = rttMs / 2 + 2 * meanJitter + 10;
        double r = (latency < 160 ? 93.2 - latency / 40 : 93.2 - (latency - 120) / 10) - 2.5 * lossPercent;
        r = Math.max(0, Math.min(100, r));
        float mos = (float) (1 + 0.035 * r + 0.000007 * r * (r - 60) * (100 - r));
        return new RtpQosResult(Math.round(maxJitter), Math.round(meanJitter), Math.round(skew),
                Math.round(maxDelta), outOfOrder, minRun, maxRun, stalls, stalls == 0 ? 0 : Math.round(stallTime / stalls),
                packets, numPackets, mos);
    }

    private static double rtpTimeMs(HashMap<Integer, RtpControlData> packets, OrderedPacket packet,
                                    OrderedPacket previous) {
        return (packets.get(packet.sequenceNumber).rtpPacket.getTimestamp2()
                - packets.get(previous.sequenceNumber).rtpPacket.getTimestamp2()) / 8.0;
    }
}
