package com.bradania.android.sdk.Models;

/**
 * Packet loss in percent, overall and per direction (null where not known).
 */
public class PacketLossResult {
    public final Double packetLoss;
    public final Double packetLossUL;
    public final Double packetLossDL;

    public PacketLossResult(Double packetLoss, Double packetLossUL, Double packetLossDL) {
        this.packetLoss = packetLoss;
        this.packetLossUL = packetLossUL;
        this.packetLossDL = packetLossDL;
    }
}
