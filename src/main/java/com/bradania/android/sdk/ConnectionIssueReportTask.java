package com.bradania.android.sdk;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Room.AppDatabase;

import org.json.JSONObject;

import java.util.HashMap;

import app.debug.SdkPreferences;
import backup.LogEntry;

/**
 * The SDK's connection-issue report (BradaniaSDK.reportConnectionIssue), run
 * on its own thread. It posts the report to the results server's /logCI
 * (SdkPreferences.sendIssueReport); one that can't be sent is kept in the backup table as
 * "logConnectionIssue" for BackupWorker to resend, and the listener hears the error.
 */
public final class ConnectionIssueReportTask implements Runnable {
    private final SdkPreferences preferences;
    private final IReportConnectionIssue listener;
    private final int issueType;
    private final HashMap<String, Object> additionalData;
    private final String description;
    private final String details;

    public ConnectionIssueReportTask(SdkPreferences preferences, IReportConnectionIssue listener, int issueType, HashMap<String, Object> additionalData,
                String description, String details) {
        this.preferences = preferences;
        this.listener = listener;
        this.issueType = issueType;
        this.additionalData = additionalData;
        this.description = description;
        this.details = details;
    }

    @Override
    public void run() {
        try {
            JSONObject report = new JSONObject();
            report.put("uniqueID", preferences.getUniqueId());
            report.put("customerID", preferences.getCustomerId());
            report.put("customerTag", preferences.getCustomerTag());
            report.put("issueType", issueType);
            report.put("description", description);
            report.put("details", details);
            report.put("timestamp", System.currentTimeMillis());
            if (additionalData != null) {
                report.put("additionalData", new JSONObject(additionalData));
            }
            if (preferences.sendIssueReport(0, report.toString())) {
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }
            LogEntry entry = new LogEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.type = "logConnectionIssue";
            entry.data = report.toString();
            AppDatabase.getInstance(preferences.context).backupDao().insertAll(entry);
            if (listener != null) {
                listener.onError("Report not sent; kept for the next backup run");
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
            if (listener != null) {
                listener.onError(String.valueOf(e.getMessage()));
            }
        }
    }
}
