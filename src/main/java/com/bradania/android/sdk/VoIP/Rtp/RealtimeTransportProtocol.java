package com.bradania.android.sdk.VoIP.Rtp;

/**
 * RTP of the VoIP test; the packet itself is RtpPacket.
 */
public final class RealtimeTransportProtocol {

    /** Thrown when bytes can't be read as an RTP packet. */
    public static final class RtpException extends Exception {
    }
}
