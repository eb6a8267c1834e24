/*
 * Runs a passive measurement session as a WorkManager job by binding to a passive measurement
 * service and pinging it until the session time runs out. doWork first checks permissions, then
 * the force flag or CounterStore's aggressive-location state, then the config's disable flag and
 * battery floor. It then reads session limits from the cached config into static fields. It picks
 * a service that answers the start action and is signed like this app, preferring the highest
 * version meta-data. It registers an ActionReceiver for state broadcasts, binds, and loops every
 * ten seconds until the deadline, a stop, or loss of the binding. onStopped and the end of doWork
 * both unbind and unregister. The static sendLogPM posts compressed passive logs and is also
 * called by BackupWorker.
 */
package com.bradania.android.sdk.Workers;

import app.config.AppConfig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;

import fb.PassiveServiceConnection;

import app.ui.ActionReceiver;
import app.ui.CrashHandler;

import java.util.List;

import passive.measure.CounterStore;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.debug.ConfigUtils;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

import api.ApiClient;

import app.events.SdkUtils;

import geo.LocationUtils;

/**
 * This class implement passive measurements
 */

public class PassiveWorker extends Worker {

    /**
     * Session lengths in seconds; 540 s is 9 minutes. They are static, so values loaded from
     * config by one run persist for later runs in the same process. doWork overwrites them when
     * the cached config has passive-measurement settings, and a failure while reading keeps the
     * previous values.
     */
    public static int maxSessionTime = 540;                    // Use as default value.
    public static int maxSessionTimeWhileCharging = 540;       // 9 minutes.
    public static float maxSendLimitMB = 100;                      // Use as default value.

