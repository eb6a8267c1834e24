/*
 * Runs one TCP round-trip probe as a thread. run connects to host:port, starts a receiving
 * TcpWorker, starts the router PingTest, then starts a sending TcpWorker and waits for it to end.
 * The workers share this object's socket, streams, samples array and counters, so these fields
 * pass data between threads. When the sender is done, run clears both running flags, closes the
 * socket and calls the listener if one is set. The getters then expose the collected figures as a
 * ProbeResult.
 */
package probe;

import com.bradania.android.sdk.Public.EDebug;

import app.debug.NetworkUtils;

import model.PingSample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TreeMap;

public final class AkamaiTcpTest extends Thread implements ProbeResult {
    public String host;
    public int port;
    /**
     * Milliseconds, used as the connect timeout, the read timeout and the sender's closing wait.
     */
    public int timeout;
    public int durationSeconds;
    public String label;
    /**
     * Indexed by sequence number: the sender fills slots from 1 and stops before samples.length,
     * so a length of 100 allows ids 1 to 99.
     */
    public PingSample[] samples;
    public int reorderedCount;
    /**
     * Null keeps the platform's default Nagle setting; otherwise the value is applied on the first
     * connect and on each reconnect.
     */
    public Boolean tcpNoDelay;
    public int invalidCount;
    /**
     * Payload length after the 8-byte header, so a packetSize of 32 sends 40-byte packets.
     */
    public short packetSize;
    public int sendInterval;
    public PingTest pingTest;
    public long startTime;
    public long endTime;
    /**
     * Counts reconnect attempts rather than successes, so three failed connects followed by one
     * success add 4.
     */
    public int reconnectCount;

    public Socket socket;
    public OutputStream outputStream;
    public InputStream inputStream;
    public TestListener listener;
    /**
     * Loop condition for each receiver worker; volatile so that the clear made in run is seen by
     * the other threads.
     */
    public volatile boolean running;

    @Override
    public final void run() {
        boolean failed = false;
        try {
            startTime = System.currentTimeMillis();
            EDebug.l("AkamaiTCPTest::STARTED!");
            socket = new Socket();
            // A linger time of 0 makes close reset the connection at once instead of flushing
            // unsent data.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(this.timeout);

            if (tcpNoDelay != null) {
                socket.setTcpNoDelay(tcpNoDelay);
            }
            socket.connect(new InetSocketAddress(this.host, this.port), this.timeout);

            Thread receiver = new TcpWorker(this, 0); //receiver
            receiver.start();
            // Waits until the receiver is running, or has already ended, before any packet goes
            // out.
            while (!receiver.isAlive() && receiver.getState() != Thread.State.TERMINATED) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleepSafely(100L);
            }

            // PingTest is a Thread and can be started only once, so each probe needs a fresh one;
            // a null or reused instance throws here and marks the run failed.
            pingTest.start();

            Thread sender = new TcpWorker(this, 1); //sender
            sender.start();

            // Returns only after the send phase and the sender's closing wait for late replies.
            sender.join();

            pingTest.running = false;        // stop ping reader
            running = false;       // stop receiver
            // Reached only on success; after a failure endTime keeps its earlier value.
            endTime = System.currentTimeMillis();

        } catch (Exception e) {
            EDebug.l(e);
            failed = true;
        } finally {
            // Closing the socket unblocks a receiver waiting in read. The listener is told true
            // when setup or the join failed.
            try {
                if(this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
                EDebug.l(e);
            }
            if(pingTest != null) { pingTest.running = false; }

            if(listener != null) listener.onComplete(failed);
        }
    }

    @Override
    public final String getProtocol() {
        return "TCP";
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
        return this.reconnectCount;
    }

    @Override
    public final Integer getTimeout() {
        return this.timeout;
    }

    @Override
    public final Integer getErrorCount() {
        return 0;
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
        // Null unless the PingTest ran with routerPing on, because its run is what creates the
        // map.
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
