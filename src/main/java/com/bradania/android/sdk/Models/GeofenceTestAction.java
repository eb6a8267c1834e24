/*
 * Holds one geofence test action record: a job id, a grid index, a command id and a timestamp.
 * Gson serialises it under short JSON keys.
 */
package com.bradania.android.sdk.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GeofenceTestAction {
    @SerializedName("idJ")
    @Expose
    private String idJob;

    @SerializedName("gInd")
    @Expose
    private String gridIndex;

    @SerializedName("idC")
    @Expose
    private String idCommand;

    /**
     * A primitive long, so it reads as 0 when the key is absent from the JSON.
     */
    @SerializedName("t")
    @Expose
    private long timestamp;

    /**
     * Gson can call this no-argument constructor when it builds the object. Fields not present in
     * the JSON keep null or 0.
     */
    public GeofenceTestAction() {}

    public GeofenceTestAction(String idJob, String gridIndex, String idCommand, long timestamp) {
        this.idJob = idJob;
        this.gridIndex = gridIndex;
        this.idCommand = idCommand;
        this.timestamp = timestamp;
    }

    public String getIdJob() {
        return idJob;
    }

    public void setIdJob(String idJob) {
        this.idJob = idJob;
    }

    public String getGridIndex() {
        return gridIndex;
    }

    public void setGridIndex(String gridIndex) {
        this.gridIndex = gridIndex;
    }

    public String getIdCommand() {
        return idCommand;
    }

    public void setIdCommand(String idCommand) {
        this.idCommand = idCommand;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes, and a null field appears as 'null'.
        return "GeofenceTestAction{" +
                "idJob='" + idJob + '\'' +
                ", gridIndex='" + gridIndex + '\'' +
                ", idCommand='" + idCommand + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
