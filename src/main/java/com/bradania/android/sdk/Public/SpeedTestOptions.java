package com.bradania.android.sdk.Public;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Settings of an internet speed test. Speed test type 0 uploads by HTTP POST, 1 over a WebSocket
 * and 2 with server-sent events.
 */
public class SpeedTestOptions implements Serializable {
    private int downloadThreadsCount = 4;
    private int uploadThreadsCount = 4;
    private int additionalThreadsCount = 2;
    private int speedLimitForAdditionalThreadsMbps = 50;
    private int connectionTimeoutMs = 10000;
    private int downloadTimeMs = 10000;
    private int uploadTimeMs = 10000;
    private int downloadSampleTimeMs = 250;
    private int uploadSampleTimeMs = 250;
    private boolean validSlidingWindow = false;
    private int downloadValidSlidingWindowTimeMs = 2000;
    private int uploadValidSlidingWindowTimeMs = 2000;
    private int speedTestType = 0;
    private boolean sendResultsToBradaNia = true;

    public int getDownloadThreadsCount() { return downloadThreadsCount; }
    public int getUploadThreadsCount() { return uploadThreadsCount; }
    public int getAdditionalThreadsCount() { return additionalThreadsCount; }
    public int getSpeedLimitForAdditionalThreadsMbps() { return speedLimitForAdditionalThreadsMbps; }
    public int getConnectionTimeoutMs() { return connectionTimeoutMs; }
    public int getDownloadTimeMs() { return downloadTimeMs; }
    public int getUploadTimeMs() { return uploadTimeMs; }
    public int getDownloadSampleTimeMs() { return downloadSampleTimeMs; }
    public int getUploadSampleTimeMs() { return uploadSampleTimeMs; }
    public boolean isValidSlidingWindow() { return validSlidingWindow; }
    public int getDownloadValidSlidingWindowTimeMs() { return downloadValidSlidingWindowTimeMs; }
    public int getUploadValidSlidingWindowTimeMs() { return uploadValidSlidingWindowTimeMs; }
    public int getSpeedTestType() { return speedTestType; }
    public boolean isSendResultsToBradaNia() { return sendResultsToBradaNia; }

    public SpeedTestOptions setThreadsCount(int download, int upload) {
        downloadThreadsCount = download;
        uploadThreadsCount = upload;
        return this;
    }

    public SpeedTestOptions setTestTimeMs(int download, int upload) {
        downloadTimeMs = download;
        uploadTimeMs = upload;
        return this;
    }

    public SpeedTestOptions setSpeedTestType(int speedTestType) {
        this.speedTestType = speedTestType;
        return this;
    }

    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("DownloadThreads", downloadThreadsCount).put("UploadThreads", uploadThreadsCount)
                    .put("AdditionalThreads", additionalThreadsCount)
                    .put("SpeedLimitForAdditionalThreads", speedLimitForAdditionalThreadsMbps)
                    .put("ConnectionTimeout", connectionTimeoutMs).put("DownloadTime", downloadTimeMs)
                    .put("UploadTime", uploadTimeMs).put("DownloadSampleTime", downloadSampleTimeMs)
                    .put("UploadSampleTime", uploadSampleTimeMs).put("SpeedTestType", speedTestType);
            if (validSlidingWindow) {
                json.put("DownloadSlidingWindow", downloadValidSlidingWindowTimeMs)
                        .put("UploadSlidingWindow", uploadValidSlidingWindowTimeMs);
            }
        } catch (JSONException e) {
            EDebug.l(e);
        }
        return json;
    }
}
