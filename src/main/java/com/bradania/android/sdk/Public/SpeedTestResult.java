package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Public.Model.CellCoverageInfo;
import com.bradania.android.sdk.Public.Model.SCellInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The figures of a finished internet speed test; speeds in Mb/s, ping and jitter in ms. Built by
 * SpeedTestRunner through its Builder.
 */
public class SpeedTestResult implements Serializable {
    private final String testUUID = UUID.randomUUID().toString();
    private Date date;
    private Server server;
    private String indoorOutdoorStatus;
    public String UserIP;
    public String UserISP;
    private CellCoverageInfo cellCoverageInfo;
    private int ping;
    private int jitter;
    private float downloadSpeed;
    private float uploadSpeed;
    private long length;
    private double latitude;
    private double longitude;
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    private ArrayList<Long> downloadSamples = new ArrayList<>();
    private ArrayList<Long> uploadSamples = new ArrayList<>();
    private ArrayList<Double> pingToRouterSamples = new ArrayList<>();
    private ArrayList<Double> linkSpeedSamples = new ArrayList<>();
    private ArrayList<Integer> rssiSamples = new ArrayList<>();
    private ArrayList<Float> preTestPingSamples = new ArrayList<>();
    private ArrayList<Integer> downloadUsedThreadSamples = new ArrayList<>();
    private ArrayList<Integer> uploadUsedThreadSamples = new ArrayList<>();
    private Float downloadCrossTrafficSpeed;
    private Float uploadCrossTrafficSpeed;
    private Float downloadCrossTrafficTransferredMb;
    private Float uploadCrossTrafficTransferredMb;
    private String crossTrafficStatsErrors;
    private int downloadThreadsUsed;
    private int uploadThreadsUsed;
    private SpeedTestOptions testOptions;
    private String deviceInfo;
    private int connectionType;
    private String connectionTypeHuman;
    private String cityName;
    private ArrayList<SCellInfo> cellInfoList = new ArrayList<>();
    private Double packetLoss;
    private Double packetLossUL;
    private Double packetLossDL;

    /** A test counts as valid when both transfer stages measured a speed. */
    public boolean isValid() { return downloadSpeed > 0 && uploadSpeed > 0; }

