package com.bradania.android.sdk.Models.Config;

import java.util.List;

/**
 * A config job: its commands run in grid cells of gridSize metres inside the test areas (or the
 * whole country), outside the ignore areas, for the listed apps, SDK versions and countries.
 */
public class Job {
    private String id;
    private List<TestArea> testAreas;
    private List<IgnoreArea> ignoreAreas;
    private long gridSize;
    private List<Command> commands;
    private List<String> appIds;
    private List<String> sdkVersions;
    private List<String> countries;
    public Double hourlyFrequency;

    public String getId() {
        return id;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }

    public List<String> getCountries() {
        return countries;
    }
}