    public PassiveWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        EDebug.initWritableLogs(context);
    }

    /**
     * Created at the start of doWork and registered just before binding. Both cleanup paths
     * unregister it and tolerate it never having been registered.
     */
    public ActionReceiver resultReceiver = null;                                        // Listen to results
    public PassiveServiceConnection serviceConnection;
    /**
     * serviceMessenger is the target and replyMessenger the replyTo of each message this class
     * sends to the service. Neither is assigned within this class.
     */
    public Messenger serviceMessenger = null;
    public Messenger replyMessenger = null;
    /**
     * volatile so that a false written on another thread ends the ping loop at its next check. The
     * loop itself also clears it when the service is unbound or a send fails.
     */
    public volatile boolean running = false;
    /**
     * Cleared in onStopped. The loop treats false as the service having gone away.
     */
    public boolean isServiceBound;

    /**
     * Returns true only when the POST answers HTTP 200. Permission refusals, a sending policy that
     * rejects the current network, and any exception all return false, which BackupWorker treats
     * as keep-and-retry.
     */
    public static boolean sendLogPM(Context context, String createLog) {
        boolean isSent = false;
        // The payload is compressed before the endpoint is chosen, so the request body is the
        // compressed string rather than the raw JSON.
        createLog = SdkUtils.compressString(createLog);
        String endPoint = AppConfig.getInstance(context).serverUrl;
        // A non-null custom results URL from config replaces the configured server URL.
        String resultsServer = ConfigUtils.getSendingResultsUrl(context); // Custom speedtest server
        if (resultsServer != null) {
            endPoint = resultsServer;
        }

        // Posting to an endpoint that contains the log collector host string also requires
        // isLoggingAllowed. Other endpoints skip this check.
        if (endPoint.contains("log-collector.example") && !AppConfig.getInstance(context).isLoggingAllowed) {
            EDebug.log("PassiveWorker::SendToLogPM - permission denied");
            return false;
        }

        if (!NetworkUtils.isSendingAllowed(context)) {
            EDebug.log("PassiveWorker::SendToLogPM - only wifi send allowed");
            return false;
        }
        EDebug.log("SpeedTest::sendToLogPM: " + endPoint);

        try {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, createLog);
            // The request path is the endpoint plus /logPM. Any status other than 200, such as 201
            // or 204, counts as not sent.
            if (ApiClient.getInstance().api.postLog(endPoint + "/logPM", requestBody).execute().code() == 200) isSent = true; // POST
        } catch (Exception err) {
            EDebug.log("Error send LogPM: " + err);
        }

        return isSent;
    }

    /**
     * Each cleanup step has its own try, so a failure in one, such as unregistering a receiver
     * that was never registered, does not skip the rest.
     */
    @Override
    public void onStopped() {
        Context context = getApplicationContext();
        EDebug.log("PassiveWorker::onStopped()");
        try {
            context.unregisterReceiver(resultReceiver);
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        try {
            // Send CLOSE service message
            Message msg = Message.obtain(null, 2, 0, 0);
            // The close request, code 2, goes out before unbindService so it is sent while the
            // binding still exists.
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }

        isServiceBound = false;
    }

    @NonNull
    @Override
    public Result doWork() {

        // Every gate below returns success, so a skipped session is not retried. These returns
        // happen before the receiver is registered and before binding.
        try {
            // Setup action receiver

            resultReceiver = new ActionReceiver(this, 8);

            // CRASH HANDLER - START
            Context context = getApplicationContext();

            // Installs CrashHandler as the process-wide default handler for uncaught exceptions on
            // each run.
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(context, 1));
            // CRASH HANDLER - STOP

            if (!AppConfig.getInstance(context).isPassiveAllowed) {
                EDebug.log("PassiveWorker::doWork: PassiveWorker - permission denied");
                return Result.success();
            }

            if (!LocationUtils.hasLocationPermission(context)) {
                EDebug.log("@ PassiveWorker::doWork() LocationPermission not allowed");
                return Result.success();
            }

            // Forced Cloud job OR too many location updates passed
            boolean isForce = getInputData().getBoolean("IS_FORCE_KEY", false);
            EDebug.log("! PassiveWorker::doWork() IS_FORCE_KEY -> " + isForce);
            boolean isLocationUpdatesCollected = CounterStore.getInstance().getCounterState(getApplicationContext()).isAggressiveLocationRequest;
            // Runs only when forced, which ConfigWorker does through IS_FORCE_KEY, or when
            // CounterStore reports an aggressive location request. Otherwise enough samples exist
            // and the job ends.
            if (!isForce && !isLocationUpdatesCollected) {
                EDebug.log("! PassiveWorker::doWork: we have enough data (expected samples)");
                return Result.success();
            }

            // The config may be null or partly filled, so each nested getter is checked before use
            // here and below.
            Config cachedConfig = ConfigUtils.getConfig2(getApplicationContext(), null);

            boolean isPassiveDisabled = false;
            if (cachedConfig != null && cachedConfig.getSettings() != null && cachedConfig.getSettings().getGeneral() != null) {
                isPassiveDisabled = cachedConfig.getSettings().getGeneral().isPassiveDisabled(getApplicationContext().getPackageName());
            }
            EDebug.log("PassiveWorker::doWork() isPassiveDisabled -> " + isPassiveDisabled);
            if (isPassiveDisabled) {
                EDebug.log("PassiveWorker::doWork() isPassiveDisabled == TRUE");
                return Result.success();
            }

            // For example, a minBatteryPercent of 30 with 25 percent left ends the run.
            if (cachedConfig != null && cachedConfig.minBatteryPercent != null) {
                if (cachedConfig.minBatteryPercent > NetworkUtils.getBatteryCapacity(getApplicationContext())) {
                    EDebug.log("PassiveWorker::doWork(): Battery is below min level");
                    return Result.success();
                }
            }

            DebugManager.getInstance().startSnapshot(getApplicationContext(), DebugEvent.PASSIVE_WORKER_START, null);
            EDebug.log("PassiveWorker::doWork()");

            // Save latest worker timestamp
            SdkPreferences sdkPreferences = SdkPreferences.getInstance(context);
            long currentTimestamp = System.currentTimeMillis();
            EDebug.logFormat("PREF:setLatestPassiveWorkerStartTimestamp: %d", currentTimestamp);
            // Written both here and after the session, so the key holds the start time while the
            // session runs and the finish time afterwards.
            sdkPreferences.putLong(currentTimestamp, "LATEST_START_PASSIVE_WORK_TIMESTAMP");

            // Calculate service work time by reading the cached config
            long startTimeMillis = System.currentTimeMillis();

            try {
                if (cachedConfig != null && cachedConfig.getSettings() != null && cachedConfig.getSettings().getPassiveMeasurement() != null) {
                    // Re-read on each run. The values are in seconds and are multiplied by 1000
                    // where deadlines are computed.
                    maxSessionTime = cachedConfig.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
                    maxSessionTimeWhileCharging = cachedConfig.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);
                    maxSendLimitMB = cachedConfig.getSettings().getPassiveMeasurement().maxSendLimitMB;
                }
            } catch (Exception e) {     }


            // Start passive service
            final long timeoutMillis = maxSessionTime * 1000L;
            // For example, 540 s gives a first deadline of start + 540000 ms. The loop recomputes
            // the deadline on every pass.
            long endTimeMillis = startTimeMillis + timeoutMillis;

            String uId = SdkPreferences.getInstance(context).getUniqueId();
            String customerTag = SdkPreferences.getInstance(context).getCustomerTag();
            String customerId = SdkPreferences.getInstance(context).getCustomerId();
            
            String locationStr = getInputData().getString("LOCATION_KEY");
            // The connection gets this worker along with the unique id, the location string, the
            // customer tag and the customer id.
            serviceConnection = new PassiveServiceConnection(this, uId, locationStr, customerTag, customerId);

            Intent launchIntent = null;
            Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            int packageVersion = 0;

            // Find all services than have action "com.bradania.android.sdk.passive.START_SERVICE"
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);

            // Only services signed with the same certificate as this app are considered among
            // those answering the start action.
            if (!resolveInfoList.isEmpty()) {
                ResolveInfo ri = null;
                ResolveInfo firstTrusted = null;
                int version = 0;                        // Find passive service with highest version number
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    // A service whose package does not match this app's signature is skipped, even
                    // if it declares a higher version.
                    if (context.getPackageManager().checkSignatures(context.getPackageName(), resolveInfo.serviceInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
                        continue;
                    }
                    if (firstTrusted == null) {
                        firstTrusted = resolveInfo;
                    }
                    // Picks the largest positive version meta-data. For example, signed services A
                    // at version 3, B at 5 and C with no version give B. If none has a positive
                    // version, the first signed service in list order is used.
                    if (resolveInfo.serviceInfo.metaData != null && resolveInfo.serviceInfo.metaData.containsKey("version")
                            && resolveInfo.serviceInfo.metaData.getInt("version") > version) {

                        version = resolveInfo.serviceInfo.metaData.getInt("version");
                        ri = resolveInfo;
                    }
                }

                if (ri == null) {
                    ri = firstTrusted;
                }
                if (ri != null) {
                    ComponentName cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
                    launchIntent = new Intent(intent);
                    launchIntent.setComponent(cn);

                    // The chosen service's version is used only for the log line below.
                    packageVersion = 0;
                    if (ri.serviceInfo.metaData != null && ri.serviceInfo.metaData.containsKey("version")) {
                        packageVersion = ri.serviceInfo.metaData.getInt("version");
                    }

                    EDebug.log("PassiveWorker::doWork(): Launch intent -> " + ri.serviceInfo.packageName + " | v." + packageVersion);
                }
            }

            // The state broadcast (PM_CLT) may change the session time from now on
            context.registerReceiver(resultReceiver, new IntentFilter("com.bradania.android.sdk.STATE"));

            // Bind to passive service (this app's own service if none was resolved; a service intent must be explicit)
            context.bindService(launchIntent != null ? launchIntent : intent.setPackage(context.getPackageName()), serviceConnection, Context.BIND_AUTO_CREATE);

            // Timeout is 5 minutes
            NetworkUtils.acquireWakeLock(getApplicationContext(), 300000L);
            // The loop keeps the service alive with a message every 10 seconds. It stops at the
            // deadline, when running is cleared, or when the service is no longer bound.
            running = true;
            // The sleep comes before the first bound check, so the connection has 10 seconds to
            // report a binding before the loop gives up.
            while (System.currentTimeMillis() <= endTimeMillis) {
                if (!running) {
                    break;
                }
                // Sleep for 10 sec - don't spam with PING requests
                NetworkUtils.sleepSafely(10000);

                // Calculate new worker execution time based on charging flag
                Boolean isCharging = NetworkUtils.isCharging2(context);
                // A null isCharging counts as not charging. The deadline is always measured from
                // startTimeMillis, so switching between charging and not charging mid-session
                // moves the end to the other limit at the next pass.
                EDebug.log("PassiveWorker::isCharging -> " + isCharging);
                // Reset timeout with new working time
                endTimeMillis = startTimeMillis + (isCharging != null && isCharging ? maxSessionTimeWhileCharging : maxSessionTime) * 1000L;

                if (isServiceBound) {
                    try {
                        // Message code 4 is the periodic ping, and a send failure stops the loop.
                        Message msg = Message.obtain(null, 4);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (Exception ex) {
                        EDebug.logThrowable(ex);
                        running = false;
                    }
                } else {
                    // Break cycle if service immediately close
                    running = false;
                }

                EDebug.log("PassiveWorker::Timeout: " + System.currentTimeMillis() + " | " + endTimeMillis);
            }


            EDebug.log("PassiveWorker::EXIT! Execution time: " + (float) (System.currentTimeMillis() - startTimeMillis) / 1000.f / 60.f + " min.");

            // PW_FINISHED is broadcast only when the session loop finishes without an exception.
            Bundle msg = new Bundle();
            msg.putString("state", "PW_FINISHED");
            NetworkUtils.sendStateBroadcast(getApplicationContext(), msg);

        } catch (Exception e) {
            EDebug.logThrowable(e);
        }

        // Cleanup runs after both normal completion and a caught exception. Errors such as
        // unbinding a connection that never bound are ignored.
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
        }
        try {
            if (resultReceiver != null) {
                getApplicationContext().unregisterReceiver(resultReceiver);
            }
        } catch (Exception e) {
        }

        // Save the timestamp again when the worker finishes
        SdkPreferences sdkPreferences = SdkPreferences.getInstance(getApplicationContext());
        long currentTimestamp = System.currentTimeMillis();
        EDebug.logFormat("PREF:setLatestPassiveWorkerStartTimestamp: %d", currentTimestamp);
        // Overwrites the start timestamp written earlier with the finish time.
        sdkPreferences.putLong(currentTimestamp, "LATEST_START_PASSIVE_WORK_TIMESTAMP");

        // The job reports success however the session ended, so a failed session is not retried.
        return Result.success();
    }
}
