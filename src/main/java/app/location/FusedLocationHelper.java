/*
 * Supplies device locations from the Google Play services fused provider, with a cached fallback
 * rebuilt from SDK preferences. startLocationUpdates and requestOneTimeLocation2 only hand work to
 * a WorkerTask on a new thread. startFusedLocation is static and takes the helper explicitly: it
 * checks location settings, picks a priority from the Wi-Fi state and registers fusedCallback on a
 * dedicated HandlerThread. Fixes passed to onNewLocation are saved, handed to a TaskRunner thread,
 * stored in lastLocation and given to resultListener under the helper's monitor. Every failure
 * path in startFusedLocation ends in stopLocationUpdates2, which clears both listeners, sets
 * stopped, quits the thread and unregisters the callback.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.HandlerThread;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.Public.EDebug;

import app.tasks2.TaskRunner;

import app.debug.SdkPreferences;

import app.debug.NetworkUtils;

import app.core.TaggedDispatcher;

import app.fused.FusedLocationCallback;

import probe.WorkerTask;

/**
 * This class provides your application with an updated location
 * through the fused location provider.
 */
public final class FusedLocationHelper implements LocationProvider {

    /**
     * Used by onNewLocation to reach SdkPreferences.
     */
    public Context context;
    /**
     * Set to true by stopLocationUpdates2 and never reset in this class.
     */
    public boolean stopped;

    /**
     * Accuracy bound in meters for isLocationValid; a fix must be strictly below it.
     */
    public int maxAccuracy;
    /**
     * Age bound in milliseconds for isLocationValid; a fix must be strictly younger.
     */
    public long maxLocationAge;
    /**
     * Assigned in startFusedLocation; stopLocationUpdates2 unregisters through it only when it is
     * non-null, using the same fusedCallback that was registered.
     */
    public FusedLocationProviderClient fusedClient;
    public FusedLocationCallback fusedCallback;
    /**
     * Receives every fix that reaches onNewLocation, plus the error messages from
     * startFusedLocation; cleared by stopLocationUpdates2.
     */
    public LocationResultListener resultListener;
    /**
     * Holds the caller's dispatcher from requestOneTimeLocation2 so stopLocationUpdates2 can drop
     * it.
     */
    public LocationResultListener oneTimeListener;
    /**
     * Its Looper receives the fused callbacks; created per start and quit by stopLocationUpdates2.
     */
    public HandlerThread handlerThread;

    /**
     * Last fix handed out by onNewLocation, written while holding the helper's monitor.
     */
    public Location lastLocation;

    // ============================================================================================

    public Location getLastKnownLocation(Context context) {
        // Stays null unless all five preference strings are present; a missing key means no cached
        // location.
        Location location = null;
        try {
            SdkPreferences pref = SdkPreferences.getInstance(context);
            String latitudeStr = pref.getStringPref("SPROBE_LOCATION_LAT_KEY", null);
            String longitudeStr = pref.getStringPref("SPROBE_LOCATION_LON_KEY", null);
            String accuracyStr = pref.getStringPref("SPROBE_LOCATION_ACC_KEY", null);
            String providerStr = pref.getStringPref("SPROBE_LOCATION_PROVIDER_KEY", null);
            String timeStr = pref.getStringPref("SPROBE_LOCATION_TIME_KEY", null);
            if (latitudeStr != null &&
                    longitudeStr != null &&
                    accuracyStr != null &&
                    providerStr != null &&
                    timeStr != null) {
                // Only the wall-clock time is set, not elapsed-realtime nanos, so isLocationValid
                // ages this fix against System.currentTimeMillis; e.g. a time stored 60000 ms ago
                // fails a maxLocationAge of 30000.
                location = new Location(providerStr);
                location.setLatitude(Double.parseDouble(latitudeStr));
                location.setLongitude(Double.parseDouble(longitudeStr));
                location.setAccuracy(Float.parseFloat(accuracyStr));
                location.setTime(Long.parseLong(timeStr));
            }
        } catch (Throwable e) {
            SdkPreferences.logError(e);
            // A parse failure can strike after some setters ran, so the half-filled object is
            // discarded here.
            location = null;
        }
        // Cached fixes face the same accuracy and age limits as live ones; a null location stays
        // null because isLocationValid rejects it.
        return LegacyLocationHelper.isLocationValid(location, maxAccuracy, maxLocationAge) ? location : null;
    }

    // ============================================================================================

    @Override
    public void requestOneTimeLocation2(final TaggedDispatcher dispatcher) {
        EDebug.l("SCLocationHelper:requestOneTimeLocation()");
        oneTimeListener = dispatcher;
        // Updates go to a new TaggedDispatcher wrapping this helper and the caller's dispatcher,
        // requested at a 2000 ms interval.
        startLocationUpdates(2000, new TaggedDispatcher(this, dispatcher, 22));
    }