    public String getTestUUID() { return testUUID; }
    public Date getDate() { return date; }
    public Server getServer() { return server; }
    public String getIndoorOutdoorStatus() { return indoorOutdoorStatus; }
    public CellCoverageInfo getCellCoverageInfo() { return cellCoverageInfo; }
    public Integer getPing() { return ping; }
    public Integer getJitter() { return jitter; }
    public Float getDownloadSpeed() { return downloadSpeed; }
    public Float getUploadSpeed() { return uploadSpeed; }
    public long getLength() { return length; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getDownloadTransferredMb() { return downloadTransferredMb; }
    public double getUploadTransferredMb() { return uploadTransferredMb; }
    public ArrayList<Long> getDownloadSamples() { return downloadSamples; }
    public ArrayList<Long> getUploadSamples() { return uploadSamples; }
    public ArrayList<Double> getPingToRouterSamples() { return pingToRouterSamples; }
    public ArrayList<Double> getLinkSpeedSamples() { return linkSpeedSamples; }
    public ArrayList<Integer> getRSSISamples() { return rssiSamples; }
    public ArrayList<Float> getPreTestPingSamples() { return preTestPingSamples; }
    public ArrayList<Integer> getDownloadUsedThreadSamples() { return downloadUsedThreadSamples; }
    public ArrayList<Integer> getUploadUsedThreadSamples() { return uploadUsedThreadSamples; }
    public Float getDownloadCrossTrafficSpeed() { return downloadCrossTrafficSpeed; }
    public Float getUploadCrossTrafficSpeed() { return uploadCrossTrafficSpeed; }
    public Float getDownloadCrossTrafficTransferredMb() { return downloadCrossTrafficTransferredMb; }
    public Float getUploadCrossTrafficTransferredMb() { return uploadCrossTrafficTransferredMb; }
    public String getCrossTrafficStatsErrors() { return crossTrafficStatsErrors; }
    public int getDownloadThreadsUsed() { return downloadThreadsUsed; }
    public int getUploadThreadsUsed() { return uploadThreadsUsed; }
    public SpeedTestOptions getTestOptions() { return testOptions; }
    public String getDeviceInfo() { return deviceInfo; }
    public int getConnectionType() { return connectionType; }
    public String getConnectionTypeHuman() { return connectionTypeHuman; }
    public String getCityName() { return cityName; }
    public ArrayList<SCellInfo> getCellInfoList() { return cellInfoList; }
    public Double getPacketLoss() { return packetLoss; }
    public Double getPacketLossUL() { return packetLossUL; }
    public Double getPacketLossDL() { return packetLossDL; }

    public static class Builder {
        private final SpeedTestResult r = new SpeedTestResult();

        public Builder(Context context) {
        }

        public Builder date(Date v) { r.date = v; return this; }
        public Builder targetServer(Server v) { r.server = v; return this; }
        public Builder indoorOutdoorStatus(Object v) { r.indoorOutdoorStatus = v == null ? null : String.valueOf(v); return this; }
        public Builder setUserIP(String v) { r.UserIP = v; return this; }
        public Builder setUserISP(String v) { r.UserISP = v; return this; }
        public Builder cellCoverageInfo(CellCoverageInfo v) { r.cellCoverageInfo = v; return this; }
        public Builder ping(int v) { r.ping = v; return this; }
        public Builder jitter(int v) { r.jitter = v; return this; }
        public Builder downloadSpeed(float v) { r.downloadSpeed = v; return this; }
        public Builder uploadSpeed(float v) { r.uploadSpeed = v; return this; }
        public Builder length(long v) { r.length = v; return this; }
        public Builder latitude(double v) { r.latitude = v; return this; }
        public Builder longitude(double v) { r.longitude = v; return this; }
        public Builder downloadTransferredMb(double v) { r.downloadTransferredMb = v; return this; }
        public Builder uploadTransferredMb(double v) { r.uploadTransferredMb = v; return this; }
        public Builder downloadSamples(ArrayList<Long> v) { r.downloadSamples = v; return this; }
        public Builder uploadSamples(ArrayList<Long> v) { r.uploadSamples = v; return this; }
        public Builder pingToRouterSamples(ArrayList<Double> v) { r.pingToRouterSamples = v; return this; }
        public Builder linkSpeedSamples(ArrayList<Double> v) { r.linkSpeedSamples = v; return this; }
        public Builder RSSISamples(ArrayList<Integer> v) { r.rssiSamples = v; return this; }
        public Builder preTestPingSamples(ArrayList<Float> v) { r.preTestPingSamples = v; return this; }
        public Builder downloadUsedThreadSamples(ArrayList<Integer> v) { r.downloadUsedThreadSamples = v; return this; }
        public Builder uploadUsedThreadSamples(ArrayList<Integer> v) { r.uploadUsedThreadSamples = v; return this; }
        public Builder downloadCrossTrafficSpeed(Float v) { r.downloadCrossTrafficSpeed = v; return this; }
        public Builder uploadCrossTrafficSpeed(Float v) { r.uploadCrossTrafficSpeed = v; return this; }
        public Builder downloadCrossTrafficTransferredMb(Float v) { r.downloadCrossTrafficTransferredMb = v; return this; }
        public Builder uploadCrossTrafficTransferredMb(Float v) { r.uploadCrossTrafficTransferredMb = v; return this; }
        public Builder crossTrafficStatsErrors(String v) { r.crossTrafficStatsErrors = v; return this; }
        public Builder downloadThreadsUsed(int v) { r.downloadThreadsUsed = v; return this; }
        public Builder uploadThreadsUsed(int v) { r.uploadThreadsUsed = v; return this; }
        public Builder testOptions(SpeedTestOptions v) { r.testOptions = v; return this; }
        public Builder deviceInfo(String v) { r.deviceInfo = v; return this; }
        public Builder connectionType(int v) { r.connectionType = v; return this; }
        public Builder connectionTypeHuman(String v) { r.connectionTypeHuman = v; return this; }
        public Builder cityName(String v) { r.cityName = v; return this; }
        public Builder cellInfoList(ArrayList<SCellInfo> v) { r.cellInfoList = v; return this; }
        public Builder packetLoss(Double v) { r.packetLoss = v; return this; }
        public Builder packetLossUL(Double v) { r.packetLossUL = v; return this; }
        public Builder packetLossDL(Double v) { r.packetLossDL = v; return this; }

        public SpeedTestResult build() {
            return r;
        }
    }
}
