package app.metrics;

/**
 * One cell of a telephony snapshot as NeighborVisibility reads it, before it is merged into a
 * PCellInfo. Integer.MAX_VALUE or null marks a value the platform did not report.
 */
public final class CellInfoRecord {
  public boolean isPrimaryServing;
  public boolean isSecondaryServing;
  public boolean isRegistered;
  public String rat = "";
  public long cellId = Integer.MAX_VALUE;
  public int arfcn = Integer.MAX_VALUE;
  public int lac = Integer.MAX_VALUE;
  public int tac = Integer.MAX_VALUE;
  public int mcc = Integer.MAX_VALUE;
  public int mnc = Integer.MAX_VALUE;
  public String mccStr;
  public String mncStr;
  public Integer nrPci;
  public Integer gsmBsic;
  public Integer ltePci;
  public Integer cdmaNetworkId;
  public Integer cdmaSystemId;
  public Integer wcdmaPsc;
  public Integer tdscdmaCpid;
  public int gsmRssi = Integer.MAX_VALUE;
  public Integer gsmBer;
  public Integer gsmLevel;
  public Integer gsmTimingAdvance;
  public Integer cdmaDbm;
  public Integer cdmaEcio;
  public Integer evdoSnr;
  public Integer cdmaLevel;
  public Integer wcdmaRscp;
  public Integer tdscdmaRscp;
  public Integer tdscdmaLevel;
  public Integer lteRsrp;
  public Integer lteRsrq;
  public Integer lteRssnr;
  public Integer lteCqi;
  public Integer lteRssi;
  public Integer lteLevel;
  public Integer lteTimingAdvance;
  public Integer nrSsSinr;
  public Integer nrSsRsrq;
  public Integer nrSsRsrp;
  public Integer nrCsiSinr;
  public Integer nrCsiRsrq;
  public Integer nrCsiRsrp;
  public Integer nrLevel;
}
