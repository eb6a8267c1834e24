/*
 * Handles the recurring wake-up alarm. When background network tests are enabled, each alarm may
 * enqueue one-time passive, config and backup workers. A worker is enqueued only if its tags show
 * no running work and its last recorded start is old enough; the backup worker also needs Wi-Fi.
 * The receiver then calls setAlarm2, which cancels any pending alarm, enables the boot receiver
 * and sets one RTC_WAKEUP alarm for now plus the wake-up interval. Because each alarm fires once,
 * the cycle continues only through this rescheduling.
 */
package com.bradania.android.sdk.Workers;

import app.config.AppConfig;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.Models.Config.AlarmWakeupIntervalPerApp;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;

import java.util.Calendar;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        SdkPreferences preferences = SdkPreferences.getInstance(context);
        // When background tests are off, it returns before setAlarm2, so no workers start and no
        // next alarm is set here.
        if (!preferences.getBackgroundNetworkTests()) return;
        EDebug.initWritableLogs(context);
        EDebug.l("AlarmReceiver:" + intent.toString());
        Context appContext = context.getApplicationContext();
        DebugManager.getInstance().startSnapshot(appContext, DebugEvent.ALARM_RECEIVER_START, null);

        try {
            SdkPreferences prefs = SdkPreferences.getInstance(appContext);
            EDebug.l("PREF:getLatestPassiveWorkerStartTimestamp");
            // A default of 0 makes a worker that was never started count as started long ago, so
            // the interval check passes.
            long passiveWorkerLatestStart = prefs.getLong(0L, "LATEST_START_PASSIVE_WORK_TIMESTAMP");
            // 1500000 ms is 25 minutes; a passive start recorded 20 minutes ago skips this run.
            if(!NetworkUtils.isWorkRunning(appContext, "PASSIVE_WORKER")
                    && !NetworkUtils.isWorkRunning(appContext, "PASSIVE_WORKER_ONE_TIME")
                    && (System.currentTimeMillis() - passiveWorkerLatestStart) > 1500000){
                Data.Builder dataBuilder = new Data.Builder();
                // The work is enqueued with IS_FORCE_KEY set to true in its input data.
                dataBuilder.putBoolean("IS_FORCE_KEY", true);
                Data data = dataBuilder.build();
                String tag = "PASSIVE_WORKER_ONE_TIME";
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                        .setInputData(data).addTag(tag).build();
                // Cancelling by tag and then enqueueing unique work with REPLACE leaves at most
                // one pending request under this tag.
                WorkManager.getInstance(appContext).cancelAllWorkByTag(tag);
                WorkManager.getInstance(appContext).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);
                EDebug.l("! AlarmReceiver::onReceive(): PassiveWorker STARTED by ALARM");
            } else {
                EDebug.l("! AlarmReceiver::onReceive(): PassiveWorker SKIPPED by ALARM");
            }
        } catch (Exception e){
            EDebug.l(e);
        }

        try {
            SdkPreferences prefs = SdkPreferences.getInstance(appContext);
            long configWorkerLatestStart = prefs.getLong(0L, "LATEST_CONFIG_WORK_TIMESTAMP");
            if(!NetworkUtils.isWorkRunning(appContext, "CONFIG_COMMAND_WORKER")
                    && !NetworkUtils.isWorkRunning(appContext, "CONFIG_COMMAND_WORKER_ONE_TIME")
                    && (System.currentTimeMillis() - configWorkerLatestStart) > 1500000){
                // The static counter on ConfigWorker is reset to 1 before the request is enqueued.
                ConfigWorker.instanceCount = 1;
                String tag = "CONFIG_COMMAND_WORKER_ONE_TIME";
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                        .addTag(tag).build();
                WorkManager.getInstance(appContext).cancelAllWorkByTag(tag);
                WorkManager.getInstance(appContext).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);
                EDebug.l("! AlarmReceiver::onReceive(): ConfigWorker STARTED by ALARM");
            } else {
                EDebug.l("! AlarmReceiver::onReceive(): ConfigWorker SKIPPED by ALARM");
            }
        } catch (Exception e){
            EDebug.l(e);
        }

        try {
            SdkPreferences prefs = SdkPreferences.getInstance(appContext);
            EDebug.l("PREF:getLatestBackupWorkerTimestamp");
            long backupWorkerLatestStart = prefs.getLong(0L, "LATEST_BACKUP_WORK_TIMESTAMP");
            // Backup needs its own tags idle, at least 3600000 ms (1 hour) since its last start,
            // and an active Wi-Fi connection.
            if(!NetworkUtils.isWorkRunning(appContext, "BackupWorker")
                    && !NetworkUtils.isWorkRunning(appContext, "BackupWorker_ONE_TIME")
                    && (System.currentTimeMillis() - backupWorkerLatestStart) > 3600000
                    && NetworkUtils.isWifiConnected(appContext)){
                String tag = "BackupWorker_ONE_TIME";
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackupWorker.class).addTag(tag).build();
                WorkManager.getInstance(appContext).cancelAllWorkByTag(tag);
                WorkManager.getInstance(appContext).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker STARTED by ALARM");
            } else if((System.currentTimeMillis() - backupWorkerLatestStart) <= 3600000)  {
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_false_interval]");
            } else if(!NetworkUtils.isWifiConnected(appContext)){
                EDebug.l("! AlarmReceiver::onReceive(): BackupWorker SKIPPED by ALARM [BW_wifi_not_connected1]");
            }
        } catch (Exception e){
            EDebug.l(e);
        }

        // Set up new alarm
        setAlarm2(appContext);
    }

    /**
     * Without alarm permission, it returns before cancelling or setting anything, so any alarm
     * already scheduled stays as it was.
     */
    public static void setAlarm2(Context context) {
        AppConfig appConfig = AppConfig.getInstance(context);
        if (!appConfig.alarmPermitted) {
            EDebug.l("AlarmReceiver::setAlarm: Alarm - permission denied");
            Log.d("BRADANIA_SDK_LOG", "09 - permission denied!");
            return;
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (manager != null) {
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.setAction("com.bradania.android.action.ALARM");

            // The same component, action and request code 0 yield a matching PendingIntent, so
            // this cancel removes a previously set alarm before a new one is scheduled.
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.cancel(pendingAlarmIntent);
        }

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        // Enables the boot receiver component; DONT_KILL_APP keeps the change from killing the
        // running app.
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        try {
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.setAction("com.bradania.android.action.ALARM");

            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The default is 1800000 ms (30 minutes). A per-package config value is in seconds, so
            // a value of 600 becomes 600000 ms.
            long wakeUpInterval = 1800000;
            Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
            AlarmWakeupIntervalPerApp packageAlarmWakeupInterval;
            if(config != null &&
                    config.getSettings() != null &&

                    config.getSettings().getGeneral() != null &&
                    config.getSettings().getGeneral().getPackageAlarmWakeupInterval(context.getPackageName()) != null &&
                    (packageAlarmWakeupInterval = config.getSettings().getGeneral().getPackageAlarmWakeupInterval(context.getPackageName())).getValue() != null)
            {
                wakeUpInterval = packageAlarmWakeupInterval.getValue() * 1000L;
            }
            EDebug.l("AlarmReceiver::setAlarm(): wakeUpInterval: " + wakeUpInterval);
            Calendar calendar = Calendar.getInstance();
            long time = calendar.getTimeInMillis() + wakeUpInterval;
            // set schedules a single alarm, which the system may deliver inexactly; the next alarm
            // exists only once onReceive runs and calls this method again.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingAlarmIntent);
        } catch (Exception e){
            EDebug.l(e);
        }

        EDebug.l("AlarmReceiver::setRepeating()");
    }
}
