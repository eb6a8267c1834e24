package com.bradania.android.sdk.Models;

import java.util.ArrayList;

/**
 * The interval samples of the last speed test's transfer stages: as measured, and after outliers
 * were trimmed.
 */
public class SpeedTestSamples {
    public ArrayList<Long> downloadSamplesOriginal = new ArrayList<>();
    public ArrayList<Long> downloadSamplesSliced = new ArrayList<>();
    public ArrayList<Long> uploadSamplesOriginal = new ArrayList<>();
    public ArrayList<Long> uploadSamplesSliced = new ArrayList<>();
}
