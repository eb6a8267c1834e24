/*
 * Retries delivery of measurement records that earlier sends left in the local Room table, run as
 * a WorkManager job. doWork checks that sending is allowed on the current network unless forced,
 * loads every stored LogEntry, drops records older than seven days, and hands each remaining
 * record to the sender for its type string. A record is deleted from the table only after its
 * sender reports success. Passive records are gathered instead and posted in JSON batches through
 * PassiveWorker.sendLogPM. The run ends by storing its finish time in SdkPreferences.
 */
package com.bradania.android.sdk.Workers;

import app.config.AppConfig;

import dao.LogDao;
import backup.LogEntry;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import java.util.ArrayList;
import java.util.List;

import speedtest.SpeedTestRunner;

import speedtest2.WifiSpeedTest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.probe.ProbeCommandsManager;

import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

/**
 * Worker which is re-sending failed logs
 * 1. Logs From BD (sending to server - delete from DB)
 */

public class BackupWorker extends Worker {

    /**
     * Sets the batch size for passive records. For example, 250 records are posted after indexes
     * 99, 199 and 249, giving batches of 100, 100 and 50.
     */
    public final int batchSize = 100;        // Number of samples to send to server in PM request

    public BackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }

    /**
     * Every path returns success, including the early network exit and any Throwable caught below,
     * so WorkManager does not retry this job. Records that were not delivered stay in the table
     * for the next run.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            EDebug.log("BackupWorker - STARTED");

            DebugManager.getInstance().startSnapshot(context, DebugEvent.BACKUP_WORKER_START, null);

            // The gate passes when the input flag IS_FORCE_KEY is set, when the app config allows
            // cellular, or when Wi-Fi is connected. The run ends without touching the table only
            // when all three fail.
            if (!getInputData().getBoolean("IS_FORCE_KEY", false)
                    && !AppConfig.getInstance(context).allowCellular
                    && !NetworkUtils.isConnectedWifi(context)) {
                EDebug.log("! BackupWorker: isConnectedWifi == false");
                return Result.success();
            }

            LogDao logDao = AppDatabase.getInstance(context).backupDao();
            List<LogEntry> all;
            // Loading the whole table can exhaust memory. Each retry first prunes by timestamp, a
            // week back and then three days back, to shrink the result. A third OutOfMemoryError
            // is not caught here and falls to the outer Throwable handler.
            try {
                all = logDao.getAll();
            } catch (OutOfMemoryError e) {
                // Delete entries older than a week
                logDao.deleteOlderThan(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7);
                try {
                    all = logDao.getAll();
                } catch (OutOfMemoryError e2) {
                    // Delete entries older than 3 days
                    logDao.deleteOlderThan(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 3);
                    all = logDao.getAll();
                }

            }

            List<LogEntry> passiveLogList = new ArrayList<>();
            EDebug.log("===== DATA FROM DB ======");
            // Records are handled one at a time. A sender that returns false leaves its record in
            // place for a later run, and a type string not matched below stays until it ages past
            // seven days.
            for (LogEntry log : all) {
                EDebug.log(log.timestamp + "|" + log.type);
                long timePassed = System.currentTimeMillis() - log.timestamp;
                // 604800000 ms is 7 × 24 × 60 × 60 × 1000, that is 7 days. Expired records are
                // deleted whatever their type, and only the logC, logS and logPassive types also
                // bump a clear counter in DebugManager.
                if (timePassed > 604800000L) {
                    // Remove sample older than 7 days
                    EDebug.log("Removing sample...");
                    DebugCounters.Counter counter = null;
                    if (log.type.contentEquals("logC")) {
                        counter = DebugCounters.Counter.DB_CLEAR_LOG_C;
                    } else if (log.type.contentEquals("logS")) {
                        counter = DebugCounters.Counter.DB_CLEAR_LOG_S;
                    } else if (log.type.contentEquals("logPassive")) {
                        counter = DebugCounters.Counter.DB_CLEAR_LOG_PM;
                    }
                    if (counter != null) {
                        DebugManager.getInstance().incrementCounter(context, counter);
                    }
                    logDao.delete(log);
                } else {
                    // Each branch below deletes only after its sender returns true, and each
                    // sender receives the stored data string as is.
                    if (log.type.contentEquals("logA")) {
                        if (probe.AkamaiTest.d(context, log.data)) {
                            logDao.delete(log);
                        }
                    } else if (log.type.contentEquals("logConnectionIssue")) {
                        if (new SdkPreferences(context).sendIssueReport(0, log.data)) {
                            logDao.delete(log);
                        }
                    } else if (log.type.contentEquals("logC")) {
                        if (ProbeCommandsManager.sendBackupToLogC(context, log.data)) {
                            logDao.delete(log);
                        }
                    } else if (log.type.contentEquals("logS")) {
                        if (SpeedTestRunner.sendBackupLogs(context, log.data)) {
                            logDao.delete(log);
                        }
                    } else if (log.type.contentEquals("logW")) {
                        if (WifiSpeedTest.sendBackupLog(context, log.data)) {
                            logDao.delete(log);
                        }
                    } else if (log.type.contentEquals("logPassive")) {
                        // Passive records are not sent one by one here; they are posted together
                        // in the batch loop below.
                        passiveLogList.add(log);
                    } else if (log.type.contentEquals("logSdkDebug")) {
                        long timePassedDebug = System.currentTimeMillis() - log.timestamp;
                        if (timePassedDebug > 604800000L) {
                            // Delete if older than week
                            logDao.delete(log);
                        } else {
                            if (DebugManager.sendBackupToServer(log.data)) {
                                logDao.delete(log);
                            }
                        }
                    }
                }
            }

            EDebug.log("BackupWorker: passiveLogList size -> " + passiveLogList.size());

            // Send passive logs in batches
            if(!passiveLogList.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                List<LogEntry> allowedToDeleteLogs = new ArrayList<>();
                // A record whose data is not valid JSON is logged and left out of both the array
                // and the delete list, so it stays in the table until the age check removes it.
                for (int i = 0; i < passiveLogList.size(); i++) {
                    try {
                        JSONObject jsonObject = new JSONObject(passiveLogList.get(i).data);
                        jsonArray.put(jsonObject);
                        allowedToDeleteLogs.add(passiveLogList.get(i));
                    } catch (JSONException e) {
                        EDebug.logThrowable(e);
                    }

                    // Sends when the batch is full or at the last index, so a partial final batch
                    // is still posted.
                    if ((i + 1) % batchSize == 0 || i == passiveLogList.size() - 1) {
                        EDebug.log("BackupWorker:SENDING: i = " + i);
                        if (PassiveWorker.sendLogPM(context, jsonArray.toString())) {
                            // Only the records parsed into this batch are deleted. A failed post
                            // keeps all of them for the next run.
                            logDao.delete(allowedToDeleteLogs.toArray(new LogEntry[allowedToDeleteLogs.size()]));
                            EDebug.log("BackupWorker:SENT");

                            Bundle fResult = new Bundle();
                            fResult.putString("state", "BW_SENT_PM");
                            NetworkUtils.sendStateBroadcast(context, fResult);
                        } else {
                            EDebug.log("@ BackupWorker: SENDING - FAILED!");
                        }
                        // Both collections are reset after every send attempt, whether it
                        // succeeded or not, so each batch holds only its own records.
                        allowedToDeleteLogs.clear();
                        jsonArray = new JSONArray();  // Clear JSON array
                    }
                }
            }

            // save latest BackupWorker timestamp
            SdkPreferences sdkPreferences = SdkPreferences.getInstance(context);
            long timestamp = System.currentTimeMillis();
            EDebug.logFormat("PREF:setLatestBackupWorkerTimestamp: %d", timestamp);
            // Reached only when the run passes the network gate and nothing above throws, even if
            // some individual sends failed.
            sdkPreferences.putLong(timestamp, "LATEST_BACKUP_WORK_TIMESTAMP");

            EDebug.log("BackupWorker - FINISHED");

        } catch (Throwable e) {
            EDebug.logThrowable(e);
        }

        return Result.success();
    }

}
