package app.metrics;

/**
 * PacketTrafficAndQuality counters of one subscription: samples per data-connection state and,
 * while connected, per download and upload speed grade.
 */
public final class PacketStats implements BlockData {
  public int psConnected;
  public int psConnecting;
  public int psDisconnected;
  public int psSuspended;
  public int psUnknown;
  public int dlMipExcel;
  public int dlMipGood;
  public int dlMipMod;
  public int dlMipPoor;
  public int ulMipExcel;
  public int ulMipGood;
  public int ulMipMod;
  public int ulMipPoor;

  @Override
  public boolean hasData() {
    return psConnected + psConnecting + psDisconnected + psSuspended + psUnknown > 0;
  }
}
