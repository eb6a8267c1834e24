/*
 * Measures UDP round trips to an echo server. One thread sends packetCount numbered, timestamped
 * datagrams spaced by interval ms. A second thread collects echoed replies until
 * interval*packetCount+1000 ms have passed since start. The calling thread sleeps for that same
 * window, copies the collected data under the latency list's lock, then computes loss, jitter,
 * reordering and latency. It returns them as a "|Key=value" string and stores them in lastResult.
 */
package com.bradania.android.sdk.Public;

import app.debug.NetworkUtils;
import speedtest.UploadWorkerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class PacketLossTwamp {

    /**
     * Cleared at the start of each run and set only after every statistic is computed, so it stays
     * null after an error. It is a single static field, so concurrent runs overwrite each other.
     */
    public static Result lastResult;

    /**
     * Input looks like "host=h|port=2112|packetCount=5|interval=20"; parts with other prefixes are
     * ignored, and missing parts keep the defaults 2112, 10 and 50. A number that does not parse
     * returns "|ERROR". The packet size is always 44.
     */
    public static String runTest(String input) {
        try {
            String host = "";
            int port = 2112;
            int packetCount = 10;
            long interval = 50;
            for (String part : input.split(Pattern.quote("|"))) {
                if (part.startsWith("host=")) {
                    host = part.substring("host=".length());
                } else if (part.startsWith("port=")) {
                    port = Integer.parseInt(part.substring("port=".length()));
                } else if (part.startsWith("packetCount=")) {
                    packetCount = Integer.parseInt(part.substring("packetCount=".length()));
                } else if (part.startsWith("interval=")) {
                    interval = Long.parseLong(part.substring("interval=".length()));
                }
            }
            return runTest(host, packetCount, port, interval, 44);
        } catch (Exception e) {
            return "|ERROR";
        }
    }
    public static String runTest(String host, Integer packetCount, Integer port, Long interval, int packetSize) {
        lastResult = null;
        String result = "";
        DatagramSocket socket;
        DatagramSocket openSocket = null;
        try {
            final long start = System.currentTimeMillis();
            // With the defaults 50 ms and 10 packets the window is 50*10+1000 = 1500 ms; the
            // Integer and Long are unboxed, so the product is a long.
            final long expectedAndTimeoutTime = interval * packetCount + 1000;
            final AtomicInteger sendCount = new AtomicInteger();
            final AtomicInteger replyCount = new AtomicInteger();
            final List<Integer> receivedSequences = new ArrayList<>();
            final List<Long> receivedLatency = new ArrayList<>();
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            openSocket = socket;
            // The fixed part "TWAMPv1|", a three-digit sequence and two separators is 13
            // characters. With a 13-digit millisecond timestamp it reaches 26, so packetSize 44
            // adds 18 random characters for 44 bytes. A failed send is logged, is not counted in
            // sendCount and skips the sleep.
            new Thread(() -> {
                // Send packets
                for (int i = 0; i < packetCount; i++) {
                    String message = "TWAMPv1|" + String.format("%03d", i) + "|" + System.currentTimeMillis() + "|" + UploadWorkerThread.randomString(packetSize - 26);
                    byte[] buffer = message.getBytes();
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
                    try {
                        socket.send(packet);
                        sendCount.getAndIncrement();
                        NetworkUtils.sleepSafely(interval);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }).start();
            // Receive replies
            new Thread(() -> receiveReplies(start, expectedAndTimeoutTime, socket, replyCount, receivedSequences, receivedLatency)).start();
            // The caller always waits the full window, even if every reply has already arrived.
            Thread.sleep(expectedAndTimeoutTime);
            final int replies;
            final List<Integer> sequences;
            final List<Long> latency;
            // The receiver adds to these lists inside synchronized(latency) on the same object, so
            // the count, sequences and latencies are copied as one consistent set.
            synchronized (receivedLatency) {
                replies = replyCount.get();
                sequences = new ArrayList<>(receivedSequences);
                latency = new ArrayList<>(receivedLatency);
            }

            // With no counted replies the result is just "|ERROR" and lastResult stays null.
            if (replies>0) {
                result += "|PacketsSend=" + sendCount.get();
            } else {
                result = "|ERROR";
                socket.close();
                return result;
            }

            // Packet Loss (%)
            double packetLoss = Math.min(100*(double)Math.abs(sendCount.get()-replies)/sendCount.get(), 100);
            // Example: 10 sent and 8 replies give 20.0. The absolute value and the cap at 100 keep
            // the figure between 0 and 100 even when replies exceed sends.
            result += "|PacketLoss=" + packetLoss;

            // Packet Loss Count (packets)
            int packetLossCount = Math.abs(sendCount.get()-replies);
            result += "|PacketLossCount=" + packetLossCount;

            // Latencies are listed in arrival order, each followed by a colon, for example
            // "12:15:11:".
            String rtt = "";
            for (long ping : latency) {
                rtt += ping + ":";
            }
            result += "|RTT=" + rtt;
            // Jitter (millisec)
            long previousLatency = -1;
            // Jitter is the mean absolute difference between consecutive latencies in arrival
            // order, computed in long division, so it is truncated. For 10, 13 and 15 ms, the
            // differences 3 and 2 give 5/2 = 2.
            long jitterGeneral = 0;
            int jitterCount = 0;
            for (long l : latency) {
                if (previousLatency>=0) {
                    jitterGeneral += Math.abs(l-previousLatency);
                    jitterCount++;
                }
                previousLatency = l;
            }
            int jitter = jitterCount > 0 ? (int)(jitterGeneral/jitterCount * 1.0) : 0;
            result += "|Jitter=" + jitter;

            // Out of Order
            int expectedSequence = 0;
            // Each reply whose sequence differs from the one expected counts once and starts a new
            // run from that sequence. maxSequential is the longest run of consecutive sequences,
            // and minSequential the shortest run longer than one. For 0,1,3,4,2 this gives
            // outOfOrder 2, minSequential 2 and maxSequential 2.
            int outOfOrder = 0;
            int minSequential = 0;
            int maxSequential = 0;
            int similarCount = 0;
            for (int s : sequences) {
                if (s!=expectedSequence) {
                    outOfOrder++;
                    if (similarCount>1) {
                        minSequential = minSequential==0?similarCount:Math.min(similarCount, minSequential);
                    }
                    expectedSequence = s;
                    similarCount = 1;
                } else {
                    similarCount++;
                }
                expectedSequence++;
                maxSequential = Math.max(similarCount, maxSequential);
            }
            if (similarCount>1) {
                minSequential = minSequential==0?similarCount:Math.min(similarCount, minSequential);
            }

            // A lost packet also causes one mismatch, so the loss count is subtracted. For 0,1,3,4
            // with 5 sent, there is 1 mismatch and 1 lost, giving 0; negative results are clamped
            // to 0.
            int outOfOrderCount = outOfOrder - packetLossCount;
            if (outOfOrderCount<0) outOfOrderCount = 0;

            result += "|OutOfOrderCount=" + outOfOrderCount;
            // MinSequentialOutOfOrder (packets)
            result += "|MinSequential=" + minSequential;
            // MaxSequentialOutOfOrder (packets)
            result += "|MaxSequential=" + maxSequential;

            // Latency (ms)
            long latencyMin = latency.get(0);
            // latency has at least one entry here because replies > 0 and each counted reply added
            // one latency under the same lock. The average uses long division before conversion to
            // double, so 10 and 11 ms give 10.0.
            long latencyMax = latency.get(0);
            long latencyGeneral = 0;
            for (Long l : latency) {
                latencyGeneral+=l;
                if (l<latencyMin) latencyMin = l;
                if (l>latencyMax) latencyMax = l;
            }
            double latencyAverage = latencyGeneral/latency.size();
            result += "|min=" + latencyMin;
            result += "|max=" + latencyMax;
            result += "|avg=" + NetworkUtils.formatTwoDecimals(latencyAverage);

            // Packet Discard
            double packetDiscard = 100*(double)(outOfOrderCount + packetLossCount)/sendCount.get();
            // Not capped. Example: 10 sent, 1 lost and 1 out of order give 20.0.
            result += "|PacketDiscard=" + packetDiscard;

            // outOfOrder stores the raw mismatch count before the loss count is subtracted, and
            // ping stores the minimum latency.
            lastResult = new Result();
            lastResult.jitter = jitter;
            lastResult.packetLoss = packetLoss;
            lastResult.packetDiscard = packetDiscard;
            lastResult.outOfOrder = outOfOrder;
            lastResult.ping = (int)latencyMin;
            lastResult.pingSamples = new ArrayList<>();
            lastResult.pingSamples.addAll(latency);
        } catch (Exception e) {
            // Returns whatever result text was built before the failure, which may be empty, after
            // closing the socket if it was opened.
            EDebug.l(e.toString());
            if (openSocket != null) openSocket.close();
            return result;
        }

        try {
            socket.close();
        } catch (Exception e) {
            EDebug.l(e.toString());
        }
        return result;
    }

    /**
     * Reads replies until the timeout, measured from start, has passed. Malformed replies are
     * ignored. A latency counts only when it is at least 0 and below 10000 ms, measured against the
     * send time echoed in field 2.
     */
    public static void receiveReplies(long start, long timeout, DatagramSocket socket, AtomicInteger replyCount, List<Integer> sequences, List<Long> latency) {
        try {
            while ((System.currentTimeMillis() - start) < timeout) {
                // A datagram longer than 2048 bytes is truncated to the buffer. Field 1 of a reply
                // is read as the sequence and field 2 as the echoed send time.
                byte[] replyBuffer = new byte[2048];
                DatagramPacket replyPacket = new DatagramPacket(replyBuffer, replyBuffer.length);
                try {
                    socket.receive(replyPacket);
                    String reply = new String(replyBuffer, 0, replyPacket.getLength());
                    String[] replyParams = reply.split("\\|");
                    long lat = System.currentTimeMillis() - Long.parseLong(replyParams[2]);
                    if (lat >= 0 && lat < 10000) {
                        // Locks the same list object that runTest locks when it copies the
                        // results.
                        synchronized (latency) {
                            replyCount.getAndIncrement();
                            sequences.add(Integer.parseInt(replyParams[1]));
                            latency.add(lat);
                        }
                    }
                } catch (Exception te) {}
            } // while
        } catch (Exception e) {}
    }

    /**
     * Plain holder filled by runTest: loss and discard as percentages, jitter and ping in ms, and
     * pingSamples with the latencies in arrival order.
     */
    public static class Result {
        public double packetLoss;
        public double packetDiscard;
        public int jitter;
        public List<Long> pingSamples;
        public int outOfOrder;
        public int ping;
    }
}
