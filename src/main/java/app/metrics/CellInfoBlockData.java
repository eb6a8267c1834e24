/*
 * Holds cell readings for GSM, WCDMA, LTE and NR as 28 maps, plus scalar signal fields that start
 * at Integer.MAX_VALUE. Only the maps decide hasData, which reports data once any one of them
 * holds an entry. The scalar fields are volatile so that a write on one thread is seen by a reader
 * on another without locking.
 */
package app.metrics;

import java.util.HashMap;

public final class CellInfoBlockData implements BlockData {

  /**
   * The four cell maps use different key and value types: GSM and WCDMA map long to string, LTE
   * maps string to integer, and NR maps integer to integer.
   */
  public final HashMap<Long, String> gsmCellMap = new HashMap<>();
  public final HashMap<Long, String> wcdmaCellMap = new HashMap<>();
  public final HashMap<String, Integer> lteCellMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrCellMap = new HashMap<>();
  /**
   * Signal, band, carrier, type, state and level each have one integer-to-integer map per network
   * type, 24 maps in all.
   */
  public final HashMap<Integer, Integer> gsmSignalMap = new HashMap<>();
  public final HashMap<Integer, Integer> wcdmaSignalMap = new HashMap<>();
  public final HashMap<Integer, Integer> lteSignalMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrSignalMap = new HashMap<>();
  public final HashMap<Integer, Integer> gsmBandMap = new HashMap<>();
  public final HashMap<Integer, Integer> wcdmaBandMap = new HashMap<>();
  public final HashMap<Integer, Integer> lteBandMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrBandMap = new HashMap<>();
  public final HashMap<Integer, Integer> gsmCarrierMap = new HashMap<>();
  public final HashMap<Integer, Integer> wcdmaCarrierMap = new HashMap<>();
  public final HashMap<Integer, Integer> lteCarrierMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrCarrierMap = new HashMap<>();
  public final HashMap<Integer, Integer> gsmTypeMap = new HashMap<>();
  public final HashMap<Integer, Integer> wcdmaTypeMap = new HashMap<>();
  public final HashMap<Integer, Integer> lteTypeMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrTypeMap = new HashMap<>();
  public final HashMap<Integer, Integer> gsmStateMap = new HashMap<>();
  public final HashMap<Integer, Integer> wcdmaStateMap = new HashMap<>();
  public final HashMap<Integer, Integer> lteStateMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrStateMap = new HashMap<>();
  public final HashMap<Integer, Integer> gsmLevelMap = new HashMap<>();
  public final HashMap<Integer, Integer> wcdmaLevelMap = new HashMap<>();
  public final HashMap<Integer, Integer> lteLevelMap = new HashMap<>();
  public final HashMap<Integer, Integer> nrLevelMap = new HashMap<>();

  /**
   * Integer.MAX_VALUE is the starting value for each reading. hasData never looks at these fields,
   * so setting one, such as gsmRssi to -70 while every map is empty, still leaves hasData false.
   */
  public volatile int gsmRssi = Integer.MAX_VALUE;
  public volatile int gsmBer = Integer.MAX_VALUE;
  public volatile int gsmLevel = Integer.MAX_VALUE;
  public volatile int gsmTimingAdvance = Integer.MAX_VALUE;
  /**
   * The CDMA, EVDO and TD-SCDMA readings have no matching maps.
   */
  public volatile int cdmaDbm = Integer.MAX_VALUE;
  public volatile int cdmaEcio = Integer.MAX_VALUE;
  public volatile int cdmaLevel = Integer.MAX_VALUE;
  public volatile int evdoSnr = Integer.MAX_VALUE;
  public volatile int tdscdmaRsrp = Integer.MAX_VALUE;
  public volatile int tdscdmaLevel = Integer.MAX_VALUE;
  public volatile int wcdmaRscp = Integer.MAX_VALUE;
  public volatile int lteRsrp = Integer.MAX_VALUE;
  public volatile int lteRsrq = Integer.MAX_VALUE;
  public volatile int lteRssnr = Integer.MAX_VALUE;
  public volatile int lteCqi = Integer.MAX_VALUE;
  public volatile int lteRssi = Integer.MAX_VALUE;
  public volatile int lteLevel = Integer.MAX_VALUE;
  public volatile int lteTimingAdvance = Integer.MAX_VALUE;
  public volatile int nrSsSinr = Integer.MAX_VALUE;
  public volatile int nrSsRsrq = Integer.MAX_VALUE;
  public volatile int nrSsRsrp = Integer.MAX_VALUE;
  public volatile int nrCsiSinr = Integer.MAX_VALUE;
  public volatile int nrCsiRsrq = Integer.MAX_VALUE;
  public volatile int nrCsiRsrp = Integer.MAX_VALUE;
  public volatile int nrLevel = Integer.MAX_VALUE;

  /**
   * Every map starts empty, so a new instance reports no data.
   */
  public CellInfoBlockData() {}

  @Override
  public boolean hasData() {
    // Each nested check passes only when its map is null or empty. Reaching the innermost return
    // therefore requires all 28 maps to be empty, and the first non-empty map skips the rest of
    // the chain and goes to the final return true.
    if (gsmCellMap == null || gsmCellMap.isEmpty()) {
      if (wcdmaCellMap == null || wcdmaCellMap.isEmpty()) {
        if (lteCellMap == null || lteCellMap.isEmpty()) {
          if (nrCellMap == null || nrCellMap.isEmpty()) {
            if (gsmSignalMap == null || gsmSignalMap.isEmpty()) {
              if (wcdmaSignalMap == null || wcdmaSignalMap.isEmpty()) {
                if (lteSignalMap == null || lteSignalMap.isEmpty()) {
                  if (nrSignalMap == null || nrSignalMap.isEmpty()) {
                    if (gsmBandMap == null || gsmBandMap.isEmpty()) {
                      if (wcdmaBandMap == null || wcdmaBandMap.isEmpty()) {
                        if (lteBandMap == null || lteBandMap.isEmpty()) {
                          if (nrBandMap == null || nrBandMap.isEmpty()) {
                            if (gsmCarrierMap == null || gsmCarrierMap.isEmpty()) {
                              if (wcdmaCarrierMap == null || wcdmaCarrierMap.isEmpty()) {
                                if (lteCarrierMap == null || lteCarrierMap.isEmpty()) {
                                  if (nrCarrierMap == null || nrCarrierMap.isEmpty()) {
                                    if (gsmTypeMap == null || gsmTypeMap.isEmpty()) {
                                      if (wcdmaTypeMap == null || wcdmaTypeMap.isEmpty()) {
                                        if (lteTypeMap == null || lteTypeMap.isEmpty()) {
                                          if (nrTypeMap == null || nrTypeMap.isEmpty()) {
                                            if (gsmStateMap == null || gsmStateMap.isEmpty()) {
                                              if (wcdmaStateMap == null || wcdmaStateMap.isEmpty()) {
                                                if (lteStateMap == null || lteStateMap.isEmpty()) {
                                                  if (nrStateMap == null || nrStateMap.isEmpty()) {
                                                    if (gsmLevelMap == null || gsmLevelMap.isEmpty()) {
                                                      if (wcdmaLevelMap == null
                                                          || wcdmaLevelMap.isEmpty()) {
                                                        if (lteLevelMap == null
                                                            || lteLevelMap.isEmpty()) {
                                                          if (nrLevelMap == null
                                                              || nrLevelMap.isEmpty()) {
                                                            // Reached only when all 28 maps are null or empty.
                                                            return false;
                                                          }
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Reached as soon as any one map has an entry, for example a single key in nrBandMap.
    return true;
  }
}
