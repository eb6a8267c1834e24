/*
 * Runs on its own thread and receives datagrams from the sender's socket, each into a fresh
 * 1024-byte buffer. It passes each datagram to the sender's packet handler and raises the sender's
 * received count for every packet the handler accepts. The loop ends once the socket is null or
 * closed.
 */
package net.dalromex;

import com.bradania.android.sdk.Public.EDebug;

import java.net.DatagramPacket;
import java.net.SocketException;

public final class ReceiveLoop implements Runnable
{
	public final UdpStreamSender sender;

	public ReceiveLoop(final UdpStreamSender sender)
	{
		this.sender = sender;
	}

	@Override
	public void run()
	{
		final UdpStreamSender sender = this.sender;
		while (sender.settings.socket != null && !sender.settings.socket.isClosed()) {
			try {
				byte[] buf = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
				sender.settings.socket.receive(receivePacket);
				// receive frame
				RtpPacketHandler packetHandler = sender.packetHandler;
				if (packetHandler != null) {
					if (packetHandler.handleReceived(receivePacket))
						sender.packetsReceived++;
				}
			} catch (SocketException ignored) {
			} catch (Exception e) {
				EDebug.l(e);
			}
		}
	}
}
