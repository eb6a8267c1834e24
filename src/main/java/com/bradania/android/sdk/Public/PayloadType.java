package com.bradania.android.sdk.Public;

/**
 * RTP payload type of the VoIP test stream: its payload-type number, the packet interval and the
 * payload bytes one packet carries at that interval (8 kHz RTP clock).
 */
public enum PayloadType {
    G723_2(4, 30, 24);

    private final int value;
    public final int packetIntervalMs;
    public final int payloadSize;

    PayloadType(int value, int packetIntervalMs, int payloadSize) {
        this.value = value;
        this.packetIntervalMs = packetIntervalMs;
        this.payloadSize = payloadSize;
    }

    public int getValue() {
        return value;
    }

    public static PayloadType getByCodecValue(int value) {
        for (PayloadType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
