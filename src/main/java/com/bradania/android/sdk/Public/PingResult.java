package com.bradania.android.sdk.Public;

import java.util.ArrayList;

/** One ping run: the round-trip times (ms) in arrival order, their minimum and the packet counts. */
public class PingResult {
    public final ArrayList<Float> array = new ArrayList<>();
    public float min = -1f;
    public int packetsTransmitted;
    public int packetsReceived;
    public int packetsOutOfOrder;

    /** Packets sent that got no answer. */
    public int getPacketDiscard() {
        return packetsTransmitted - packetsReceived;
    }

    /** The share of packets sent that got no answer, in percent. */
    public float getPacketLoss() {
        return packetsTransmitted == 0 ? 0f : 100f * getPacketDiscard() / packetsTransmitted;
    }
}
