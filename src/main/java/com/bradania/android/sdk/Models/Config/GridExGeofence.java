package com.bradania.android.sdk.Models.Config;

/** A grid cell of a job: its origin corner, its size in metres and its index "x:y". */
public class GridExGeofence extends ExGeofence {
    private final String gridIndex;

    public GridExGeofence(String id, double lat, double lon, long gridSize, String gridIndex) {
        super(id, lat, lon, gridSize);
        this.gridIndex = gridIndex;
    }

    public String getGridIndex() {
        return gridIndex;
    }
}
