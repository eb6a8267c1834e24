package app.metrics;

/**
 * MobilityAndHOs state of one subscription: the current and previous serving cell, channel and
 * network type, and the handover counters that CellStateModule.updateMobilityCounters derives
 * from them.
 */
public final class HandoverStats implements BlockData {
  public int networkType;
  public int callState;
  public int dataState;
  public long cellId;
  public int channelNumber;
  public long previousCellId;
  public int previousChannelNumber;
  public int previousNetworkType;

  public int voiceIntraFreqHoGsm;
  public int voiceIntraFreqHo3g;
  public int voiceIntraFreqHoLte;
  public int dataIntraFreqHoGsm;
  public int dataIntraFreqHo3g;
  public int dataIntraFreqHoLte;
  public int voiceInterFreqHo3g;
  public int voiceInterFreqHoLte;
  public int dataInterFreqHo3g;
  public int dataInterFreqHoLte;
  public int voiceInterRatHo2g3g;
  public int voiceInterRatHo3g2g;
  public int srvcc4g2g;
  public int srvcc4g3g;
  public int dataInterRatHo2g3g;
  public int dataInterRatHo2g4g;
  public int dataInterRatHo3g2g;
  public int dataInterRatHo3g4g;
  public int dataInterRatHo4g2g;
  public int dataInterRatHo4g3g;

  @Override
  public boolean hasData() {
    return voiceIntraFreqHoGsm + voiceIntraFreqHo3g + voiceIntraFreqHoLte + dataIntraFreqHoGsm
        + dataIntraFreqHo3g + dataIntraFreqHoLte + voiceInterFreqHo3g + voiceInterFreqHoLte
        + dataInterFreqHo3g + dataInterFreqHoLte + voiceInterRatHo2g3g + voiceInterRatHo3g2g
        + srvcc4g2g + srvcc4g3g + dataInterRatHo2g3g + dataInterRatHo2g4g + dataInterRatHo3g2g
        + dataInterRatHo3g4g + dataInterRatHo4g2g + dataInterRatHo4g3g > 0;
  }
}
