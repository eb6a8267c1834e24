package com.bradania.android.sdk.Public.Model;

/**
 * One SIM's serving cell as a test result reports it (PState.getSCellInfo). cellId is -1 and
 * channelNumber Integer.MAX_VALUE when no serving cell was seen.
 */
public class SCellInfo {
    public final int subscriptionId;
    public final String networkOperator;
    public final String networkType;
    public final String cellType;
    public final long cellId;
    public final int channelNumber;

    public SCellInfo(int subscriptionId, String networkOperator, String networkType, String cellType, long cellId, int channelNumber) {
        this.subscriptionId = subscriptionId;
        this.networkOperator = networkOperator;
        this.networkType = networkType;
        this.cellType = cellType;
        this.cellId = cellId;
        this.channelNumber = channelNumber;
    }

    @Override
    public String toString() {
        return "SCellInfo{subId=" + subscriptionId + ", operator=" + networkOperator + ", networkType=" + networkType
                + ", cell=" + cellType + " " + cellId + ", channel=" + channelNumber + "}";
    }
}
