package com.bradania.android.sdk.Models.Probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of ProbeCommands.runPing: the round trip of each reply in ms, how many requests were
 * sent, and the hop that answered "Time to live exceeded" (null when none did).
 */
public class Ping {
    public List<Double> Times = new ArrayList<>();
    public int Sent;
    public String From;
}
