package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.debug.SdkPreferences;
import app.events.SdkUtils;
import app.location.LocationProvider;

import callbacks.ProbeCallback;

import com.mapbox.maps.e_2;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;

import p7.ListenableFuture;

import v4.Data;
import v4.Failure;
import v4.Result;

import vd.i_2;

/**
 * Runs one probe through the speed test task. It reports success only when the callback sets
 * isSuccess.
 */
public class AkamaiWorker extends Worker {

    public boolean isError = false;
    public boolean isSuccess = false;

    public AkamaiWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final ListenableFuture getForegroundInfoAsync() {
        return i_2.N(new e_2(this, 22));
    }

    @Override
    public final Result doWork() {
        EDebug.l("AkamaiWorker::onStartJob()");

        Data data = getInputData();
        Bundle builder = new Bundle();

        // Keys are copied only when present: strings when non-null, integers when the read value
        // is not -1. A -1 can therefore never be forwarded as a setting.
        if (data.getString("protocol") != null) builder.putString("protocol", data.getString("protocol"));
        if (data.getString("host") != null) builder.putString("host", data.getString("host"));
        if (data.c("sleep") != -1) builder.putInt("sleep", data.c("sleep"));
        if (data.c("testDuration") != -1) builder.putInt("testDuration", data.c("testDuration"));
        if (data.c("port") != -1) builder.putInt("port", data.c("port"));
        // tcpNoDelay and routerPing are always written and default to true when absent.
        builder.putBoolean("tcpNoDelay", data.getBoolean("tcpNoDelay", true));

        if (data.getString("city") != null) builder.putString("city", data.getString("city"));
        builder.putBoolean("routerPing", data.getBoolean("routerPing", true));
        if (data.c("pingCount") != -1) builder.putInt("pingCount", data.c("pingCount"));
        if (data.c("pingTimeout") != -1) builder.putInt("pingTimeout", data.c("pingTimeout"));
        if (data.c("pingDeadline") != -1) builder.putInt("pingDeadline", data.c("pingDeadline"));
        if (data.c("pingSleep") != -1) builder.putInt("pingSleep", data.c("pingSleep"));

        android.support.v4.media.b_2 speedTestTask = new android.support.v4.media.b_2(new ProbeCallback(this, 0));
        speedTestTask.b = builder;
        Context context = getApplicationContext();
        speedTestTask.g = context.getApplicationContext();

        EDebug.l(builder.toString());
        // Falls back to "SC_MAIN" when the config, any level under it or the type is missing, or
        // when reading it throws.
        String locationHelperType = "SC_MAIN";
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
        // Location updates every 10,000 ms drive the task through this listener, and the result
        // arrives asynchronously.
        locationProvider.startLocationUpdates(10000L, new w4.b_2(speedTestTask, context, 20));
        // wait for listener
        long start = System.currentTimeMillis();
        // Blocks this worker thread, polling until isError or isSuccess is set or 600,000 ms pass.
        // An error and a timeout both end in Failure.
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
            return new Failure();
        }
    }
}
