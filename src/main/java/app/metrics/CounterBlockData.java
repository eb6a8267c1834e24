/*
 * Holds four per-network-type counters and reports data once their sum exceeds zero.
 */
package app.metrics;

public final class CounterBlockData implements BlockData {

  public int gsmCount;
  public int wcdmaCount;
  public int lteCount;
  public int nrCount;

  @Override
  public boolean hasData() {
    return gsmCount + wcdmaCount + lteCount + nrCount > 0;
  }
}
