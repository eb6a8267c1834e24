/*
 * Runs one probe cycle as a WorkManager job. First come a series of gates: probe permission, the
 * Wi-Fi-only setting, the background-testing preference, a disable flag and minimum battery level
 * in the cached config, and a ten-minute throttle. After these it records its start time, enqueues
 * a one-time PassiveWorker and starts location collection on a separate thread through TaskRunner.
 * doWork then polls the volatile isSuccess and isError flags every five seconds for up to five
 * minutes. On the way out, finishPassiveService2 broadcasts how long the passive service should
 * keep running, chosen from the network type and the mobile data already used. Once past the
 * gates, the job reports success only when isSuccess was set; a timeout or an error asks
 * WorkManager to retry.
 */
package com.bradania.android.sdk.Workers;

import app.config.AppConfig;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;

import app.task.TaskRunner;

import app.ui.CrashHandler;

import listener.ConfigWorkerRef;

import app.jobs.ConfigJobHelper;
import app.jobs.GeofenceHelper;

import passive.measure.CounterStore;

import app.debug.ConfigUtils;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

public class ConfigWorker extends Worker {

    public static int instanceCount = 1;

    /**
     * Set only once a PassiveWorker request has been enqueued in this run. finishPassiveService2
     * does nothing while it is false, so a run that never started the passive worker sends no
     * living-time message.
     */
    public boolean passiveStarted = false;

    /**
     * Both flags are volatile so the five-second polling loop in doWork sees writes made on other
     * threads. The TaskRunner thread started in startLocationUpdates holds a reference to this
     * worker. isError is also set here when the setup block throws.
     */
    public volatile boolean isSuccess = false;
    public volatile boolean isError = false;

