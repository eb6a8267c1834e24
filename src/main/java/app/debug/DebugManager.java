/*
 * Keeps one shared instance that stores debug counters as a JSON record in the Room backup table,
 * starts background snapshot tasks, and posts raw debug text to the configured debug log URL.
 * Counter reads and updates lock on the instance, and DebugSnapshotTask takes the same lock while
 * it builds a snapshot, so a snapshot sees one consistent set of counters. The gson, database and
 * config fields are filled lazily on first use and shared with DebugSnapshotTask, which reads and
 * sets them directly. sendBackupToServer is static and uses none of that state.
 */
package app.debug;

import android.content.Context;

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import backup.LogEntry;
import http.HttpResult;
import api.ApiClient;
import app.config.AppConfig;
import net.ApiClientHolder;

public final class DebugManager {

    public Gson gson;
    public AppDatabase database;
    public Config config;
    public static DebugManager instance;

    /**
     * Creates the instance lazily; the second null check inside the class lock stops two racing
     * threads from each creating one.
     */
    public static DebugManager getInstance() {
        if (instance == null) {
            synchronized (DebugManager.class) {
                if (instance == null) {
                    instance = new DebugManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both this method and increaseDebugCounter lock the same instance, and Java monitors are
     * reentrant, so the nested call does not block.
     */
    public final synchronized void increaseCounter(Context context, DebugCounters.Counter counter) {
        increaseDebugCounter(context, counter);
    }

    // The name BackupWorker, ProbeCommandsManager, SpeedTestRunner and the passive thread call.
    public final void incrementCounter(Context context, DebugCounters.Counter counter) {
        increaseCounter(context, counter);
    }

    /**
     * The caller's thread id is read before the new thread starts, so the snapshot records which
     * thread asked for it rather than the worker's id. Each call starts a fresh, unpooled thread,
     * and a null context returns without doing anything.
     */
    public final void startSnapshot(Context context, DebugEvent event, String message) {
        if (context == null) {
            return;
        }

        int currentTid = android.os.Process.myTid();
        Thread thread = new Thread(new DebugSnapshotTask(currentTid, context, event, this, message));
        thread.start();
    }

    /**
     * With no stored record this returns a new DebugCounters rather than null; otherwise it
     * returns the parsed JSON of the stored record.
     */
    public final synchronized DebugCounters getDebugCounters(Context context) {
        if (gson == null) {
            gson = new Gson();
        }
        if (database == null) {
            database = AppDatabase.getInstance(context);
        }
        LogEntry backupData;

        backupData = database.backupDao().getDebugCounter();
        DebugCounters counters = new DebugCounters();
        if (backupData != null) {
            counters = gson.fromJson(backupData.data, DebugCounters.class);
            EDebug.log("#DEBUG#:getDebugCountersObj: JSON -> " + backupData.id
                    + " | " + backupData.type + " | " + backupData.timestamp + " | " + backupData.data);
        } else {
            EDebug.log("#DEBUG#:getDebugCountersObj: backupData == null");
        }
        return counters;
    }

    /**
     * Read-modify-write of the persisted counter record under the instance lock, so two concurrent
     * increments cannot both read the same old value and lose an update. For example, stored JSON
     * with sentLogS 4 and counter SENT_LOG_S is written back with sentLogS 5. Any exception,
     * including a database failure, is logged and swallowed, so that increment is lost.
     */
    public final synchronized void increaseDebugCounter(Context context, DebugCounters.Counter counter) {
        try {
            if (gson == null) {
                gson = new Gson();
            }
            if (database == null) {
                database = AppDatabase.getInstance(context);
            }
            LogEntry finalData;
            EDebug.log("RDebug:: increaseDebugCounter(): " + counter + " | +1");

            // Load current counters
            LogEntry backupData = database.backupDao().getDebugCounter();
            DebugCounters counters = new DebugCounters();
            if (backupData != null) {
                counters = gson.fromJson(backupData.data, DebugCounters.class);
            }

            // A counter value with no case here changes nothing, but the record is still rewritten
            // with a new timestamp.
            switch (counter) {
                case DB_LOG_S:
                    counters.setDbLogS(counters.getDbLogS() + 1L);
                    break;
                case DB_LOG_PM:
                    counters.setDbLogPM(counters.getDbLogPM() + 1L);
                    break;
                case DB_LOG_C:
                    counters.setDbLogC(counters.getDbLogC() + 1L);
                    break;
                case SENT_LOG_S:
                    counters.setSentLogS(counters.getSentLogS() + 1L);
                    break;
                case SENT_LOG_PM:
                    counters.setSentLogPM(counters.getSentLogPM() + 1L);
                    break;
                case SENT_LOG_C:
                    counters.setSentLogC(counters.getSentLogC() + 1L);
                    break;
                case DB_CLEAR_LOG_S:
                    counters.setDbClearLogS(counters.getDbClearLogS() + 1L);
                    break;
                case DB_CLEAR_LOG_C:
                    counters.setDbClearLogC(counters.getDbClearLogC() + 1L);
                    break;
                case DB_CLEAR_LOG_PM:
                    counters.setDbClearLogPM(counters.getDbClearLogPM() + 1L);
                    break;
            }

            // Save
            finalData = new LogEntry();
            finalData.timestamp = System.currentTimeMillis();
            finalData.type = "debugCounters";
            finalData.data = gson.toJson(counters);
            LogEntry[] finalArr = {finalData};
            // The delete runs before the insert so the new record replaces the previous one
            // instead of being added alongside it.
            database.backupDao().deleteDebugCounters();
            database.backupDao().insertAll(finalArr);
            EDebug.log("#DEBUG#:incrementDebugCounter: " + counter + " :: JSON -> " + finalData.id
                    + " | " + finalData.type + " | " + finalData.timestamp + " | " + finalData.data);
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
    }

    /**
     * Runs synchronously on the calling thread, because execute() blocks until the response
     * arrives, so it must not be called from the Android main thread. Returns true only for HTTP
     * 200; any other status, or an exception, which is mapped to a non-200 code, yields false.
     */
    public static boolean sendBackupToServer(String data) {
        EDebug.log("RDebug::sendBackupToLogDebug: RESULT -> " + data);

        if (ApiClientHolder.instance == null) {
            synchronized (ApiClientHolder.class) {
                if (ApiClientHolder.instance == null) {
                    ApiClientHolder.instance = new ApiClientHolder(0);
                }
            }
        }
        ApiClient apiClient = (ApiClient) ApiClientHolder.instance.client;
        RequestBody body = RequestBody.create(ApiClient.MEDIA_TYPE, data);
        Request request = new Request.Builder().url(AppConfig.debugLogUrl).post(body)
                .build();
        EDebug.log("NetHelper::POST URL: " + AppConfig.debugLogUrl);
        EDebug.log("NetHelper::POST BODY: " + data);
        HttpResult result;
        try {
            Response response = apiClient.httpClient.newCall(request).execute();
            result = new HttpResult(response.body().string(), response.code());
        } catch (Exception e) {
            EDebug.logThrowable(e);
            result = new HttpResult((Object) e.getMessage(), 11);
        }
        EDebug.log("RDebug::sendBackupToLogDebug: STATUS -> " + (result.code == 200));
        return result.code == 200;
    }
}
