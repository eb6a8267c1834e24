package com.bradania.android.sdk.Public;

/**
 * QoS figures of one voice stream direction of a VoIP call. Times are in milliseconds; the loss is
 * numPackets - receivedPackets.
 */
public final class RtpResult {
    public final int receivedPackets;
    public final long maxJitter;
    public final long meanJitter;
    public final int outOfOrder;
    public final int minSequential;
    public final int maxSequential;
    public final int numberOfStalls;
    public final long avgStallTime;
    public final int numPackets;
    public final float mos;

    public RtpResult(int receivedPackets, long maxJitter, long meanJitter, int outOfOrder, int minSequential,
                     int maxSequential, int numberOfStalls, long avgStallTime, int numPackets, float mos) {
        this.receivedPackets = receivedPackets;
        this.maxJitter = maxJitter;
        this.meanJitter = meanJitter;
        this.outOfOrder = outOfOrder;
        this.minSequential = minSequential;
        this.maxSequential = maxSequential;
        this.numberOfStalls = numberOfStalls;
        this.avgStallTime = avgStallTime;
        this.numPackets = numPackets;
        this.mos = mos;
    }
}
