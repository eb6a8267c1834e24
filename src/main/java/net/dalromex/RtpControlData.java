/*
 * Pairs a parsed RTP packet with the System.nanoTime reading taken when it arrived, so the delay
 * can be computed later.
 */
package net.dalromex;

import com.bradania.android.sdk.VoIP.Rtp.RtpPacket;

public final class RtpControlData
{
    public long receivedNs;
    public RtpPacket rtpPacket;

    @Override
    public String toString() {
        return "RtpControlData{" +
                "receivedNs=" + receivedNs +
                ", rtpPacket=" + rtpPacket +
                '}';
    }
}
