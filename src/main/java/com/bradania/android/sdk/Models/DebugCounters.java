package com.bradania.android.sdk.Models;

/**
 * How many logs of each kind (S speed test, PM passive, C config probe) were stored, sent and
 * cleared. Kept as JSON in the "debugCounters" row and sent with the config request as "cnt".
 */
public class DebugCounters {
    public enum Counter {
        DB_LOG_S, DB_LOG_PM, DB_LOG_C, SENT_LOG_S, SENT_LOG_PM, SENT_LOG_C, DB_CLEAR_LOG_S, DB_CLEAR_LOG_C, DB_CLEAR_LOG_PM
    }

    private long dbLogS;
    private long dbLogPM;
    private long dbLogC;
    private long sentLogS;
    private long sentLogPM;
    private long sentLogC;
    private long dbClearLogS;
    private long dbClearLogC;
    private long dbClearLogPM;

    /** "S-PM-C" of the sent counts. */
    public String objSent2params() {
        return sentLogS + "-" + sentLogPM + "-" + sentLogC;
    }

    public String objDb2params() {
        return dbLogS + "-" + dbLogPM + "-" + dbLogC;
    }

    public String objDbClear2params() {
        return dbClearLogS + "-" + dbClearLogPM + "-" + dbClearLogC;
    }

    public long getDbLogS() { return dbLogS; }
    public void setDbLogS(long value) { dbLogS = value; }
    public long getDbLogPM() { return dbLogPM; }
    public void setDbLogPM(long value) { dbLogPM = value; }
    public long getDbLogC() { return dbLogC; }
    public void setDbLogC(long value) { dbLogC = value; }
    public long getSentLogS() { return sentLogS; }
    public void setSentLogS(long value) { sentLogS = value; }
    public long getSentLogPM() { return sentLogPM; }
    public void setSentLogPM(long value) { sentLogPM = value; }
    public long getSentLogC() { return sentLogC; }
    public void setSentLogC(long value) { sentLogC = value; }
    public long getDbClearLogS() { return dbClearLogS; }
    public void setDbClearLogS(long value) { dbClearLogS = value; }
    public long getDbClearLogC() { return dbClearLogC; }
    public void setDbClearLogC(long value) { dbClearLogC = value; }
    public long getDbClearLogPM() { return dbClearLogPM; }
    public void setDbClearLogPM(long value) { dbClearLogPM = value; }
}
