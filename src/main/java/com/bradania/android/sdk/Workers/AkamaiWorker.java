/*
 * Runs one probe measurement as a WorkManager worker. It copies optional settings from the input
 * Data into a Bundle and gives that Bundle and the application context to an AkamaiTest. It then
 * starts location updates that feed the test and blocks the worker thread until isSuccess or
 * isError becomes true or 10 minutes pass. The worker reports success only if isSuccess was set;
 * an error and a timeout both give failure.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.debug.SdkPreferences;
import app.events.SdkUtils;
import app.core.TaggedDispatcher;
import app.location.LocationProvider;

import probe.ProbeCallback;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;

public class AkamaiWorker extends Worker {

    /**
     * Volatile, so writes to these flags made on another thread end the polling loop in doWork.
     */
    public volatile boolean isError = false;
    public volatile boolean isSuccess = false;

    public AkamaiWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final Result doWork() {
        EDebug.l("AkamaiWorker::onStartJob()");

        Data data = getInputData();
        Bundle builder = new Bundle();

        // Strings are copied only when present, and ints only when they differ from the -1
        // default. For example, missing "port" input yields -1, so no port key reaches the bundle.
        // Booleans are always copied and default to true.
        if (data.getString("protocol") != null) builder.putString("protocol", data.getString("protocol"));
        if (data.getString("host") != null) builder.putString("host", data.getString("host"));
        if (data.getInt("sleep", -1) != -1) builder.putInt("sleep", data.getInt("sleep", -1));
        if (data.getInt("testDuration", -1) != -1) builder.putInt("testDuration", data.getInt("testDuration", -1));
        if (data.getInt("port", -1) != -1) builder.putInt("port", data.getInt("port", -1));
        builder.putBoolean("tcpNoDelay", data.getBoolean("tcpNoDelay", true));

        if (data.getString("city") != null) builder.putString("city", data.getString("city"));
        builder.putBoolean("routerPing", data.getBoolean("routerPing", true));
        if (data.getInt("pingCount", -1) != -1) builder.putInt("pingCount", data.getInt("pingCount", -1));
        if (data.getInt("pingTimeout", -1) != -1) builder.putInt("pingTimeout", data.getInt("pingTimeout", -1));
        if (data.getInt("pingDeadline", -1) != -1) builder.putInt("pingDeadline", data.getInt("pingDeadline", -1));
        if (data.getInt("pingSleep", -1) != -1) builder.putInt("pingSleep", data.getInt("pingSleep", -1));

        probe.AkamaiTest speedTestTask = new probe.AkamaiTest(new ProbeCallback(this, 0));
        speedTestTask.b = builder;
        Context context = getApplicationContext();
        speedTestTask.g = context.getApplicationContext();

        EDebug.l(builder.toString());
        String locationHelperType = "SC_MAIN";
        // SC_MAIN is kept unless every link of the config chain is non-null, and any exception
        // from the lookup also keeps it.
        try {
            Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
            if (config != null && config.getSettings() != null && config.getSettings().getLocationHelper() != null
                    && config.getSettings().getLocationHelper().getType(context) != null) {
                locationHelperType = config.getSettings().getLocationHelper().getType(context);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        LocationProvider locationProvider = SdkUtils.createLocationHelper(context, locationHelperType);
        speedTestTask.i = locationProvider;
        // Updates are requested every 10000 ms (10 s).
        locationProvider.startLocationUpdates(10000L, new TaggedDispatcher(speedTestTask, context, 20));
        // wait for listener
        long start = System.currentTimeMillis();
        // 600000 ms is 10 minutes; once it elapses with neither flag set, the loop exits and the
        // worker returns failure.
        while (System.currentTimeMillis() - start < 600000){ // 10 min
            if (isError){
                break;
            }
            if(isSuccess) break;
        }
        EDebug.l("AkamaiWorker: FINISHED! isSuccess: " + isSuccess + " | isError: " + isError + " | timeout: " + (System.currentTimeMillis() - start < 300000L));
        if(isSuccess) {
            return Result.success();
        } else {
            return Result.failure();
        }
    }
}
