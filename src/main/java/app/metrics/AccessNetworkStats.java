package app.metrics;

/**
 * DominatingNetworks counters of one subscription: samples per access network while idle, in a
 * voice call, with data, or with voice and data at once.
 */
public final class AccessNetworkStats implements BlockData {
  public int gsmIdle;
  public int gsmVoice;
  public int gsmData;
  public int threeGIdle;
  public int threeGVoice;
  public int threeGData;
  public int lteIdle;
  public int lteVoice;
  public int lteData;
  public int fiveGIdle;
  public int fiveGVoice;
  public int fiveGData;
  public int wifiIdle;
  public int wifiData;
  public int lteVoiceAndData;
  public int hspapVoiceAndData;
  public int hspaVoiceAndData;
  public int fiveGVoiceAndData;
  public int threeGVoiceAndData;
  public int gsmVoiceAndData;

  @Override
  public boolean hasData() {
    return gsmIdle + gsmVoice + gsmData + threeGIdle + threeGVoice + threeGData + lteIdle + lteVoice
        + lteData + fiveGIdle + fiveGVoice + fiveGData + wifiIdle + wifiData + lteVoiceAndData
        + hspapVoiceAndData + hspaVoiceAndData + fiveGVoiceAndData + threeGVoiceAndData
        + gsmVoiceAndData > 0;
  }
}
