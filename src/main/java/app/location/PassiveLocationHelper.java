/*
 * Implements the LocationProvider calls while holding handles for both a fused client and a
 * LocationManager listener, so stopLocationUpdates2 can tear down whichever was set up. Start and
 * one-time requests go to a WorkerTask on a new thread. Fixes from PassiveLocationListener reach
 * notifySubscriber2, which logs them, applies the validity test and a five-second throttle, starts
 * a TaskRunner thread and passes the fix to resultListener.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.bradania.android.sdk.Public.EDebug;

import app.tasks2.TaskRunner;


import app.core.TaggedDispatcher;

import app.fused.FusedLocationCallback;

import probe.WorkerTask;

/**
 * This class provides your application with an updated location.
 */
public final class PassiveLocationHelper implements LocationProvider {

    public Context context;
    public int maxAccuracy;
    public long maxLocationAge;
    /**
     * Wall-clock time in ms of the last delivered fix; it starts at 0, so the first valid fix
     * always passes the throttle.
     */
    public long lastNotifyTime;

    public FusedLocationProviderClient fusedClient;
    public FusedLocationCallback fusedCallback;
    public HandlerThread handlerThread;
    public LocationManager locationManager;
    public PassiveLocationListener passiveListener;

    public LocationResultListener resultListener;

    //=================================================================

    @Override
    public void requestOneTimeLocation2(final TaggedDispatcher dispatcher) {
        // One-time requests use a 1000 ms interval and a TaggedDispatcher wrapping this helper and
        // the caller's dispatcher.
        startLocationUpdates(1000L, new TaggedDispatcher(this, dispatcher, 22));
    }

    //=================================================================

    @Override
    public void stopLocationUpdates2() {
        EDebug.l("PassiveLocationHelper:stopLocationUpdates()");
        //=============================
        // FOR FUSED LOCATION REQUEST
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
        }
        //=============================
        // FOR LOCATION MANAGER REQUEST
        if (locationManager != null && passiveListener != null) {
            locationManager.removeUpdates(passiveListener);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public void startLocationUpdates(final long callbackInterval, final LocationResultListener locationResultListener) {
        Thread workerThread = new Thread(new WorkerTask(this, locationResultListener, callbackInterval, 3));
        workerThread.start();
    }

    //=================================================================
    //  GENERAL METHODS
    //=================================================================

    public static void notifySubscriber2(final PassiveLocationHelper passiveLocationHelper, final Location location) {
        EDebug.l("====================================================");
        String locationString;
        // A null location is only logged here; if a listener is set, isLocationValid then rejects
        // it.
        if (location == null) {
            EDebug.l("LocationUtils::convertLocation2String:: location == null");
            locationString = null;
        } else {
            locationString = "Time: " + location.getTime() + " | Latitude: " + location.getLatitude() + " | Longitude: "
                    + location.getLongitude() + " | Accuracy: " + location.getAccuracy() + " | Provider: "
                    + location.getProvider() + " | Speed: " + location.getSpeed() + " | "
                    + "SpeedAccuracyMetersPerSecond: " + location.getSpeedAccuracyMetersPerSecond();
        }
        EDebug.l("PassiveLocationHelper::notifySubscriber(): " + locationString);
        EDebug.l("====================================================");
        // With no listener, nothing is validated or throttled, and lastNotifyTime stays unchanged.
        if (passiveLocationHelper.resultListener == null) {
            EDebug.l("@ subscriber == null");
        } else {
            if (!LegacyLocationHelper.isLocationValid(location, passiveLocationHelper.maxAccuracy, passiveLocationHelper.maxLocationAge)) {
                EDebug.l("! PassiveLocationHelper::notifySubscriber:: Location is NOT valid");
                return;
            }
            // Drop updates that arrive within five seconds of the last one
            if ((System.currentTimeMillis() - passiveLocationHelper.lastNotifyTime) < 5000L) {
                EDebug.l("! PassiveLocationHelper::notifySubscriber:: PREVENT SPAM LOCATION");
                return;
            }
            // The stamp is set only after both checks pass; e.g. with the last delivery at 10000,
            // a fix at 13000 is dropped and one at 15000 is delivered.
            passiveLocationHelper.lastNotifyTime = System.currentTimeMillis();
            // Each delivered fix starts its own TaskRunner thread before the listener is called.
            Thread thread = new Thread(new TaskRunner(18, passiveLocationHelper, location));
            thread.start();
            new Location(location);
            passiveLocationHelper.resultListener.onLocation(location);
        }
    }
}
