package net.dalromex;

import app.plugin.ChannelHelper;

/**
 * Pairs a received packet with its System.nanoTime arrival stamp.
 */
public final class RtpControlData
{
    public long receivedNs;
    public ChannelHelper rtpPacket;

    @Override
    public String toString() {
        return "RtpControlData{" +
                "receivedNs=" + receivedNs +
                ", rtpPacket=" + rtpPacket +
                '}';
    }
}
