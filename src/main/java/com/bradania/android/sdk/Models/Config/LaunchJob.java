package com.bradania.android.sdk.Models.Config;

import java.util.List;

/** Commands run at SDK start: all of them ("all") or one at random, with the given frequency. */
public class LaunchJob {
    List<String> appIds;
    public List<Command> commands;
    public String launchMode;
    public Double launchFrequency;
}
