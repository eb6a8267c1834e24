/*
 * Sends a paced stream of RTP test datagrams built by the packet handler, while a ReceiveLoop
 * thread counts incoming packets into packetsReceived. runSendLoop spaces sends by settings.delay
 * and runs until packetCount packets have been both sent and received, the timeout passes, or the
 * thread is interrupted. sendString sends one text datagram, padded to 1024 bytes, to the same
 * target.
 */
package net.dalromex;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UdpStreamSender
{
	public final UdpStreamSettings settings;
	public final AtomicBoolean running;
	public final RtpPacketHandler packetHandler;

	public int packetsSent = 0;
	public int packetsReceived = 0;

	public UdpStreamSender(final UdpStreamSettings settings, final RtpPacketHandler packetHandler)
	{
		this.settings = settings;
		this.running = new AtomicBoolean(false);
		this.packetHandler = packetHandler;
	}

	public void runSendLoop() throws InterruptedException, TimeoutException {
		final UdpStreamSettings settings = this.settings;
		EDebug.l("UdpStreamSender::UDP Stream: " + settings);
		packetsSent = 0;
		packetsReceived = 0;
		running.set(true);
		// The receive thread starts before any send, and it stops only when the socket is closed
		// or cleared, not when this loop ends.
		new Thread(new ReceiveLoop(this)).start();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		final TimeUnit unit = TimeUnit.MILLISECONDS;
		final long intervalMs = unit.convert(settings.delay, settings.timeUnit);
		long lastSent = 0;
		long now = System.currentTimeMillis();
		final long timeoutMs = unit.convert(settings.timeout, settings.timeUnit);
		// A timeout of zero or less turns the deadline off, and stopTime 0 marks that case.
		final long stopTime = timeoutMs > 0 ? now + timeoutMs : 0;
		while (running.get()) {
			if (Thread.interrupted()) {
				running.set(false);
				throw new InterruptedException();
			}

			if (stopTime > 0 && stopTime < System.currentTimeMillis()) {
				running.set(false);
				throw new TimeoutException();
			}

			if (packetsSent < settings.packetCount) {
				baos.reset();
				final long timeSinceLastSent = System.currentTimeMillis() - lastSent;
				// The wait is the rest of the interval since the last send; for example, a 20 ms
				// interval with 5 ms elapsed waits 15 ms, and the first packet (lastSent 0) waits
				// none.
				long waitFor = timeSinceLastSent > intervalMs ? 0 : intervalMs
				    - timeSinceLastSent;
				if (waitFor > 0) {
					// Spins until the clock passes startPause plus waitFor−1, which is about
					// waitFor ms at millisecond resolution.
					final long pauseWait = waitFor - 1;
					final long startPause = System.currentTimeMillis();
					while (startPause + pauseWait >= System.currentTimeMillis())
						; // busy-waiting
				}
				try {
					if (this.packetHandler != null) {
						// packetsSent is used as the index, so the handler's first-packet branch
						// runs only on the first send.
						this.packetHandler.writePacket(dos, packetsSent);
						byte[] data = baos.toByteArray();
						DatagramPacket sendPacket = !settings.socket.isConnected() ? new DatagramPacket(data, data.length, settings.targetHost, settings.targetPort) : new DatagramPacket(data, data.length);
						settings.socket.send(sendPacket);
						packetsSent++;
						lastSent = System.currentTimeMillis();
					}
				} catch (IOException ex) {
					EDebug.l(ex);
					// A write or send failure is logged and ends the method without throwing.
					return;
				}
			}
			// Stopping needs both counts, so if any packet is lost only the timeout or an
			// interrupt ends the loop; with no timeout set, the loop keeps running.
			if (packetsSent >= settings.packetCount && packetsReceived >= settings.packetCount)
				running.set(false);
		}
	}

	public void sendString(final String data)
	{
		EDebug.l("UdpStreamSender:sendStr():request str -> " + data);
		UdpStreamSettings settings = this.settings;
		try {
			// Text is copied into a zeroed 1024-byte buffer and the full buffer is sent; a string
			// over 1024 bytes makes arraycopy throw, which is logged.
			byte[] buf = new byte[1024];
			byte[] wr = data.getBytes();
			System.arraycopy(wr, 0, buf, 0, wr.length);
			DatagramPacket sendPacket = !settings.socket.isConnected() ? new DatagramPacket(buf, buf.length, settings.targetHost, settings.targetPort) : new DatagramPacket(buf, buf.length);
			settings.socket.send(sendPacket);
		} catch (Exception e) {
			EDebug.l(e);
		}
	}
}
