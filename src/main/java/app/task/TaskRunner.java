package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.impl.WorkDatabase;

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
import app.geo.LocationUtils;
import app.jobs.ConfigJobHelper;
import app.jobs.IndoorOutdoorDetector;
import api.ApiClient;
import app.platform.bridge.TelephonyStateListener;

import e5.l_2;

import app.ui.g0_2;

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

import lc.p_2;

import v4.m_2;

import app.core.n_2;

import x3.b0_2;
import x3.d0_2;

// Runnable whose work is selected by kind; the slots carry that task's arguments.
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run(); any value outside 0 to 10 takes the default looper branch.
     */
    public final int kind;
    public final Object slot0;
    public final Object slot1;
    public final Object slot2;

    public TaskRunner(Object slot0, Object slot1, Object slot2, int kind) {
        this.kind = kind;
        this.slot0 = slot0;
        this.slot1 = slot1;
        this.slot2 = slot2;
    }

    /**
     * Fills the same fields as the four-argument constructor but takes the slots in the order
     * slot1, slot2, slot0; the last int only tells the two overloads apart and is not stored.
     */
    public TaskRunner(Object slot1, Object slot2, Object slot0, int kind, int ignored) {
        this.kind = kind;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.slot0 = slot0;
    }

    /**
     * Fixes kind 8: getWorkSpecsByTag reads the tag from slot0 and the n_2 from slot2, and
     * deliverWorkInfo hands its outcome to the object created here in slot1.
     */
    public TaskRunner(n_2 workManager, String tag) {
        this.kind = 8;
        this.slot2 = workManager;
        this.slot0 = tag;
        this.slot1 = new g5.j_2();
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                try {
                    // Looper.prepare throws if this thread already has a looper; that goes to the
                    // catch below and the listener is never registered.
                    Looper.prepare();
                    ((Looper[]) slot1)[0] = Looper.myLooper();
                    ((TelephonyManager) slot2).listen(new TelephonyStateListener(this, 6), 1);
                    // loop() blocks this thread until its looper quits, which keeps the thread
                    // alive to receive the callbacks registered above (flag 1 is
                    // LISTEN_SERVICE_STATE); the looper is exposed through element 0 of the array
                    // in slot1.
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return;
            case 9:
                handleStorageCall();
                return;
            case 8:
                deliverWorkInfo();
                return;
            case 7:
                {
                    w4.c_2 processor = ((n_2) slot1).f;
                    String str = (String) slot2;
                    processor.g((ab.g_2) slot0, str);
                    return;
                }
            case 6:
                {
                    // A spec is recorded only when it exists and b() is true; the map, the list
                    // and the h.b call are updated together under the lock on c.
                    e5.j_2 workSpec = ((WorkDatabase) slot1).r().q((String) slot2);
                    if (workSpec != null && workSpec.b()) {
                        synchronized (((d5.c_2) slot0).c) {
                            ((d5.c_2) slot0).f.put((String) slot2, workSpec);
                            ((d5.c_2) slot0).g.add(workSpec);
                            ((d5.c_2) slot0).h.b(((d5.c_2) slot0).g);
                        }
                    }
                    return;
                }
            case 5:
                // c() in the finally runs on every exit, including the early returns and the
                // logged failures.
                try {
                    try {
                        m_2 result = (m_2) ((g5.j_2) slot1).get();
                        // A null result is logged as a failure and g is left unchanged.
                        if (result == null) {
                            v4.n_2.s().p(w4.p_2.G, String.format("%s returned a null result. Treating it as a failure.",
                                    ((w4.p_2) slot0).d.c));
                            return;
                        }
                        v4.n_2.s().g(w4.p_2.G, String.format("%s returned a %s result.",
                                ((w4.p_2) slot0).d.c, result));
                        ((w4.p_2) slot0).g = result;
                        return;
                    } catch (CancellationException e) {
                        v4.n_2.s().x(w4.p_2.G, String.format("%s was cancelled", (String) slot2), e);
                        return;
                    } catch (InterruptedException | ExecutionException e) {
                        // Interruption and execution failures are only logged; control falls
                        // through to the finally.
                        v4.n_2.s().p(w4.p_2.G,
                                String.format("%s failed because it threw an exception/error", (String) slot2), e);
                    }
                } finally {
                    ((w4.p_2) slot0).c();
                }
                return;
            case 4:
                // The wait on slot1 comes first, so e.d() starts only after it returns; any
                // throwable from either step goes to slot2 through j instead of k.
                try {
                    ((p7.b_2) slot1).get();
                    v4.n_2.s().g(w4.p_2.G, String.format("Starting work for %s", ((w4.p_2) slot0).d.c));
                    ((w4.p_2) slot0).E = ((w4.p_2) slot0).e.d();
                    ((g5.j_2) slot2).k(((w4.p_2) slot0).E);
                } catch (Throwable e) {
                    ((g5.j_2) slot2).j(e);
                }
                return;
            case 3:
                {
                    // Stays true when the future cannot be read.
                    boolean futureValue = true;
                    // Only interruption and execution failures are swallowed; a
                    // CancellationException propagates out of run().
                    try {
                        futureValue = (Boolean) ((p7.b_2) slot0).get();
                    } catch (InterruptedException | ExecutionException e) {
                    }
                    ((w4.a_2) slot1).c((String) slot2, futureValue);
                    return;
                }
            case 2:
                {
                    Object value = null;
                    try {
                        // The callable runs on the current thread; its result is posted to the
                        // Handler in slot0, so the consumer runs on that handler's thread through
                        // kind 1.
                        value = ((Callable) slot1).call();
                    } catch (Exception e) {
                        // A failed call hands null to the consumer.
                    }
                    h0.a_2 consumer = (h0.a_2) slot2;
                    ((Handler) slot0).post(new TaskRunner(this, consumer, value, 1));
                    return;
                }
            case 1:
                ((h0.a_2) slot1).accept(slot2);
                return;
            case 0:
                {
                    g0_2 holder = (g0_2) slot1;
                    Typeface typeface = (Typeface) slot2;
                    f.k_2 callback = (f.k_2) holder.b;
                    // With no callback set, the typeface is dropped.
                    if (callback != null) {
                        callback.i(typeface);
                    }
                    return;
                }
            case 10:
                {
                    ConfigJobHelper helper = (ConfigJobHelper) slot1;
                    Context context = ((ConfigWorker) slot0).a;
                    helper.mainContext = context.getApplicationContext();
                    // The three preference readings land in jobCount, retryCount and startTime,
                    // which requestLocation receives in that order with the timeout third; 500 is
                    // used when the accuracy key is unset.
                    helper.jobCount = SdkPreferences.getInstance(helper.getMainContext()).getMinValidAccuracy();
                    helper.retryCount = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(helper.getMainContext()).context)
                            .getInt("LOCATION_HELPER_MAX_VALID_ACCURACY", 500);
                    helper.startTime = SdkPreferences.getInstance(helper.getMainContext()).getLongPref(60000L, "LOCATION_HELPER_MAX_VALID_TIME_MS");
                    // Outdoor detection starts before the location request, whether or not a
                    // config is found afterwards.
                    if (AppConfig.getInstance(helper.getMainContext()).outdoorDetectionEnabled) {
                        EDebug.l("Outdoor detection: start");
                        IndoorOutdoorDetector.getInstance(helper.getMainContext()).start();
                    }
                    helper.packageName = context.getApplicationContext().getPackageName();
                    LocationFinder locationFinder = LocationFinder.getInstance(context);
                    long timeout = SdkPreferences.getInstance(context).getLongPref(10000L, "LOCATION_HELPER_TIMEOUT");
                    ConfigJobHelper.currentLocation = locationFinder.requestLocation(helper.jobCount, helper.retryCount, timeout, helper.startTime);
                    Config config = ConfigUtils.loadConfig(helper.getMainContext(), ConfigJobHelper.currentLocation);
                    // Every branch below ends in exit2(): a missing config, a missing location, or
                    // the end of the job loop, even when the loop throws.
                    if (config == null) {
                        EDebug.l("ConfigJobHelper::initProbe(): config == null");
                        helper.exit2();
                    } else {
                        // Without a device location, fall back to an IP based one where the config allows it.
                        if (ConfigJobHelper.currentLocation == null && config.isLocationOptional(context.getPackageName())) {
                            try {
                                // A null body or any request failure throws into the catch, which
                                // leaves currentLocation null, so the run ends with no location.
                                UserLocation userLocation = (UserLocation) ApiClient.getInstance().service.getUserLocation().execute().body();
                                Location ipLocation = new Location("IPBased");
                                ipLocation.setLatitude(userLocation.lat);
                                ipLocation.setLongitude(userLocation.lon);
                                ipLocation.setTime(System.currentTimeMillis());
                                // An accuracy of 10000 m marks this fix as coarse; altitude and
                                // speed are fixed at zero.
                                ipLocation.setAccuracy(10000.0F);
                                ipLocation.setAltitude(0.0D);
                                ipLocation.setSpeed(0.0F);
                                ConfigJobHelper.currentLocation = ipLocation;
                                // The IP location is kept only when the config allows optional
                                // location for the reported country.
                                if (!config.isOptionalLocationAllowedByCountry(userLocation.countryCode)) {
                                    ConfigJobHelper.currentLocation = null;
                                }
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }
                        if (ConfigJobHelper.currentLocation == null) {
                            EDebug.l("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
                            helper.exit2();
                        } else {
                            helper.config = config;
                            EDebug.l("ConfigJobHelper::startMainLogic()");
                            // All jobs share one catch, so an exception in one job also ends the
                            // jobs after it; exit2() still runs afterwards.
                            try {
                                jobLoop:
                                for (Map.Entry entry : (Set<Map.Entry>) ConfigJobHelper.buildJobGeofences(helper.config).entrySet()) {
                                    String key = (String) entry.getKey();
                                    List geofences = (List) entry.getValue();
                                    // A null geofence list skips the job; an empty one is handled
                                    // below as a whole-country test.
                                    if (geofences == null) {
                                        continue;
                                    }
                                    Job job = null;
                                    // The first job whose id equals the key exactly,
                                    // case-sensitive, is used.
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
                                    // A job with a country list runs only when the location
                                    // resolves to one of those countries, compared ignoring case;
                                    // an unresolved country code skips the job.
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
                                    // A null or non-positive hourly frequency means no rate limit.
                                    if (hourlyFrequency != null && hourlyFrequency > 0.0) {
                                        long now = System.currentTimeMillis();
                                        String id = job.getId();
                                        SdkPreferences preferences = SdkPreferences.getInstance(helper.getMainContext());
                                        // The minimum gap is 3.6E06 / hourlyFrequency ms; with a
                                        // frequency of 2 that is 1,800,000 ms, so the job is
                                        // skipped if its last success was under 30 minutes ago.
                                        // With no stored time the default 0 makes the gap the
                                        // current epoch time, so the check passes.
                                        long sinceLastJob = now - preferences.getLongPref(0L, "SPROBE_JOB_SUCCESS_LAST_TIME" + id);
                                        EDebug.l("ConfigJobHelper::startMainLogic()::Minutes since last job="
                                                + sinceLastJob / 60000L + ", " + job.getId());
                                        // 3.6E06 is one hour in milliseconds.
                                        if (sinceLastJob < (long) (3.6E06 / job.hourlyFrequency)) {
                                            EDebug.l("ConfigJobHelper::startMainLogic()::Skip job by hour frequency");
                                            continue;
                                        }
                                    }
                                    // An empty list sends the job to prepareTestForWholeCountry2
                                    // without any radius, ignore-area or grid checks.
                                    if (geofences.isEmpty()) {
                                        helper.prepareTestForWholeCountry2(key, helper.config);
                                        continue;
                                    }
                                    ExGeofence matchedGeofence = null;
                                    // The first geofence that contains the current location wins;
                                    // the rest are not tested.
                                    for (Object candidate : geofences) {
                                        ExGeofence geofence = (ExGeofence) candidate;
                                        if (ConfigJobHelper.isWithinRadius(geofence, ConfigJobHelper.currentLocation)) {
                                            matchedGeofence = geofence;
                                            break;
                                        }
                                    }
                                    // Outside every geofence, this job's key is removed from the
                                    // map getStartLocationPoints returns and the stored grid start
                                    // point string is blanked.
                                    if (matchedGeofence == null) {
                                        EDebug.l("ConfigJobHelper::startMainLogic():: Our location outside main geofences");
                                        SdkPreferences preferences = SdkPreferences.getInstance(helper.getMainContext());
                                        try {
                                            Map startPoints = preferences.getStartLocationPoints();
                                            // A null map skips the job without blanking the stored
                                            // string.
                                            if (startPoints == null) {
                                                continue;
                                            }
                                            startPoints.remove(key);
                                            EDebug.l("PREF:clearGridStartLocationPoint");
                                            preferences.putStringPref("SPROBE_GRID_START_LOCATION_POINT_KEY", "");
                                        } catch (Throwable e) {
                                            SdkPreferences.logError(e);
                                        }
                                    } else {
                                        // A start point is written only when none is stored, and
                                        // before the ignore-area check, so it is recorded even
                                        // when the current location lies inside an ignore area.
                                        if (helper.getLastTestLocation(key) == null) {
                                            helper.saveGridStartLocation(ConfigJobHelper.currentLocation, key);
                                        }
                                        if (job.getIgnoreAreas() != null && !job.getIgnoreAreas().isEmpty()) {
                                            for (IgnoreArea area : job.getIgnoreAreas()) {
                                                // Each ignore area is tested as a circular geofence
                                                // with an empty id; a hit skips the whole job
                                                // through the labelled continue, not just the next
                                                // area.
                                                if (ConfigJobHelper.isWithinRadius(new ExGeofence("", area.getLatitude(), area.getLongitude(),
                                                        area.getRadius()), ConfigJobHelper.currentLocation)) {
                                                    EDebug.l("ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                                                    continue jobLoop;
                                                }
                                            }
                                        }
                                        // Read again after the save above; a null here means no
                                        // start point could be read back.
                                        Location startLocation = helper.getLastTestLocation(key);
                                        if (startLocation == null) {
                                            EDebug.l("ConfigJobHelper::startMainLogic::startLocation == null");
                                            continue;
                                        }
                                        // Built from the start point, the current point and the
                                        // job's grid size; a null result skips the job.
                                        GridExGeofence gridGeofence = ConfigJobHelper.createGridGeofence(key, startLocation.getLatitude(),
                                                startLocation.getLongitude(), ConfigJobHelper.currentLocation.getLatitude(),
                                                ConfigJobHelper.currentLocation.getLongitude(), job.getGridSize());
                                        if (gridGeofence == null) {
                                            EDebug.l("ConfigJobHelper::startMainLogic::newGridGeofence == null");
                                            continue;
                                        }
                                        // A 120000 ms (two minute) wake lock is taken before the
                                        // test is prepared.
                                        NetworkUtils.acquireWakeLock(helper.getMainContext(), 120000L);
                                        EDebug.l("ConfigJobHelper::startMainLogic:: New Geofence: " + gridGeofence.toString());
                                        // A per-app limit for this package replaces the global mobile data limit.
                                        Long mobileLimit = helper.config.getMaxMobileMB();
                                        // Only the first entry matching this package with a
                                        // non-null limit applies; entries with a null limit are
                                        // passed over and the global value stays.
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
                                        helper.prepareGridTest2(job, gridGeofence, mobileLimit);
                                    }
                                }
                            } catch (Throwable e) {
                                EDebug.l(e, "MAIN Exception::" + e.getMessage());
                            }
                            helper.exit2();
                        }
                    }
                    return;
                }
        }
    }

    // Handles a secure storage method call and answers through the result callback.
    private void handleStorageCall() {
        boolean canReset = false;
        try {
            ((r8.b_2) slot0).b.f = (Map) ((Map) ((lc.n_2) slot1).b).get("options");
            // canReset is read before the operation; if j() itself throws, it stays false and the
            // error is reported rather than reset.
            canReset = ((r8.b_2) slot0).b.j();

            String key;
            l_2 storage;
            switch (((lc.n_2) slot1).a) {
                case "write":
                    key = r8.b_2.a((r8.b_2) slot0, (lc.n_2) slot1);
                    String value = (String) ((Map) ((lc.n_2) slot1).b).get("value");
                    // A write with a null value answers with error code "null" and stores nothing.
                    if (value != null) {
                        ((r8.b_2) slot0).b.C(key, value);
                        ((p_2) slot2).b(null);
                    } else {
                        ((p_2) slot2).a("null", null, null);
                    }
                    break;
                case "read":
                    key = r8.b_2.a((r8.b_2) slot0, (lc.n_2) slot1);
                    storage = ((r8.b_2) slot0).b;
                    storage.g();
                    if (((SharedPreferences) storage.h).contains(key)) {
                        storage = ((r8.b_2) slot0).b;
                        storage.g();
                        // The stored string goes through d() unless p() is true; a missing key
                        // answers null.
                        String stored = ((SharedPreferences) storage.h).getString(key, null);
                        ((p_2) slot2).b(!storage.p() ? storage.d(stored) : stored);
                    } else {
                        ((p_2) slot2).b(null);
                    }
                    break;
                case "readAll":
                    ((p_2) slot2).b(((r8.b_2) slot0).b.x());
                    break;
                case "containsKey":
                    key = r8.b_2.a((r8.b_2) slot0, (lc.n_2) slot1);
                    storage = ((r8.b_2) slot0).b;
                    storage.g();
                    boolean contains = ((SharedPreferences) storage.h).contains(key);
                    ((p_2) slot2).b(contains);
                    break;
                case "delete":
                    key = r8.b_2.a((r8.b_2) slot0, (lc.n_2) slot1);
                    ((r8.b_2) slot0).b.e(key);
                    ((p_2) slot2).b(null);
                    break;
                case "deleteAll":
                    ((r8.b_2) slot0).b.f();
                    ((p_2) slot2).b(null);
                    break;
                // Unknown method names are answered through c().
                default:
                    ((p_2) slot2).c();
                    break;
            }
        } catch (FileNotFoundException ex) {
            Log.i("Creating sharedPrefs", ex.getLocalizedMessage());
        } catch (Exception ex) {
            // With canReset, any other failure wipes all stored entries and answers success with
            // "Data has been reset" instead of an error; only a failure of that reset is reported.
            if (canReset) {
                try {
                    ((r8.b_2) slot0).b.f();
                    ((p_2) slot2).b("Data has been reset");
                } catch (Exception ex2) {
                    reportException(ex2);
                }
            } else {
                reportException(ex);
            }
        }
    }

    /**
     * Answers with error code "Exception encountered", the method name as message and the full
     * stack trace text as details.
     */
    public final void reportException(Exception ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        ((p_2) slot2).a("Exception encountered", ((lc.n_2) slot1).a, errors.toString());
    }

    /**
     * Any throwable from the query goes to slot1 through j instead of i.
     */
    public final void deliverWorkInfo() {
        try {
            List workSpecs = getWorkSpecsByTag();
            ((g5.j_2) slot1).i(workSpecs);
        } catch (Throwable e) {
            ((g5.j_2) slot1).j(e);
        }
    }

    // Loads the work specs carrying the tag in slot0, each with its two related lists.
    public final List getWorkSpecsByTag() {
        l_2 dao = ((n_2) slot2).c.r();
        String tag = (String) slot0;
        d0_2 query = d0_2.a(1,
                "SELECT id, state, output, run_attempt_count FROM workspec WHERE id IN (SELECT work_spec_id FROM worktag WHERE tag=?)");
        // A null tag binds SQL NULL; tag = NULL is never true in SQL, so the query then returns no
        // rows.
        if (tag == null) {
            query.M(1);
        } else {
            query.j(1, tag);
        }

        b0_2 database = (b0_2) dao.b;
        database.b();
        database.c();

        ArrayList records;
        // i() in the outer finally runs on every path after b() and c(); k() is reached only when
        // every row was read.
        try {
            Cursor cursor = n2.b_2.a0(database, query, true);
            try {
                int idColumn = n2.b_2.s(cursor, "id");
                int stateColumn = n2.b_2.s(cursor, "state");
                int outputColumn = n2.b_2.s(cursor, "output");
                int runAttemptCountColumn = n2.b_2.s(cursor, "run_attempt_count");
                v.f_2 firstListsById = new v.f_2();
                v.f_2 secondListsById = new v.f_2();

                // First pass: each distinct non-null id gets one empty list in each map, so dao.b
                // and dao.a receive every id the second pass looks up.
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(idColumn)) {
                        String id = cursor.getString(idColumn);
                        if ((ArrayList) firstListsById.getOrDefault(id, null) == null) {
                            firstListsById.put(id, new ArrayList<>());
                        }
                    }
                    if (!cursor.isNull(idColumn)) {
                        String id = cursor.getString(idColumn);
                        if ((ArrayList) secondListsById.getOrDefault(id, null) == null) {
                            secondListsById.put(id, new ArrayList<>());
                        }
                    }
                }

                // Rewinds to before the first row so the second pass sees every row again.
                cursor.moveToPosition(-1);
                dao.b(firstListsById);
                dao.a(secondListsById);
                // Sized to the row count, one record per row.
                records = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext()) {
                    ArrayList firstList;
                    // A row with a null id, or an id missing from the maps, gets fresh empty lists
                    // rather than null.
                    if (!cursor.isNull(idColumn)) {
                        firstList = (ArrayList) firstListsById.getOrDefault(cursor.getString(idColumn), null);
                    } else {
                        firstList = null;
                    }
                    if (firstList == null) {
                        firstList = new ArrayList<>();
                    }

                    ArrayList secondList;
                    if (!cursor.isNull(idColumn)) {
                        secondList = (ArrayList) secondListsById.getOrDefault(cursor.getString(idColumn), null);
                    } else {
                        secondList = null;
                    }
                    if (secondList == null) {
                        secondList = new ArrayList<>();
                    }

                    e5.i_2 record = new e5.i_2();
                    record.a = cursor.getString(idColumn);
                    record.b = n2.b_2.F(cursor.getInt(stateColumn));
                    record.c = v4.f_2.a(cursor.getBlob(outputColumn));
                    record.d = cursor.getInt(runAttemptCountColumn);
                    record.e = firstList;
                    record.f = secondList;
                    records.add(record);
                }

                database.k();
            } finally {
                cursor.close();
                query.release();
            }
        } finally {
            database.i();
        }
        // The records are returned through e5.j_2.t rather than directly.
        return (List) e5.j_2.t.apply(records);
    }
}
