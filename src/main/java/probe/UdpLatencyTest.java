package probe;

import com.bradania.android.sdk.Public.EDebug;

import model.PingSample;

import java.net.DatagramSocket;
import java.util.TreeMap;

/**
 * UDP latency probe: the UDP twin of AkamaiTcpTest. Sender and receiver UdpWorker threads share
 * this socket and samples, while pingTest pings the gateway in parallel.
 */
public final class UdpLatencyTest extends Thread implements ProbeResult {
    public String host;
    public int port;
    public int timeout;
    public int durationSeconds;
    public String label;
    public PingSample[] samples;
    public int reorderedCount;
    public int invalidCount;
    public int errorCount;
    public short packetSize;
    public int sendInterval;
    public PingTest pingTest;
    public long startTime;
    public long endTime;

    public DatagramSocket socket;
    public TestListener listener;
    public volatile boolean running;

    @Override
    public final void run() {
        boolean failed = false;
        try {
            startTime = System.currentTimeMillis();
            EDebug.l("UdpLatencyTest::STARTED!");
            socket = new DatagramSocket();
            socket.setSoTimeout(this.timeout);

            Thread receiver = new UdpWorker(this, 0); //receiver
            receiver.start();
            pingTest.start();
            Thread sender = new UdpWorker(this, 1); //sender
            sender.start();
            sender.join();

            pingTest.running = false;
            running = false;
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            EDebug.l(e);
            failed = true;
        } finally {
            // Closing the socket ends a receiver waiting in receive.
            running = false;
            if (socket != null) socket.close();
            if (pingTest != null) pingTest.running = false;
            if (listener != null) listener.onComplete(failed);
        }
    }

    @Override
    public final String getProtocol() {
        return "UDP";
    }

    @Override
    public final String getHost() {
        return this.host;
    }

    @Override
    public final long getStartTime() {
        return this.startTime;
    }

    @Override
    public final long getEndTime() {
        return this.endTime;
    }

    @Override
    public final Integer getReconnectCount() {
        return 0;
    }

    @Override
    public final Integer getTimeout() {
        return this.timeout;
    }

    @Override
    public final Integer getErrorCount() {
        return this.errorCount;
    }

    @Override
    public final Integer getDuration() {
        return this.durationSeconds;
    }

    @Override
    public final Integer getReorderedCount() {
        return this.reorderedCount;
    }

    @Override
    public final TreeMap getPingResults() {
        return this.pingTest.results;
    }

    @Override
    public final Integer getPacketSize() {
        return Integer.valueOf(this.packetSize);
    }

    @Override
    public final Integer getDuplicateCount() {
        return 0;
    }

    @Override
    public final PingSample[] getSamples() {
        return this.samples;
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    @Override
    public final Integer getSendInterval() {
        return this.sendInterval;
    }

    @Override
    public final Integer getInvalidCount() {
        return this.invalidCount;
    }
}
