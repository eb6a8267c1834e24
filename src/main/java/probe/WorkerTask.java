/*
 * Runs one of four background jobs chosen by mode, with target and argument cast to match. Mode 0
 * reads a ping process's stderr into the PingTest results, mode 1 starts FusedLocationHelper
 * updates, mode 2 starts LegacyLocationHelper updates, and any other value starts
 * PassiveLocationHelper updates. Each location job first stores the argument as the helper's
 * resultListener, so problems can be reported through onError. In mode 0, deadline is an absolute
 * epoch-millisecond end time; the passive mode uses it as the update interval, and the other two
 * pass it to their helpers.
 */
package probe;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import geo.LocationUtils;
import app.location.FusedLocationHelper;
import app.location.LegacyLocationHelper;
import app.location.LocationResultListener;
import app.location.PassiveLocationHelper;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class WorkerTask implements Runnable {

    public final Object argument;      // ping process or location listener, depending on mode
    public final Object target;        // ping test or location helper, depending on mode
    public final long deadline;        // end time for the ping error reader, time value for the location helpers
    public final int mode;             // selects the task

    public WorkerTask(Object target, Object argument, long deadline, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    EDebug.l("PassiveLocationHelper::startLocationUpdates()");

                    final PassiveLocationHelper self = (PassiveLocationHelper) this.target;
                    self.resultListener = (LocationResultListener) this.argument;

                    // Location services are checked only when permission is held; both must hold
                    // before any request is made.
                    boolean hasPermissions = LocationUtils.hasLocationPermission(self.context);
                    boolean isLocationServiceEnable = hasPermissions && LocationUtils.isLocationServiceEnabled(self.context);

                    if (hasPermissions && isLocationServiceEnable) {
                        Context context =  self.context;
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
                        // Only a SUCCESS status counts as Play services being available; any other
                        // status takes the LocationManager path.
                        boolean gmsAvailable = statusCode == ConnectionResult.SUCCESS;

                        if(gmsAvailable) {
                            self.handlerThread = new HandlerThread("SDK_passive_location_helper_request");
                            self.handlerThread.start();

                            self.fusedClient = LocationServices.getFusedLocationProviderClient(self.context);
                            // Interval and fastest interval are both set to deadline;
                            // PRIORITY_NO_POWER asks only for fixes that other requests already
                            // produce.
                            LocationRequest locationRequest = new LocationRequest();
                            locationRequest
                                    .setInterval(this.deadline)
                                    .setFastestInterval(this.deadline)
                                    .setPriority(LocationRequest.PRIORITY_NO_POWER);

                            //noinspection StatementWithEmptyBody
                            while (!self.handlerThread.isAlive()){}
                            // The spin makes sure the HandlerThread is alive, since getLooper
                            // returns null for a thread that is not alive and otherwise waits
                            // until its Looper exists. Updates then arrive on that thread.
                            self.fusedClient.requestLocationUpdates(locationRequest, self.fusedCallback, self.handlerThread.getLooper());

                        } else {
                            final PassiveLocationHelper self0 = (PassiveLocationHelper) this.target;
                            final long minTime = this.deadline;
                            self0.locationManager = (LocationManager) self0.context.getSystemService(Context.LOCATION_SERVICE);
                            // Uses the platform's passive provider, with deadline as the minimum
                            // time in milliseconds and 5 metres as the minimum distance between
                            // updates.
                            self0.locationManager.requestLocationUpdates("passive", minTime, 5, self0.passiveListener);
                        }
                    }
                    else{
                        EDebug.l("PassiveLocationHelper::startLocationUpdates: Permission not granted or disabled location service!");
                        // Nothing is requested in this case; the listener just set from argument
                        // receives the error.
                        self.resultListener.onError("Permission not granted or disabled location service");
                    }
            }
            else {
                try {
                    EDebug.l("SCOldLocationManagerHelper::requestPeriodicLocation()");
                    ((LegacyLocationHelper) this.target).resultListener = (LocationResultListener) this.argument;

                    final LegacyLocationHelper self = (LegacyLocationHelper) this.target;
                    self.stopped = false;

                    // A stored location that fails the accuracy or age limits is discarded, and a
                    // valid one is passed to notifyLocation before updates are requested.
                    boolean isValid = LegacyLocationHelper.isLocationValid(self.lastLocation, self.maxAccuracy, self.maxLocationAge);
                    if (!isValid) {
                        self.lastLocation = null;
                    } else {
                        LegacyLocationHelper.notifyLocation(self, self.lastLocation);
                    }

                    // deadline is passed on unchanged as the helper's time value.
                    LegacyLocationHelper.requestLocationManagerUpdates(self, self.context, this.deadline);
                } catch (Throwable e) {
                    // Any failure, including a wrong target type, is logged and reported to the
                    // listener through onError.
                    EDebug.l(e);
                    if (this.argument instanceof LocationResultListener) {
                        ((LocationResultListener) this.argument).onError("Failed to start location updates: " + e);
                    }
                }
            }
        } else {
                try {
                    EDebug.l("SCLocationHelper::requestPeriodicLocation()");

                    final FusedLocationHelper helper = (FusedLocationHelper) this.target;
                    helper.resultListener = (LocationResultListener) this.argument;
                    // Without permission the listener, if any, gets onError and no request is
                    // made.
                    if (!LocationUtils.hasLocationPermission(helper.context)) {
                        EDebug.l("SCLocationHelper::requestPeriodicLocation: Permission not granted!");
                        if (helper.resultListener != null) {
                            helper.resultListener.onError("Permission not granted!");
                        }
                        return;
                    }

                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(helper.context).context);
                    // The share-location setting defaults to true when absent; false stops the job
                    // with onError.
                    boolean settingsUseLocation = sPrefs.getBoolean("SPROBE_SETTINGS_SHARE_LOCATION_KEY", true);
                    EDebug.l("PREF:getSettingsUseLocation: %b", settingsUseLocation);

                    if (!settingsUseLocation) {
                        EDebug.l("SCSCLocationHelper::requestPeriodicLocation: SettingsUseLocation == false!");
                        if (helper.resultListener != null) {
                            helper.resultListener.onError("SettingsUseLocation == false");
                        }
                        return;
                    }

                    helper.stopped = false;

                    // A location already held is kept, and only a missing one is fetched; either
                    // kind is dropped next if it fails maxAccuracy or maxLocationAge.
                    if (helper.lastLocation == null) {
                        helper.lastLocation = helper.getLastKnownLocation(helper.context);
                    }
                    if (!LocationUtils.isLocationValid(helper.lastLocation, helper.maxAccuracy, helper.maxLocationAge)) {
                        helper.lastLocation = null;
                    }

                    // The fused last location is tried only when no valid location remains.
                    if (helper.lastLocation == null) { // fall back to the fused provider's last location
                        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(helper.context);
                        //noinspection MissingPermission
                        Task<Location> getLastLocation = client.getLastLocation();

                        int attempts = 0;
                        // Polls about once a second: attempts reaches 4 on the fourth pass and
                        // breaks, so the wait is at most about four seconds. A task still
                        // unfinished then reads as unsuccessful below.
                        while (!getLastLocation.isComplete()) {
                            EDebug.l("SCLocationHelper::requestPeriodicLocation(): task is working...");
                            NetworkUtils.sleepSafely(1000L);

                            if (++attempts > 3) {
                                break;
                            }
                        }
                        EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation()");

                        // The fused result is used only if it passes the same accuracy and age
                        // limits.
                        if (getLastLocation.isSuccessful()) {
                            Location toCheck = getLastLocation.getResult();
                            boolean isValid = LocationUtils.isLocationValid(toCheck, helper.maxAccuracy, helper.maxLocationAge);
                            if (isValid) {
                                EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation(): valid fusedLastLocation");
                                helper.lastLocation = toCheck;
                            }
                        }
                    }

                    // Any valid location found above is handed to onNewLocation before periodic
                    // updates start.
                    if (LocationUtils.isLocationValid(helper.lastLocation, helper.maxAccuracy, helper.maxLocationAge)) {
                        FusedLocationHelper.onNewLocation(helper, helper.lastLocation);
                    }

                    // Starts the periodic updates with deadline as the time value.
                    FusedLocationHelper.startFusedLocation(helper, helper.context, this.deadline);
                } catch (Throwable e) {
                    EDebug.l(e);
                    if (this.argument instanceof LocationResultListener) {
                        ((LocationResultListener) this.argument).onError("Failed to start location updates: " + e);
                    }
                }
            }
        } else {
            try {

                // argument is the ping Process and target is the PingTest that owns the results
                // map.
                Process p = (Process) this.argument;
                BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String line;

                // readLine is tested first, so a line read after the deadline or after running is
                // cleared is dropped. The loop ends when stderr closes, as it does when PingTest
                // destroys the process.
                while ((line = err.readLine()) != null && System.currentTimeMillis() < this.deadline && ((PingTest) this.target).running) {
                    ((PingTest) this.target).results.put(((PingTest) this.target).idCounter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                    EDebug.l("ERROR -> ID: " + ((PingTest) this.target).idCounter.get() + " | " + line);
                    EDebug.l("---------------");
                }

            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }


}
