package model;

/**
 * One numbered frame of a latency test: when it was sent, when its echo came back (0 while none
 * has) and the payload size the echo announced.
 */
public final class PingSample {
    public long sendTimeMillis;
    public long sendNanoTime;
    public long receiveNanoTime;
    public short size;
}
