/*
 * Measures round-trip time on the port one below the stream port until the session is marked
 * finished or durationMs has passed. About once a second it sends a VOIP_RTT frame that carries a
 * random id, a counter and the send time in nanoseconds. It then blocks for one reply on the same
 * socket and adds the computed RTT in milliseconds to the session's list. Polling every 50 ms lets
 * the loop notice the finished flag between sends.
 */
package net.dalromex;

import com.bradania.android.sdk.Public.EDebug;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

import app.debug.NetworkUtils;
import rtp.RtpTester;

public final class RttWorker implements Runnable
{
	public final RtpTester session;
	public final int port;
    public final long durationMs;
    public final DatagramSocket socket;
    public final InetAddress host;

    public RttWorker(final RtpTester session, final int port, final long durationMs, final DatagramSocket socket, final InetAddress host) {
        this.session = session;
        this.port = port;
        this.durationMs = durationMs;
        this.socket = socket;
        this.host = host;
    }

    public void run()
    {
	    final RtpTester session = this.session;
        DatagramSocket rttSocket = socket;
        String id = UUID.randomUUID().toString();
        int rttPort = port - 1;
        try {
            long lastSent = 0, stopChecksTimestamp = System.currentTimeMillis() + durationMs;
            int rttCounter = 0;
            while (!session.finished && System.currentTimeMillis() < stopChecksTimestamp) {
                if (System.currentTimeMillis() - lastSent >= 1000) { //send rtt packet
                    rttCounter++;
                    byte[] data = new byte[1024];
                    String frameData = "VOIP_RTT|" + id + "|" + rttCounter + "|" + System.nanoTime();
                    byte[] b = frameData.getBytes();
                    System.arraycopy(b, 0, data, 0, b.length);
                    // An unconnected socket needs the address on each packet; a connected one
                    // sends to its fixed peer, and rttPort is then not used.
                    DatagramPacket sendPacket = !rttSocket.isConnected() ? new DatagramPacket(data, data.length, host, rttPort) : new DatagramPacket(data, data.length);
                    rttSocket.send(sendPacket);
                    lastSent = System.currentTimeMillis();
                    try {
                        DatagramPacket receivePacket = new DatagramPacket(data, data.length);
			// receive blocks until a datagram arrives or the socket's timeout, if any, expires; a
			// timeout is logged and the loop carries on.
			rttSocket.receive(receivePacket);
			long timestamp = System.nanoTime();
			String data_s = new String(receivePacket.getData()).trim();
			if (data_s.contains("VOIP_RTT")) {
			    try {
				String[] data_a = data_s.split("\\|");
				long s = Long.parseLong(data_a[3]);
				long d = Long.parseLong(data_a[4]);
				// Fields 3 and 4 of the reply are the echoed send time s and a duration d; RTT is
				// arrival minus s minus d, converted from ns to ms. For example, arrival minus s
				// of 30,000,000 ns and d of 5,000,000 ns gives 25.0.
				float rtt = NetworkUtils.roundFloat(((timestamp - s - d) / 1000f / 1000f), 2);
				EDebug.l("startRtcpWorker(): packet received -> VOIP_RTT:: " + ("r:" + timestamp + " | s:" + s + " | d:" + d + " | rtt:" + rtt));
				((List) session.rttValues).add(rtt);
			    } catch (Exception e) {
				EDebug.l(e);
			    }
			}
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
                // Sends still happen only after a full second since the last one; the sleep just
                // keeps the loop from spinning between checks.
                Thread.sleep(50);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