    public ConfigWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }

    /**
     * Called by WorkManager when the job is stopped. It sends the same living-time message as the
     * end of doWork, so the passive service gets its finish timer even when this job is cut short.
     */
    @Override
    public void onStopped() {
        finishPassiveService2();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
            // Each gate below returns success, so a skipped run is not retried. Only runs that
            // reach the wait loop can end in retry.
            try {
                EDebug.log("ConfigWorker::Start()");

                // CRASH HANDLER - START
                Thread.setDefaultUncaughtExceptionHandler(
                        new CrashHandler(context, 1));

                // Common settings check

                if (!AppConfig.getInstance(context).isProbeAllowed) {
                    EDebug.log("ConfigWorker::doWork():ProbeConfig - permission denied");
                    Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
                    return Result.success();
                }
                if (AppConfig.getInstance(context).wifiOnlyTests && !NetworkUtils.isConnectedWifi(context)) {
                    EDebug.log("ConfigWorker::doWork():ProbeConfig - TestsWithWifiConnectionOnly");
                    return Result.success();
                }

                if (!SdkPreferences.getInstance(context).getBackgroundNetworkTests()) {
                    EDebug.log("ConfigWorker::doWork():BackgroundNetworkTesting:DISABLED");
                    return Result.success();
                }

                boolean isConfigDisabled = false;
                Config cachedConfig = SdkPreferences.getInstance(context).getGeofenceConfig();
                // The cached geofence config may be absent or only partly filled, so each level is
                // null-checked. The disable flag is looked up for this app's package name.
                if (cachedConfig != null && cachedConfig.getSettings() != null && cachedConfig.getSettings().getGeneral() != null
                        && cachedConfig.getSettings().getGeneral().isConfigDisabled(context.getPackageName())) {
                    isConfigDisabled = true;
                }
                if (isConfigDisabled) {
                    EDebug.log("@ ConfigWorker::doWork() isConfigDisabled == TRUE");
                    return Result.success();
                }

                // For example, a minBatteryPercent of 20 with the battery at 15 skips the run. A
                // missing value skips the check.
                if (cachedConfig != null && cachedConfig.minBatteryPercent != null) {
                    if (cachedConfig.minBatteryPercent > NetworkUtils.getBatteryCapacity(context)) {
                        EDebug.log("ConfigWorker::doWork():ProbeConfig - Battery is below min level");
                        return Result.success();
                    }
                }

                // Forced work key
                boolean isForce = this.getInputData().getBoolean("IS_FORCE_KEY", false);
                // Skip if the previous run was less than 10 minutes ago (and not forced)
                long latestConfigWorkTimestamp = SdkPreferences.getInstance(context).getLong(0L, "LATEST_CONFIG_WORK_TIMESTAMP");
                // 600000 ms is 10 minutes. For example, a run 4 minutes after the previous one
                // logs 4.0 and exits unless IS_FORCE_KEY was set. The stored timestamp defaults to
                // 0, so the first run always passes.
                if (!isForce && System.currentTimeMillis() - latestConfigWorkTimestamp < 600000L) {
                    EDebug.log("! ConfigWorker::doWork: ConfigWorker finished a few minutes ago. -> " + (System.currentTimeMillis() - latestConfigWorkTimestamp) / 1000.0 / 60.0);
                    return Result.success();
                }

                DebugManager.getInstance().startSnapshot(context, DebugEvent.CONFIG_WORKER_START, null);

                // Save latest worker start time
                SdkPreferences preferences = SdkPreferences.getInstance(context);
                long timestamp = System.currentTimeMillis();
                EDebug.logFormat("PREF:setLatestConfigWorkerTimestamp: %d", timestamp);
                // Written before any work starts, so a run that later times out or fails still
                // counts toward the ten-minute throttle.
                preferences.putLong(timestamp, "LATEST_CONFIG_WORK_TIMESTAMP");

                EDebug.log("***************************************");
                EDebug.log("ConfigWorker::onStartJob");

                // Statistic for debug
                SdkPreferences sdkPreferences = SdkPreferences.getInstance(context);
                // Increments a debug counter by reading it from the default shared preferences and
                // writing it back through SdkPreferences under the same key.
                sdkPreferences.putInt(PreferenceManager.getDefaultSharedPreferences(sdkPreferences.context)
                        .getInt("STAT_CONFIG_START_COUNT", 0) + 1, "STAT_CONFIG_START_COUNT");

                // The passive worker is enqueued before location collection starts, and its
                // request carries the same LOCATION_KEY input this job received.
                startPassiveWorker2();

                // Collect location sample
                startLocationUpdates();

            } catch (Exception e) {
                // Setting isError makes the wait loop below break on its first check, so a failed
                // setup returns retry without waiting.
                isError = true;
                EDebug.log("### ConfigWorker MAIN CRASH ### -> " + e.getMessage());
            }

        // Wait until location sample will be collected or 5 minutes timout
        long startWaiting = System.currentTimeMillis();
        // 300000 ms is 5 minutes. The flags are checked before each 5-second sleep, so the loop
        // ends within about 5 seconds of a flag being set, or after about 60 passes on timeout.
        try {
            while (System.currentTimeMillis() - startWaiting < 300000L) {
                if (isError || isSuccess) {
                    break;
                }
                Thread.sleep(5000);
                EDebug.log("ConfigWorker: working... ");
            }
        } catch (Exception e) {
            // An interrupted sleep lands here and ends the wait early; the cleanup below still
            // runs.
            EDebug.logThrowable(e);
        }

            // Reached after the wait ends for any reason, including a setup error. The gate
            // returns above leave before this point.
            finishPassiveService2();
            EDebug.log("ConfigWorker: FINISHED! isSuccess: " + isSuccess + " | isError: " + isError + " | timeout: " + (System.currentTimeMillis() - startWaiting > 300000L ? true : false));

        // A timeout without isSuccess, or any error, yields retry.
        return isSuccess ? Result.success() : Result.retry();
    }

    /**
     * PassiveWorker
     */

    public final void startPassiveWorker2() {
        // Does nothing when either the periodic PASSIVE_WORKER or a one-time passive request is
        // already scheduled; passiveStarted then stays false.
        EDebug.log("ConfigWorker::startPassiveWorker()");
        Context context = getApplicationContext();
        if (!NetworkUtils.isWorkScheduled(context, "PASSIVE_WORKER") &&
                !NetworkUtils.isWorkScheduled(context, "PASSIVE_WORKER_ONE_TIME")) {
            try {
                String locationStr = getInputData().getString("LOCATION_KEY");

                EDebug.log("ConfigWorker::startPassiveWorker(): locationStr -> " + locationStr);

                Data.Builder builder = new Data.Builder();
                // IS_FORCE_KEY set to true lets PassiveWorker run even when CounterStore does not
                // report an aggressive location request.
                builder.putBoolean("IS_FORCE_KEY", true);
                builder.putString("LOCATION_KEY", locationStr);
                Data inputData = builder.build();

                OneTimeWorkRequest request =
                        new OneTimeWorkRequest.Builder(PassiveWorker.class)
                                .addTag("PASSIVE_WORKER_ONE_TIME")
                                // Additional input data for the worker
                                .setInputData(inputData)
                                .build();

                // Cancelling by tag and then enqueueing unique work with REPLACE leaves at most
                // one one-time passive request. The tag and the unique work name use the same
                // string.
                WorkManager.getInstance(context)
                        .cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");

                WorkManager.getInstance(context)
                        .enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, request);

                // Set only after enqueueing succeeded; an exception above leaves it false.
                passiveStarted = true;
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }
    }

    /**
     * Broadcasts state PM_CLT with the requested living time lt in milliseconds. It uses
     * NetworkUtils.sendStateBroadcast, the same helper that sends the BW_SENT_PM and PW_FINISHED
     * states.
     */
    public final void sendServiceLivingTimeMessage(long lt) {
        EDebug.log("ConfigWorker::sendMsgChangeServiceLivingTimeMs() -> " + lt);
        Bundle msg = new Bundle();
        msg.putString("state", "PM_CLT");
        msg.putLong("lt", lt);

        NetworkUtils.sendStateBroadcast(getApplicationContext(), msg);
    }

    /**
     * Tells the passive service how long to keep running
     */
    public final void finishPassiveService2() {
        Context context = getApplicationContext();
        EDebug.log("ConfigWorker::finishPassiveService()");
        try {
            // Nothing is sent unless this run enqueued the passive worker.
            if (!passiveStarted) return;
            /**
             * Check is aggressive location request.
             * If it is true => periodic measurements doesn't collect enough data.
             * No need switch it off
             */
            if (CounterStore.getInstance().getCounterState(context).isAggressiveLocationRequest) {
                EDebug.log("! ConfigWorker::finishPassiveService(): isAggressiveLocationRequest == true. PM collect not enough data. No need switch it off");
                return;
            }

            // Finish PM after one minute if the mobile data limit is exceeded, otherwise after 2 minutes

            long timeToFinishPassiveWorkerMs;

            // Wi-Fi always gets 120000 ms, which is 2 minutes. Only cellular consults the data-use
            // limit.
            if (NetworkUtils.isConnectedWifi(context)) {      // Wi-Fi Connection
                EDebug.log("ConfigWorker::finishPassiveService(): Wifi active connection");
                timeToFinishPassiveWorkerMs = 120000;
                sendServiceLivingTimeMessage(timeToFinishPassiveWorkerMs);

            } else {                           // Mobile Connection
                EDebug.log("ConfigWorker::finishPassiveService(): Cellular active connection");

                // The location from the input data, when present, is passed to
                // ConfigUtils.getConfig2. A missing or unparsable string passes null instead.
                Location currentLocation = null;
                try {
                    String locationStr = getInputData().getString("LOCATION_KEY");
                    if (locationStr != null && !locationStr.isEmpty()) {
                        SimpleLocation location = new Gson().fromJson(locationStr, SimpleLocation.class);
                        currentLocation = location.generateLocation();
                    }
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
                Config config = ConfigUtils.getConfig2(context, currentLocation);
                // For example, 150 MB used over a 100 MB limit sends 60000 ms, while 80 MB used
                // sends 120000 ms.
                if (SdkPreferences.getInstance(context).getFloat("SPROBE_USED_MB_MOBILE_CONNECTION_KEY") > config.getMaxMobileMB()) {
                    timeToFinishPassiveWorkerMs = 60000;        // 1 minute
                    sendServiceLivingTimeMessage(timeToFinishPassiveWorkerMs);

                } else {
                    timeToFinishPassiveWorkerMs = 120000; // 2 minutes
                    // SEND MESSAGE TO PASSIVE SERVICE - CHANGE FINISH TIMER VALUE
                    sendServiceLivingTimeMessage(timeToFinishPassiveWorkerMs);
                }


            }
        } catch (Exception e) {
            // Any failure is only logged, and onStopped or doWork carries on normally.
            EDebug.logThrowable(e);
        }
    }

    /**
     * Location
     */

    public final void startLocationUpdates() {
        // Builds the job helper with a reference back to this worker, adds a geofence for the
        // input location, and hands both to a TaskRunner on a new thread. The method therefore
        // returns at once and doWork moves on to its wait loop.
        Context context = getApplicationContext();
        ConfigJobHelper configJobHelper = new ConfigJobHelper();

        ConfigWorkerRef configWorkerRef = new ConfigWorkerRef(this);
        configJobHelper.configWorker = configWorkerRef;

        // Location passed in the input data
        Location lastLocation = null;
        // Same parsing as in finishPassiveService2. A null location is still passed on to
        // addGeofence and TaskRunner.
        try {
            String locationStr = getInputData().getString("LOCATION_KEY");
            if (locationStr != null && !locationStr.isEmpty()) {
                SimpleLocation location = new Gson().fromJson(locationStr, SimpleLocation.class);
                lastLocation = location.generateLocation();
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }

        // Add geofence
        GeofenceHelper geofenceHelper = new GeofenceHelper(context);
        geofenceHelper.addGeofence(lastLocation);

        // The thread is not joined. doWork learns of its completion through the isSuccess and
        // isError flags it polls.
        Thread jobThread = new Thread(new TaskRunner(this, configJobHelper, lastLocation, 10));
        jobThread.start();
    }
}
