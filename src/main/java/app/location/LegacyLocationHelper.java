/*
 * Supplies locations from the platform LocationManager, listening to both the GPS and network
 * providers. The public start methods hand work to a WorkerTask thread.
 * requestLocationManagerUpdates registers legacyListener with both providers, with delivery on the
 * main thread, and LegacyLocationListener feeds accepted fixes back through notifyLocation into
 * lastLocation and resultListener. stopLocationUpdates2 clears the listeners, sets stopped and
 * unregisters. isLocationValid is the shared accuracy and age test that the fused and passive
 * helpers also call.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.TimeUnit;



import probe.WorkerTask;

import app.core.TaggedDispatcher;

/**
 * This class provides your application with an updated location
 * through the LocationManager.
 */
public final class LegacyLocationHelper implements LocationProvider {

    public Context context;
    /**
     * Read by LegacyLocationListener, which stops the updates on its next callback once this is
     * true.
     */
    public boolean stopped;

    /**
     * Milliseconds; a fix must be strictly younger to pass isLocationValid.
     */
    public long maxLocationAge;
    /**
     * Meters; a fix's accuracy must be strictly below this.
     */
    public int maxAccuracy;

    public LocationManager locationManager;
    /**
     * Registered with both providers and removed by stopLocationUpdates2.
     */
    public LegacyLocationListener legacyListener;

    public LocationResultListener resultListener;
    public LocationResultListener oneTimeListener;

    public Location lastLocation;

    @Override
    public void requestOneTimeLocation2(TaggedDispatcher dispatcher) {
        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation()");
        // The caller's dispatcher is kept so stop can drop it; updates go at 2000 ms to a
        // TaggedDispatcher wrapping this helper and that dispatcher.
        oneTimeListener = dispatcher;
        startLocationUpdates(2000, new TaggedDispatcher(this, dispatcher, 22));
    }

    //=================================================================

    @Override
    public void stopLocationUpdates2() {
        EDebug.l("SCOldLocationManagerHelper:stopLocationUpdates()");
        // Clearing listeners first means a late callback delivers nothing.
        oneTimeListener = null;
        resultListener = null;
        stopped = true;
        // locationManager is null until requestLocationManagerUpdates has run, so a stop before
        // any start does not touch it.
        if (locationManager != null) {
            locationManager.removeUpdates(legacyListener);
        }
    }

    @Override
    public void startLocationUpdates(long callbackInterval, LocationResultListener locationResultListener) {
        // Returns at once; a new thread runs the WorkerTask for each call.
        Thread workerThread = new Thread(new WorkerTask(this, locationResultListener, callbackInterval, 2));
        workerThread.start();
    }

    //=================================================================
    //  METHODS WITH OLD LOCATION MANAGER API
    //=================================================================

    /**
     * Requests updates from the GPS and network providers of the LocationManager.
     */
    public static void requestLocationManagerUpdates(
            LegacyLocationHelper legacyLocationHelper,
            final Context context,
            final long callbackInterval) {
        EDebug.l("SCOldLocationManagerHelper::requestLocationManagerLocation()");
        //=========================
        // REQUEST
        legacyLocationHelper.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = legacyLocationHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = legacyLocationHelper.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        EDebug.l("SCOldLocationManagerHelper:: isGPSEnabled -> " + isGPSEnabled + " | isNetworkEnabled -> " + isNetworkEnabled);
        try {
            // Registration goes ahead if at least one provider is enabled, and then both providers
            // are requested.
            if (!isGPSEnabled && !isNetworkEnabled) {
                throw new Exception("Disabled GPS and/or Network provides");
            }
            int apiVersion = Build.VERSION.SDK_INT;
            LegacyLocationListener legacyListener = legacyLocationHelper.legacyListener;
            // From Android 11 (API R) the executor overload is used; both branches deliver on the
            // main thread, and a minimum distance of 0 leaves only the time interval to limit
            // updates.
            if (apiVersion >= Build.VERSION_CODES.R) {
                legacyLocationHelper.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        callbackInterval, 0f,
                        context.getMainExecutor(),
                        legacyListener);
                legacyLocationHelper.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        callbackInterval, 0f,
                        context.getMainExecutor(),
                        legacyListener);
            } else {
                legacyLocationHelper.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, callbackInterval, 0, legacyListener, Looper.getMainLooper());
                legacyLocationHelper.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, callbackInterval, 0, legacyListener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            EDebug.l(e);
            // Both resultListener and oneTimeListener are told of the failure before the helper
            // stops.
            if (legacyLocationHelper.resultListener != null) {
                legacyLocationHelper.resultListener.onError("FATAL ERROR: " + e.getMessage());
            }
            if (legacyLocationHelper.oneTimeListener != null) {
                legacyLocationHelper.oneTimeListener.onError("FATAL ERROR: " + e.getMessage());
            }
            legacyLocationHelper.stopLocationUpdates2();
        }
    }

    //=================================================================
    //  GENERAL METHODS
    //=================================================================

    public static void notifyLocation(LegacyLocationHelper legacyLocationHelper, Location mLastLocation) {
        // Locking on the helper keeps the lastLocation write and the listener call together for
        // each fix.
        synchronized (legacyLocationHelper) {
            EDebug.l("==== NEW LOCATION! ====");
            EDebug.l("Location -> " + mLastLocation);
            legacyLocationHelper.lastLocation = mLastLocation;
            if (legacyLocationHelper.resultListener != null) {
                legacyLocationHelper.resultListener.onLocation(mLastLocation);
            }
        }
    }

    /**
     * Returns false for null. Otherwise a fix is valid only if its accuracy and age are both
     * strictly below the limits.
     */
    public static boolean isLocationValid(Location location, int maxAccuracy, long maxLocationAge) {
        boolean isValid = true;
        if (location == null) {
            return false;
        } else {
            long ageInMillis;
            // A zero value means the elapsed-realtime nanos are unset, so the code falls back to
            // wall-clock time; when they are set, e.g. a difference of 3000000000 ns gives 3000
            // ms.
            if (location.getElapsedRealtimeNanos() != 0L) {
                ageInMillis = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
            } else {
                ageInMillis = System.currentTimeMillis() - location.getTime();
            }
            // Strict comparisons: a maxAccuracy of 50 rejects an accuracy of exactly 50.0, and a
            // maxLocationAge of 30000 accepts an age of 29999 but not 30000.
            isValid &= location.getAccuracy() < maxAccuracy && ageInMillis < maxLocationAge;
        }
        return isValid;
    }
}
