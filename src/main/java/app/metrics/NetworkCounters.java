/*
 * Counts samples per network type across six counters.
 */
package app.metrics;

public final class NetworkCounters implements BlockData {
  public int gsmCount;
  public int wcdmaCount;
  public int lteCount;
  public int nrCount;
  public int fiveGCount;
  public int otherCount;

  @Override
  public boolean hasData() {
    // otherCount is not part of the sum, so otherCount 4 with every other counter at 0 gives
    // false.
    return gsmCount + wcdmaCount + lteCount + nrCount + fiveGCount > 0;
  }
}
