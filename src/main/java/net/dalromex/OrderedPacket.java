/*
 * Holds a packet's sequence number and nanosecond timestamp, and sorts packets by timestamp alone.
 */
package net.dalromex;

public final class OrderedPacket implements Comparable<OrderedPacket>
{
    public int sequenceNumber;
    public long timestampNs;

    @Override
    public int compareTo(OrderedPacket o) {
        return Long.valueOf(timestampNs).compareTo(o.timestampNs);
    }
}
