/*
 * Handles geofence transition broadcasts and decides whether to start a network test run. It first
 * checks the probe flag and the event itself. It then sorts the triggering geofences by request id
 * into "MainArea" and "BigArea" flags and records a debug snapshot. A main-area exit appends the
 * location to a stored JSON list of test points, calls addGeofence and forces a test. Dwells start
 * an unforced test. Finally the big geofence is re-registered around the current location unless a
 * stored big-area centre lies within 100 km. startTest queues a single one-time ConfigWorker that
 * carries the location as JSON.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;

import app.config.AppConfig;

import java.util.List;

import app.jobs.GeofenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Logging is set up before the permission check so that the denied case can still be
        // written to the log.
        EDebug.initWritableLogs(context);
        Context applicationContext = context.getApplicationContext();
        // When probing is not allowed, the method returns before the event is read, so no
        // geofence, preference or worker changes happen.
        if (!AppConfig.getInstance(applicationContext).isProbeAllowed) {
            EDebug.log("GeofenceBroadcastReceiver::ProbeConfig - permission denied");
            Log.d("BRADANIA_SDK_LOG", "03 - permission denied!");
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            EDebug.log("GeofenceBroadcastReceiver::onReceive(): "
                    + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        Location triggeringLocation;
        // Every later step needs a location, so a null location or a getter that throws ends
        // handling without any log entry.
        try {
            triggeringLocation = geofencingEvent.getTriggeringLocation();
            if (triggeringLocation == null) return;
        } catch (Exception e) {
            return;
        }
        GeofenceHelper geofenceHelper = new GeofenceHelper(applicationContext);
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // The two flags are set independently, so one event that triggers both geofences sets both
        // flags. Ids are compared ignoring case, and any other id is ignored.
        boolean isGeofenceActiveId = false;
        boolean isGeofenceBigId = false;

        for (Geofence geofence : triggeringGeofences) {
            if (geofence.getRequestId() != null) {
                if (geofence.getRequestId().equalsIgnoreCase("MainArea")) {
                    isGeofenceActiveId = true;
                } else if (geofence.getRequestId().equalsIgnoreCase("BigArea")) {
                    isGeofenceBigId = true;
                }
            }
        }

        // The label is used only for the snapshot text. An unrecognised code becomes "???" and
        // matches none of the branches below.
        String transition;
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = "EXIT";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = "DWELL";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transition = "ENTER";
        } else {
            transition = "???";
        }

        DebugManager.getInstance().startSnapshot(applicationContext, DebugEvent.GEOFENCE_ON_RECEIVE_EVENT,
                "transition:" + transition + "|"
                        + "isTriggeredActiveGeofence:" + isGeofenceActiveId + "|"
                        + "isTriggeredBigGeofence:" + isGeofenceBigId);

        if (isGeofenceActiveId) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.log("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: EXIT");
                SimpleLocation create = SimpleLocation.create(triggeringLocation);
                SdkPreferences readPreferences = SdkPreferences.getInstance(applicationContext);
                EDebug.log("PREF:getTestPointsLocationsJson");
                // A missing key means no points are stored yet, so the code starts from an empty
                // array.
                String testPointsJson = readPreferences.getString("TEST_POINTS_LOCATIONS_JSON", null);
                JSONArray testPointsLocation = null;
                try {
                    if (testPointsJson != null) {
                        testPointsLocation = new JSONArray(testPointsJson);
                    } else {
                        testPointsLocation = new JSONArray();
                    }
                    // The location goes through Gson and then into a JSONObject, so it is appended
                    // as a nested object rather than a string. For example, a stored list with one
                    // point holds two after this line.
                    testPointsLocation.put(new JSONObject(new Gson().toJson(create)));
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
                // If the stored JSON fails to parse, the array stays null and an empty array is
                // written. That discards the unreadable value instead of leaving it in place.
                String savedTestPointsJson = (testPointsLocation == null ? new JSONArray() : testPointsLocation).toString();
                EDebug.log("saveTestPoints -> " + savedTestPointsJson);
                SdkPreferences writePreferences = SdkPreferences.getInstance(applicationContext);
                EDebug.log("PREF:setTestPointsLocationsJson: " + savedTestPointsJson);
                writePreferences.putString("TEST_POINTS_LOCATIONS_JSON", savedTestPointsJson);
                // A geofence is added at the exit point before the forced test is queued.
                geofenceHelper.addGeofence(triggeringLocation);
                startTest(applicationContext, triggeringLocation, true);
                if (NetworkUtils.isStatisticsEnabled(applicationContext)) {
                    SdkPreferences sdkPreferences = SdkPreferences.getInstance(applicationContext);
                    SdkPreferences sdkPreferences2 = SdkPreferences.getInstance(applicationContext);
                    EDebug.log("PREF:getStatActiveGeofenceEventCount");
                    // The counter is read from the default shared preferences with 0 as the
                    // default, then incremented. A stored 4 becomes 5. putInt takes the value
                    // first and the key second.
                    int eventCount = PreferenceManager.getDefaultSharedPreferences(sdkPreferences2.context)
                            .getInt("STAT_ACTIVE_GEOFENCE_EVENT_COUNT", 0) + 1;
                    EDebug.logFormat("PREF:setStatActiveGeofenceEventCount: %d", new Object[]{eventCount});
                    sdkPreferences.putInt(eventCount, "STAT_ACTIVE_GEOFENCE_EVENT_COUNT");
                }
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                EDebug.log("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: DWELL");
                startTest(applicationContext, triggeringLocation, false);
                if (NetworkUtils.isStatisticsEnabled(applicationContext)) {
                    SdkPreferences sdkPreferences3 = SdkPreferences.getInstance(applicationContext);
                    SdkPreferences sdkPreferences4 = SdkPreferences.getInstance(applicationContext);
                    EDebug.log("PREF:getStatActiveGeofenceEventCount");
                    int eventCount = PreferenceManager.getDefaultSharedPreferences(sdkPreferences4.context)
                            .getInt("STAT_ACTIVE_GEOFENCE_EVENT_COUNT", 0) + 1;
                    EDebug.logFormat("PREF:setStatActiveGeofenceEventCount: %d", new Object[]{eventCount});
                    sdkPreferences3.putInt(eventCount, "STAT_ACTIVE_GEOFENCE_EVENT_COUNT");
                }
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.log("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: ENTER");
            }
        }
        if (isGeofenceBigId && geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            EDebug.log("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: EXIT");
            // The client field is set from the helper's context before registerBigGeofence runs.
            geofenceHelper.geofencingClient = LocationServices.getGeofencingClient(geofenceHelper.context);
            geofenceHelper.registerBigGeofence(triggeringLocation);
        }

        // Big-area dwell acts only when the main area did not also trigger, because the main-area
        // dwell branch already calls startTest; a combined event therefore queues one test, not
        // two.
        if ((!isGeofenceActiveId && isGeofenceBigId)) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                geofenceHelper.addGeofence(triggeringLocation);
                EDebug.log("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: DWELL");
                startTest(applicationContext, triggeringLocation, false);
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.log("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: ENTER");
            }
        }

        // Keep the stored big area if it lies within 100 km, else register a new one
        try {
            SdkPreferences sdkPreferences = SdkPreferences.getInstance(applicationContext);
            EDebug.log("PREF:getBigTestAreaLocationsJson");
            String bigTestAreaJson = sdkPreferences.getString("TEST_BIG_AREA_LOCATION_JSON", null);
            // With no stored area, control falls through and a new big geofence is registered.
            if (bigTestAreaJson != null) {
                Location loc = new Gson().fromJson(bigTestAreaJson, SimpleLocation.class).generateLocation();
                float[] fArr = new float[3];
                Location.distanceBetween(triggeringLocation.getLatitude(), triggeringLocation.getLongitude(), loc.getLatitude(),
                        loc.getLongitude(), fArr);
                // fArr[0] is the distance in metres. A centre 80 km away gives 80000, which is
                // below 100000, so the method returns and keeps the stored area. A centre 150 km
                // away falls through.
                if (fArr[0] < 100000.0F) {
                    return;
                }
            }
        } catch (Exception e2) {
            // an unreadable stored area is treated as outside
        }
        // Reached when no area is stored, the stored one cannot be read, or it is at least 100 km
        // away.
        EDebug.log("GeofenceBroadcastReceiver::onReceive():current location outside the BIG geofence. Register a new big geofence");
        geofenceHelper.geofencingClient = LocationServices.getGeofencingClient(geofenceHelper.context);
        geofenceHelper.registerBigGeofence(triggeringLocation);
    }

    /**
     * Builds the worker input from forceStart and the location JSON, then queues ConfigWorker
     * under the one-time tag. It does nothing if either config worker tag is already running.
     */
    public static void startTest(Context context, Location location, boolean forceStart) {
        EDebug.log("GeofenceBroadcastReceiver:startTest()");
        Context applicationContext = context.getApplicationContext();

        String str = null;
        Gson gson = new Gson();
        try {
            // If serialisation fails, str stays null and the request is sent without LOCATION_KEY.
            str = gson.toJson(SimpleLocation.create(location));
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        // A running periodic or one-time config worker makes this call return without queuing
        // anything.
        if (NetworkUtils.isWorkRunning(applicationContext, "CONFIG_COMMAND_WORKER") || NetworkUtils.isWorkRunning(applicationContext, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
            EDebug.log("! " + "GeofenceBroadcastReceiver::startTest(): ConfigWorker SKIPPED");
            return;
        }
        // Resets the shared static counter on ConfigWorker before the new request is queued.
        ConfigWorker.instanceCount = 0;
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putBoolean("IS_FORCE_KEY", forceStart);
        // The snapshot records whether the location JSON is present and non-empty.
        DebugManager.getInstance().startSnapshot(applicationContext, DebugEvent.GEOFENCE_REQUEST_START_CONFIG_WORKER, "forceStart:" + forceStart + "|" + "isLocation" + ":" + ((str == null || str.isEmpty()) ? false : true));
        if (str != null && !str.isEmpty()) {
            dataBuilder.putString("LOCATION_KEY", str);
        }
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class).addTag("CONFIG_COMMAND_WORKER_ONE_TIME").setInputData(dataBuilder.build()).build();
        // Cancelling by tag and then enqueueing unique work with REPLACE drops any pending
        // one-time request, so at most one stays queued.
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");

        WorkManager.getInstance(applicationContext).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, workRequest);
        EDebug.log("! GeofenceBroadcastReceiver::startTest(): ConfigWorker STARTED");

    }
}
