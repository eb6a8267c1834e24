package com.bradania.android.sdk.Public.Model;

import java.io.Serializable;

/**
 * The serving cell's coverage figures at the end of a speed test.
 */
public class CellCoverageInfo implements Serializable {
    public Integer signalLevel;
    public Integer signalQuality;
    public Integer lac;
    public Integer snr;
    public Integer pci;
    public Integer channelNumber;
    public Long cellId;
    public Integer mcc;
    public Integer mnc;
}
