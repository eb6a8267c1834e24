package app.session;

import java.security.SecureRandom;

/**
 * Clock state of the time-based (version 1) UUIDs that name each CDR: the last timestamp handed
 * out, and a clock sequence and node drawn once per process.
 */
public final class UuidClockState {

    public static final UuidClockState instance = new UuidClockState();

    /**
     * Variant bits 10, a random 14-bit clock sequence and a random node with the multicast bit
     * set, as RFC 4122 asks of a node that is no MAC address.
     */
    public static final long clockSeqAndNode;

    static {
        SecureRandom random = new SecureRandom();
        clockSeqAndNode = 0x8000000000000000L | (random.nextLong() & 0x3FFF000000000000L)
                | (random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    }

    /** In 100-ns intervals since 1582-10-15. */
    public long lastTimestamp;
}
