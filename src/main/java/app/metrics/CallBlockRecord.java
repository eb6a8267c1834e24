/*
 * Holds per-subscription counters and timestamp lists for four network types, which
 * CallBlockCollector reads and prunes; it has data once the four counts sum above zero.
 */
package app.metrics;

import java.util.ArrayList;

public final class CallBlockRecord implements BlockData {
  public int gsmCount = 0;
  public int wcdmaCount = 0;
  public int lteCount = 0;
  public int nrCount = 0;
  public ArrayList<Long> gsmTimestamps = new ArrayList<>();
  public ArrayList<Long> wcdmaTimestamps = new ArrayList<>();
  public ArrayList<Long> lteTimestamps = new ArrayList<>();
  public ArrayList<Long> nrTimestamps = new ArrayList<>();
  public long lastSampleMs = -1;
  public long lastReportMs = -1;

  @Override
  public boolean hasData() {
    return gsmCount + wcdmaCount + lteCount + nrCount > 0;
  }
}
