/*
 * Packs one of several small jobs into a Runnable, with kind picking the branch and three untyped
 * slots carrying its arguments, which run() casts to whatever that branch expects. Kind 2 calls a
 * Callable and posts a new kind-1 runner to a Handler, so the Consumer receives the result on that
 * Handler's thread. Kind 3 passes a future's Boolean to an ExecutionListener, and the default
 * branch turns the current thread into a looper thread serving a telephony listener. Kind 10 fills
 * a ConfigJobHelper from preferences, gets a device location or an IP based one, loads the config,
 * then walks each job's geofences to decide whether to prepare a grid test; every outcome after
 * the config lookup ends with helper.exit2().
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.util.Consumer;
import androidx.work.impl.ExecutionListener;

import com.google.common.util.concurrent.ListenableFuture;


import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.ExGeofence;
import com.bradania.android.sdk.Models.Config.GridExGeofence;
import com.bradania.android.sdk.Models.Config.IgnoreArea;
import com.bradania.android.sdk.Models.Config.Job;
import com.bradania.android.sdk.Models.Config.MaxMobileMBPerApp;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.UserLocation;
import com.bradania.android.sdk.Workers.ConfigWorker;

import app.config.AppConfig;
import app.debug.ConfigUtils;
import app.debug.LocationFinder;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import geo.LocationUtils;
import app.jobs.ConfigJobHelper;
import app.jobs.IndoorOutdoorDetector;
import api.ApiClient;
import app.platform.bridge.TelephonyStateListener;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;


// Runnable whose work is selected by kind; the slots carry that task's arguments.
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run(): 1 and 2 hand a Callable's result to a Consumer on a Handler, 3
     * a future's outcome to a WorkManager ExecutionListener, 10 runs the config job, and any other
     * value the default looper branch.
     */
    public final int kind;
    /**
     * Holds the Handler for kind 2, the ListenableFuture for kind 3 and the ConfigWorker for kind
     * 10; a kind-1 runner built by case 2 gets the posting runner here, which run() does not read.
     */
    public final Object slot0;
    /**
     * Holds the Looper[] for the default branch, the ExecutionListener for kind 3, the Callable
     * for kind 2, the Consumer for kind 1 and the ConfigJobHelper for kind 10.
     */
    public final Object slot1;
    /**
     * Holds the TelephonyManager for the default branch, the id string for kind 3, the Consumer
     * for kind 2 and the value to deliver for kind 1; kind 10 does not read it.
     */
    public final Object slot2;

    /**
     * Stores the arguments in the order given; case 2 uses this form to build the kind-1 runner it
     * posts.
     */
    public TaskRunner(Object slot0, Object slot1, Object slot2, int kind) {
        this.kind = kind;
        this.slot0 = slot0;
        this.slot1 = slot1;
        this.slot2 = slot2;
    }

    /**
     * Rotates the argument order: the first two arguments go to slot1 and slot2 and the third to
     * slot0, while the trailing int only selects this overload.
     */
    public TaskRunner(Object slot1, Object slot2, Object slot0, int kind, int ignored) {
        this.kind = kind;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.slot0 = slot0;
    }

    @Override
    public final void run() {
        // Each branch casts the slots without checks, so a runner whose slots don't match its kind
        // fails with a ClassCastException, which only the default branch catches and logs.
        switch (kind) {
            default:
                try {
                    // Looper.prepare() throws when the thread already has a looper; the catch
                    // below logs that and the branch returns without listening.
                    Looper.prepare();
                    ((Looper[]) slot1)[0] = Looper.myLooper();
                    ((TelephonyManager) slot2).listen(new TelephonyStateListener(this, 6), 1);
                    // loop() blocks this thread until its looper quits, so the listener's
                    // callbacks arrive here; the looper was stored at index 0 of slot1's array so
                    // that the code holding the array can reach it.
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return;
            case 3:
                {
                    // Stays true when the future cannot be read.
                    boolean futureValue = true;
                    try {
                        // get() blocks until the future completes; an interruption or a failed
                        // future keeps true, while a CancellationException is not one of the
                        // caught types and leaves run() before the listener is called.
                        futureValue = (Boolean) ((ListenableFuture) slot0).get();
                    } catch (InterruptedException | ExecutionException e) {
                    }
                    ((ExecutionListener) slot1).onExecuted((String) slot2, futureValue);
                    return;
                }
            case 2:
                {
                    Object value = null;
                    try {
                        // The Callable runs on the thread that runs this runner, not on the
                        // Handler's thread.
                        value = ((Callable) slot1).call();
                    } catch (Exception e) {
                        // A failed call hands null to the consumer.
                    }
                    // The posted runner has kind 1, slot1 the Consumer and slot2 the value, so
                    // case 1 delivers the result on the Handler's looper thread.
                    Consumer consumer = (Consumer) slot2;
                    ((Handler) slot0).post(new TaskRunner(this, consumer, value, 1));
                    return;
                }
            // Reached from case 2's posted runner, so slot2 may be null when the Callable threw.
            case 1:
                ((Consumer) slot1).accept(slot2);
                return;
            case 10:
                {
                    ConfigJobHelper helper = (ConfigJobHelper) slot1;
                    Context context = ((ConfigWorker) slot0).getApplicationContext();
                    // mainContext is set first because the lookups below go through
                    // helper.getMainContext().
                    helper.mainContext = context.getApplicationContext();
                    // helper.jobCount, helper.retryCount (default 500) and helper.startTime
                    // (default 60000) are later passed to requestLocation, in that order around
                    // the timeout.
                    helper.jobCount = SdkPreferences.getInstance(helper.getMainContext()).getMinValidAccuracy();
                    helper.retryCount = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(helper.getMainContext()).context)
                            .getInt("LOCATION_HELPER_MAX_VALID_ACCURACY", 500);
                    helper.startTime = SdkPreferences.getInstance(helper.getMainContext()).getLongPref(60000L, "LOCATION_HELPER_VALID_TIME_MS");
                    // Indoor/outdoor detection starts only when the AppConfig flag is set and does
                    // not gate the rest of the job.
                    if (AppConfig.getInstance(helper.getMainContext()).outdoorDetectionEnabled) {
                        EDebug.l("Outdoor detection: start");
                        IndoorOutdoorDetector.getInstance(helper.getMainContext()).start();
                    }
                    helper.packageName = context.getApplicationContext().getPackageName();
                    LocationFinder locationFinder = LocationFinder.getInstance(context);
                    // The timeout defaults to 10000 when the preference is absent.
                    long timeout = SdkPreferences.getInstance(context).getLongPref(10000L, "LOCATION_HELPER_TIMEOUT");
                    // The result goes into the static ConfigJobHelper.currentLocation, which every
                    // check below reads, including isWithinRadius and the grid geofence.
                    ConfigJobHelper.currentLocation = locationFinder.requestLocation(helper.jobCount, helper.retryCount, timeout, helper.startTime);
                    Config config = ConfigUtils.getConfig2(helper.getMainContext(), ConfigJobHelper.currentLocation);
                    // A null config ends the job at once, before the IP fallback is tried.
                    if (config == null) {
                        EDebug.l("ConfigJobHelper::initProbe(): config == null");
                        helper.exit2();
                    } else {
                        // Without a device location, fall back to an IP based one where the config allows it.
                        if (ConfigJobHelper.currentLocation == null && config.isLocationOptional(context.getPackageName())) {
                            try {
                                // The request runs synchronously on this thread; a null body makes
                                // the next line throw, and the catch leaves currentLocation null
                                // because it is assigned only after all setters.
                                UserLocation userLocation = (UserLocation) ApiClient.getInstance().service.getUserLocation().execute().body();
                                Location ipLocation = new Location("IPBased");
                                ipLocation.setLatitude(userLocation.lat);
                                ipLocation.setLongitude(userLocation.lon);
                                ipLocation.setTime(System.currentTimeMillis());
                                // 10000 metres of accuracy marks this fix as coarse next to device
                                // locations.
                                ipLocation.setAccuracy(10000.0F);
                                ipLocation.setAltitude(0.0D);
                                ipLocation.setSpeed(0.0F);
                                ConfigJobHelper.currentLocation = ipLocation;
                                // The country check comes after the assignment, so a disallowed
                                // country resets the location to null and the job ends at the next
                                // check.
                                if (!config.isOptionalLocationAllowedByCountry(userLocation.countryCode)) {
                                    ConfigJobHelper.currentLocation = null;
                                }
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }
                        // With neither a device nor an allowed IP location there is nothing to
                        // test against, so the helper exits.
                        if (ConfigJobHelper.currentLocation == null) {
                            EDebug.l("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
                            helper.exit2();
                        } else {
                            // The config is stored on the helper because the loop and the prepare
                            // calls read helper.config.
                            helper.config = config;
                            EDebug.l("ConfigJobHelper::startMainLogic()");
                            try {
                                // The label lets the ignore-area loop further down skip straight
                                // to the next job.
                                jobLoop:
                                for (Map.Entry entry : (Set<Map.Entry>) ConfigJobHelper.buildJobGeofences(helper.config).entrySet()) {
                                    String key = (String) entry.getKey();
                                    List geofences = (List) entry.getValue();
                                    // A null list skips the job, while an empty list is handled
                                    // below as a whole-country test.
                                    if (geofences == null) {
                                        continue;
                                    }
                                    Job job = null;
                                    // The first job whose id equals the key wins; with no jobs or
                                    // no match the entry is skipped.
                                    if (helper.config.getJobs() != null && !helper.config.getJobs().isEmpty()) {
                                        for (Job candidate : helper.config.getJobs()) {
                                            if (candidate.getId().contentEquals(key)) {
                                                job = candidate;
                                                break;
                                            }
                                        }
                                    }
                                    if (job == null) {
                                        EDebug.l("ConfigJobHelper::startMainLogic()::currentJob == null");
                                        continue;
                                    }
                                    // The country filter applies only when the job lists
                                    // countries; a null country code fails it, and the comparison
                                    // ignores case, so "de" matches "DE".
                                    if (job.getCountries() != null && !job.getCountries().isEmpty()) {
                                        String countryCode = LocationUtils.getCountryCode(helper.mainContext, ConfigJobHelper.currentLocation);
                                        boolean countryMatches = false;
                                        if (countryCode != null) {
                                            for (String country : job.getCountries()) {
                                                if (country.equalsIgnoreCase(countryCode)) {
                                                    countryMatches = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!countryMatches) {
                                            EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by countryCode:" + countryCode);
                                            continue;
                                        }
                                    }
                                    Double hourlyFrequency = job.hourlyFrequency;
                                    if (hourlyFrequency != null && hourlyFrequency > 0.0) {
                                        long now = System.currentTimeMillis();
                                        String id = job.getId();
                                        SdkPreferences preferences = SdkPreferences.getInstance(helper.getMainContext());
                                        // With no stored success time the default 0 makes
                                        // sinceLastJob equal now, so the job passes. For
                                        // hourlyFrequency 4 the gap is 3600000 / 4 = 900000 ms, so
                                        // a success 10 minutes ago (600000 ms) skips the job.
                                        long sinceLastJob = now - preferences.getLongPref(0L, "SPROBE_JOB_SUCCESS_LAST_TIME" + id);
                                        EDebug.l("ConfigJobHelper::startMainLogic()::Minutes since last job="
                                                + sinceLastJob / 60000L + ", " + job.getId());
                                        // 3.6E06 is one hour in milliseconds.
                                        if (sinceLastJob < (long) (3.6E06 / job.hourlyFrequency)) {
                                            EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by hour frequency");
                                            continue;
                                        }
                                    }
                                    // A job with an empty geofence list gets a whole-country test,
                                    // bypassing the geofence, ignore-area and data-limit steps.
                                    if (geofences.isEmpty()) {
                                        helper.prepareTestForWholeCountry(key, helper.config);
                                        continue;
                                    }
                                    ExGeofence matchedGeofence = null;
                                    // The first geofence containing the current location is taken;
                                    // order in the list decides ties.
                                    for (Object candidate : geofences) {
                                        ExGeofence geofence = (ExGeofence) candidate;
                                        if (ConfigJobHelper.isWithinRadius(geofence, ConfigJobHelper.currentLocation)) {
                                            matchedGeofence = geofence;
                                            break;
                                        }
                                    }
                                    // Outside every geofence, this job's key is removed from the
                                    // map getMapOfStartLocationPoints returns and the rest of the map is
                                    // stored again.
                                    if (matchedGeofence == null) {
                                        EDebug.l("ConfigJobHelper::startMainLogic():: Our location outside main geofences");
                                        SdkPreferences preferences = SdkPreferences.getInstance(helper.getMainContext());
                                        try {
                                            Map startPoints = preferences.getMapOfStartLocationPoints();
                                            // A null map skips the job and leaves the stored string.
                                            if (startPoints == null) {
                                                continue;
                                            }
                                            startPoints.remove(key);
                                            EDebug.l("PREF:clearGridStartLocationPoint");
                                            preferences.putStringPref("SPROBE_GRID_START_LOCATION_POINT_KEY", new Gson().toJson(startPoints));
                                        } catch (Throwable e) {
                                            // A failure here is logged and the loop moves on to
                                            // the next job.
                                            SdkPreferences.logError(e);
                                        }
                                    } else {
                                        // The grid start point is saved only when none exists for
                                        // this key, so later runs keep the first location inside
                                        // the geofence as the origin.
                                        if (helper.getLastTestLocation(key) == null) {
                                            helper.saveGridStartLocation(ConfigJobHelper.currentLocation, key);
                                        }
                                        // Each ignore area becomes a circular ExGeofence with an
                                        // empty id; being inside any one skips the whole job.
                                        if (job.getIgnoreAreas() != null && !job.getIgnoreAreas().isEmpty()) {
                                            for (IgnoreArea area : job.getIgnoreAreas()) {
                                                if (ConfigJobHelper.isWithinRadius(new ExGeofence("", area.getLatitude(), area.getLongitude(),
                                                        area.getRadius()), ConfigJobHelper.currentLocation)) {
                                                    EDebug.l("ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                                                    continue jobLoop;
                                                }
                                            }
                                        }
                                        // Read again after the save above, so a null here means no
                                        // start point could be stored or loaded.
                                        Location startLocation = helper.getLastTestLocation(key);
                                        if (startLocation == null) {
                                            EDebug.l("ConfigJobHelper::startMainLogic::startLocation == null");
                                            continue;
                                        }
                                        // The grid geofence is derived from the stored start
                                        // point, the current location and the job's grid size;
                                        // null skips the job.
                                        GridExGeofence gridGeofence = ConfigJobHelper.createGridGeofence(key, startLocation.getLatitude(),
                                                startLocation.getLongitude(), ConfigJobHelper.currentLocation.getLatitude(),
                                                ConfigJobHelper.currentLocation.getLongitude(), job.getGridSize());
                                        if (gridGeofence == null) {
                                            EDebug.l("ConfigJobHelper::startMainLogic::newGridGeofence == null");
                                            continue;
                                        }
                                        // The wake lock, held for 120000 ms (two minutes), is
                                        // taken before the grid test is prepared.
                                        NetworkUtils.acquireWakeLock(helper.getMainContext(), 120000L);
                                        EDebug.l("ConfigJobHelper::startMainLogic:: New Geofence: " + gridGeofence.toString());
                                        // A per-app limit for this package replaces the global mobile data limit.
                                        Long mobileLimit = helper.config.getMaxMobileMB();
                                        // Entries with a null limit are passed over, and the first
                                        // entry matching this package wins; otherwise the global
                                        // getMaxMobileMB() value is used, which may itself be
                                        // null.
                                        if (helper.config.getMaxMobileMBPerApp() != null
                                                && !helper.config.getMaxMobileMBPerApp().isEmpty()) {
                                            String packageName = helper.getMainContext().getPackageName();
                                            for (MaxMobileMBPerApp app : helper.config.getMaxMobileMBPerApp()) {
                                                if (packageName.contentEquals(app.getAppId()) && app.getLimit() != null) {
                                                    mobileLimit = app.getLimit();
                                                    break;
                                                }
                                            }
                                        }
                                        // One grid test is prepared for each job that passes every
                                        // filter, after which the loop continues with the next
                                        // job.
                                        helper.prepareGridTest2(job, gridGeofence, mobileLimit);
                                    }
                                }
                            } catch (Throwable e) {
                                // Errors are logged with their message instead of being rethrown,
                                // so exit2 below still runs.
                                EDebug.l(e, "MAIN Exception::" + e.getMessage());
                            }
                            // Runs once after the loop, whether it finished or threw.
                            helper.exit2();
                        }
                    }
                    return;
                }
        }
    }

}
