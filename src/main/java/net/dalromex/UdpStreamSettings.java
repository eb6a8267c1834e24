/*
 * Mutable parameters that UdpStreamSender reads when it starts a run. Both the pacing delay and
 * the overall timeout are measured in timeUnit, and a timeout of zero or less means no deadline.
 */
package net.dalromex;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public final class UdpStreamSettings
{
    public int packetCount;
    public DatagramSocket socket;
    public long delay;
    public TimeUnit timeUnit;
    public InetAddress targetHost;
    public int targetPort;
    public long timeout;

    @Override
    public String toString() {
        return "UdpStreamSenderSettings [packets=" + packetCount + ", delay=" + delay +
                ", timeUnit=" + timeUnit + ", targetHost=" + targetHost + ", targetPort=" + targetPort
                + ", responseSoTimeout=" + 0 + ", timeout=" + timeout + ", socket=" + socket + "]";
    }
}
