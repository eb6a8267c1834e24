package com.bradania.android.sdk.Models.Passive;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Receives the answer of TelephonyManager.requestCellInfoUpdate for
 * PCellInfo.getCellListSupportBGAndroid10: stores the fresh list in cells[0] and sets done[0], which
 * ends that method's wait.
 */
public final class CellInfoListener extends TelephonyManager.CellInfoCallback {
  public final List<CellInfo>[] cells;
  public final boolean[] done;

  public CellInfoListener(List<CellInfo>[] cells, boolean[] done) {
    this.cells = cells;
    this.done = done;
  }

  @Override
  public void onCellInfo(List<CellInfo> cellInfo) {
    cells[0] = cellInfo;
    done[0] = true;
  }
}