    @Override
    public void stopLocationUpdates2() {
        EDebug.l("SCLocationHelper:stopLocationUpdates()");
        oneTimeListener = null;
        // Listeners are cleared before unregistering, so a fix reaching onNewLocation during
        // teardown is still saved and stored but not passed to any listener.
        resultListener = null;
        stopped = true;
        // The null checks let this run safely before any start, or after a start that failed
        // early.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
        }
    }

    @Override
    public void startLocationUpdates(final long callbackInterval, final LocationResultListener locationResultListener) {
        // Returns at once. All further work, including any waiting, runs in a WorkerTask on a
        // thread created for each call.
        Thread workerThread = new Thread(new WorkerTask(this, locationResultListener, callbackInterval, 1));
        workerThread.start();
    }

    // ============================================================================================
    //  METHODS WITH FUSED LOCATION PROVIDER API
    // ============================================================================================

    @SuppressLint("MissingPermission")
    public static void startFusedLocation(FusedLocationHelper sdkFusedLocationHelper, final Context context, long callbackInterval) {
        boolean isWifi = NetworkUtils.isWifiConnected(context);
        // With Wi-Fi connected, balanced power is chosen; otherwise high accuracy is used.
        int priority = isWifi ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY;
        EDebug.l("SCLocationHelper::startWithFusedLocationMethod: priority -> " + ((priority == LocationRequest.PRIORITY_HIGH_ACCURACY) ? "PRIORITY_HIGH_ACCURACY" : "PRIORITY_BALANCED_POWER_ACCURACY"));

        LocationRequest locationRequest = new LocationRequest();
        // Interval and fastest interval are both callbackInterval, so e.g. the 2000 from
        // requestOneTimeLocation2 asks for one fix about every 2 s and none faster.
        locationRequest.setInterval(callbackInterval).setFastestInterval(callbackInterval).setPriority(priority);

        LocationRequest highestLocationRequest = new LocationRequest();
        // The settings check always uses a balanced-power request, whatever priority the real
        // request uses.
        highestLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(highestLocationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        // Wait a few seconds for the settings check, then go on either way
        int counter = 0;
        // At most six one-second sleeps: counter reaches 6 after the sixth, and 6 > 5 breaks, so
        // the calling thread blocks for about 6 s at worst.
        while (!task.isComplete()) {
            EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): LocationSettings task is working...");
            NetworkUtils.sleepSafely(1000);
            counter++;
            if (counter > 5) {
                break;
            }
        }

        try {
            if (task.isComplete()) {
                // A failed check makes getResult throw ApiException, which skips registration and
                // jumps to the status-code handler below.
                LocationSettingsResponse result = task.getResult(ApiException.class);
                EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): All location settings are satisfied.");
            } else {
                // On timeout the settings state is unknown, but registration is still attempted.
                EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Task not complete. Can't get device settings but let's try to get location...");
            }

            // A failure to register is logged, the listener is told and the helper is stopped.
            try {
                //=========================
                // REQUEST: Returns updates on a dedicated Looper thread
                sdkFusedLocationHelper.handlerThread = new HandlerThread("SDK_location_helper_request_thread");
                // The thread must be started before getLooper, which returns null for a thread
                // that is not alive.
                sdkFusedLocationHelper.handlerThread.start();
                sdkFusedLocationHelper.fusedClient = LocationServices.getFusedLocationProviderClient(context);
                // Callbacks then run on the HandlerThread's Looper, not on the thread that made
                // the request.
                sdkFusedLocationHelper.fusedClient.requestLocationUpdates(locationRequest, sdkFusedLocationHelper.fusedCallback, sdkFusedLocationHelper.handlerThread.getLooper());
            } catch (Throwable e) {
                EDebug.l(new Exception(e));
                // Registration failures are reported only to resultListener, not to
                // oneTimeListener.
                if (sdkFusedLocationHelper.resultListener != null) {
                    sdkFusedLocationHelper.resultListener.onError("FATAL ERROR: " + e.getMessage());
                }
                sdkFusedLocationHelper.stopLocationUpdates2();
            }
        } catch (ApiException e) {
            // RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE each send their own message. Any
            // other code notifies no one but still stops the helper below.
            switch (e.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. But could be fixed");
                    if (sdkFusedLocationHelper.resultListener != null) {
                        sdkFusedLocationHelper.resultListener.onError("Location settings are not satisfied. But could be fixed");
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. We have no way to fix this");
                    if (sdkFusedLocationHelper.resultListener != null) {
                        sdkFusedLocationHelper.resultListener.onError("Location settings are not satisfied. We have no way to fix this");
                    }
                    break;
                default:
            }
            sdkFusedLocationHelper.stopLocationUpdates2();
        } catch (Exception e) {
            // Catches other failures from the check, such as getResult wrapping a non-ApiException
            // cause in a RuntimeExecutionException.
            EDebug.l(e);
            if (sdkFusedLocationHelper.resultListener != null) {
                sdkFusedLocationHelper.resultListener.onError("FATAL ERROR: " + e.getMessage());
            }
            sdkFusedLocationHelper.stopLocationUpdates2();
        }
    }

    public static void onNewLocation(FusedLocationHelper sdkFusedLocationHelper, Location mLastLocation) {
        // Locking on the helper makes saving, lastLocation and the listener call one step per fix;
        // the listener runs while the lock is held.
        synchronized (sdkFusedLocationHelper) {
            // No accuracy or age check happens here; every location passed in is saved.
            SdkPreferences.getInstance(sdkFusedLocationHelper.context).saveLocation(mLastLocation);
            EDebug.l("==== NEW LOCATION! ====");
            EDebug.l("Location -> " + mLastLocation);
            // The TaskRunner gets its own thread for each fix, so this method does not wait for it
            // while holding the lock.
            Thread workerThread = new Thread(new TaskRunner(17, sdkFusedLocationHelper, mLastLocation));
            workerThread.start();

            sdkFusedLocationHelper.lastLocation = mLastLocation;
            if (sdkFusedLocationHelper.resultListener != null) {
                sdkFusedLocationHelper.resultListener.onLocation(mLastLocation);
            }
        }
    }
}
