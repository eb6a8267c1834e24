package speedtest2;

import com.bradania.android.sdk.Public.EDebug;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends UDP datagrams of packetSize bytes to the gateway's port until stopped, counting the bytes
 * sent.
 */
public final class TrafficCounterThread extends Thread {
    public final InetAddress host;
    public final int port;
    public final int packetSize;
    public volatile long bytesTransferred;
    public volatile boolean stopped;

    public TrafficCounterThread(InetAddress host, int port, int packetSize) {
        this.host = host;
        this.port = port;
        this.packetSize = packetSize;
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize, host, port);
            while (!stopped) {
                socket.send(packet);
                bytesTransferred += packetSize;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
