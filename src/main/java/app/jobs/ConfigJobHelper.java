/*
 * Chooses which configured probe commands to run at the device's position and runs them. It keeps
 * a per-job history of what ran where. prepareTestForWholeCountry finds the job, stops inside
 * ignore areas, anchors a square grid at a stored start point and builds the current cell, then
 * hands off to prepareGridTest2. That method checks whether the job applies to this app and SDK
 * version, reads the stored action history, and picks commands by cell, distance and interval for
 * runCommands or runGridCommand. runGridCommand enforces network and traffic limits, runs the
 * probe, updates the megabyte counters, and on success records an action through checkActionList
 * and stores the job's last location. All persistent state is JSON or numbers in SdkPreferences;
 * the static currentLocation and useInternalMb are shared by every instance.
 */
package app.jobs;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.debug.ConfigUtils;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.probe.ProbeCommandsManager;
import app.probe.ProbeResult;
import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.ExGeofence;
import com.bradania.android.sdk.Models.Config.GridExGeofence;
import com.bradania.android.sdk.Models.Config.IgnoreArea;
import com.bradania.android.sdk.Models.Config.Job;
import com.bradania.android.sdk.Models.Config.MaxMobileMBPerApp;
import com.bradania.android.sdk.Models.Config.TestArea;
import com.bradania.android.sdk.Models.GeofenceTestAction;
import com.bradania.android.sdk.Models.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Workers.ConfigWorker;
import speedtest.ServerSelector;
import app.config.AppConfig;
import listener.ConfigWorkerRef;
import app.util.KeyFormatter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ConfigJobHelper {
    /**
     * Used only by exit2, which marks the wrapped worker as successful.
     */
    public ConfigWorkerRef configWorker;
    public long startTime;
    public int jobCount;
    public int retryCount;
    /**
     * Matched against each job's appIds in prepareGridTest2 to decide whether the job applies to
     * this app.
     */
    public String packageName;

    /**
     * Static, so one position is shared by all instances. It places the grid cell, drives the
     * ignore-area and distance checks, and is stored as the job's last successful location.
     */
    public static Location currentLocation;
    /**
     * Read only through getMainContext, which logs but still returns null when it is unset.
     */
    public Context mainContext;
    /**
     * runGridCommand reads its ISP limits and, when updating last locations, its job list;
     * checkActionList loads its own config instead.
     */
    public Config config;
    /**
     * Static and overwritten by the ISP limit check in runGridCommand, so a later command in the
     * same or another instance reuses the choice made there. It decides whether addUsedMb feeds
     * the internal or the external counter.
     */
    public static boolean useInternalMb = true;

    /**
     * The anchor (minLat, minLng) is the grid origin. The cell side in degrees is gridSize / 1000
     * / 111.320, and the same value is used for both axes. Each index is the floor of the offset
     * divided by that side. The geofence sits on the cell's lower corner with radius gridSize and
     * index "x:y". Example: gridSize 1000 gives about 0.008983; anchor 50.0/20.0 and current
     * 50.02/19.99 give x = floor(2.226) = 2 and y = floor(-1.113) = -2, so the index is "2:-2".
     * Floor keeps negative cells distinct from cell 0.
     */
    public static GridExGeofence createGridGeofence(String id, double minLat, double minLng, double currentLat, double currentLng, long gridSize) {
        double gridSizeInLatLon = (gridSize / 1000d) / 111.320;

        // A gridSize of 0 is the only long giving 0 here. The division below would then be by
        // zero, so null is returned and prepareTestForWholeCountry stops on it.
        if(gridSizeInLatLon == 0) {
            EDebug.l("ConfigJobHelper::calcGridGeofence::gridSizeInLatLon == 0");
            return null;
        }

        int x = (int) Math.floor((currentLat - minLat) / gridSizeInLatLon);
        int y = (int) Math.floor((currentLng - minLng) / gridSizeInLatLon);
        String gridIndexId = x + ":" + y;

        return new GridExGeofence(id, minLat + (x * gridSizeInLatLon), minLng + (y * gridSizeInLatLon), gridSize, gridIndexId);
    }

    /**
     * Location.distanceBetween writes the distance in meters into dist[0], which is then compared
     * with the geofence radius. The comparison is strict, so a point exactly on the radius counts
     * as outside.
     */
    public static boolean isWithinRadius(ExGeofence geofence, Location currLoc) {
        float[] dist = new float[3];
        Location.distanceBetween(geofence.getLat(), geofence.getLon(), currLoc.getLatitude(), currLoc.getLongitude(), dist);
        return Math.abs(dist[0]) < geofence.getRadius();
    }

    /**
     * Every preference access in this class goes through here, so an unset context is logged at
     * each use and passed on as null.
     */
    public final Context getMainContext() {
        if(mainContext == null) {
            EDebug.l("@@@@ ConfigJobHelper::mainContext == null");
        }

        return mainContext;
    }

    /**
     * Returns a raw map from job id to a list of ExGeofence, one per test area, with ids
     * "jobId#index". Example: job "A" with two areas gives "A#0" and "A#1". A job without test
     * areas still gets an empty list. A repeated job id replaces the earlier entry, although the
     * logged count includes both.
     */
    public static HashMap buildJobGeofences(Config config) {
        HashMap geofences = new HashMap();
        int count = 0;
        for (Job job : config.getJobs()) {
            List<ExGeofence> areaGeofences = new ArrayList<>();
            List<TestArea> testAreas = job.getTestAreas() != null ? job.getTestAreas() : new ArrayList<TestArea>();
            int index = 0;
            for (TestArea testArea : testAreas) {
                ExGeofence geofenceElement = new ExGeofence(job.getId() + "#" + index, testArea.getLatitude(), testArea.getLongitude(), testArea.getRadius());
                areaGeofences.add(geofenceElement);
                EDebug.l("ConfigJobHelper::initMainJobWithTestAreas():: " + geofenceElement.toString());
                index++;
            }
            geofences.put(job.getId(), areaGeofences);
            count += testAreas.size();
        }

        EDebug.l("ConfigJobHelper::Main Geofences count: " + count);
        return geofences;
    }

    /**
     * Returns the grid anchor stored for the job by saveGridStartLocation. It returns null when
     * there is no stored map, no entry, or a null entry; prepareTestForWholeCountry then creates a
     * new anchor.
     */
    public final Location getLastTestLocation(String jobId) {
        SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
        HashMap<String, SimpleLocation> startLocationList = preferences.getMapOfStartLocationPoints();

        if(startLocationList != null && startLocationList.containsKey(jobId)) {
            SimpleLocation savedLocation = startLocationList.get(jobId);
            if(savedLocation == null) {
                return null;
            }

            return savedLocation.generateLocation();
        }

        return null;
    }

    /**
     * Read-modify-write: the stored anchor map is loaded, this job's entry is added or replaced,
     * and the whole map is written back as JSON. A null location or a failed SimpleLocation
     * conversion writes nothing. Any exception is logged and swallowed.
     */
    public final void saveGridStartLocation(Location location, String jobId) {
        SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
        try {
            if (location == null) {
                EDebug.l("PREF:setGridStartLocationPoint:config == null");
            } else {
                SimpleLocation startLocation = SimpleLocation.create(location);
                if (startLocation != null) {
                    Map<String, SimpleLocation> startLocationList = preferences.getMapOfStartLocationPoints();
                    if (startLocationList == null) {
                        startLocationList = new HashMap<>();
                    }
                    startLocationList.put(jobId, startLocation);
                    String json = new Gson().toJson(startLocationList);
                    EDebug.l("PREF:setGridStartLocationPoint: %s", json);
                    preferences.putStringPref("SPROBE_GRID_START_LOCATION_POINT_KEY", json);
                }
            }
        } catch (Throwable e) {
            SdkPreferences.logError(e);
        }
    }

    public final void exit2() {
        EDebug.l("!!! -> ConfigJobHelper::exit()");

        // The detector is stopped only when outdoor detection is enabled in AppConfig.
        if (AppConfig.getInstance(getMainContext()).outdoorEnabled) {
            EDebug.l("Outdoor detection: stop");
            IndoorOutdoorDetector.getInstance(getMainContext()).stop();
        }

        if (configWorker != null) {
            EDebug.l("ConfigWorker::Job finished");
            EDebug.l("***************************************");
            ((ConfigWorker) configWorker.worker).isSuccess = true;
        }
    }

    /**
     * Runs one command in the given cell and does all the bookkeeping for it. It returns without
     * recording anything in three cases: a mobile command while on Wi-Fi, an exhausted ISP budget,
     * or a result containing "|RETRY". A command that was not recorded stays eligible the next
     * time prepareGridTest2 runs. Megabyte counters are updated even for a RETRY result, because
     * that update happens before the check.
     */
    public final void runGridCommand(Job currentJob, Command command, GridExGeofence testGeofence) {

        // Passed to the probe through the request's enabled field.
        boolean isRoaming = command.isRunInRoaming();

        // Mobile-type commands never run on Wi-Fi. This is checked here as well, even though
        // callers check the network before calling.
        boolean runForMobile = command.getConnectionType().equalsIgnoreCase("mobile") && NetworkUtils.isWifiConnected(getMainContext());
        if(runForMobile) {
            EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection");
            return;
        }

        // The ISP budget check applies only off Wi-Fi, only when both limits are configured, and
        // never to SPEEDTESTCLIENT commands. useInternalMb is static and is read again below to
        // decide which counter addUsedMb feeds.
        if (!NetworkUtils.isWifiConnected(getMainContext()) && config.nonAppIspMb != null && config.smTrafficMb != null && !command.getCommand().startsWith("SPEEDTESTCLIENT")) {
            Context context = getMainContext();
            if (NetworkUtils.isWifiConnected(context)) {
                useInternalMb = true;
            } else {
                // Off Wi-Fi, the best server decides which budget applies. No server, or a server
                // with a Domain, selects the internal counter; a server without a Domain selects
                // the external one.
                Server server = ServerSelector.findBestServer(context);
                useInternalMb = server == null || server.Domain != null;
            }
            // Example: a limit of 500 with 500.0 stored fails the check below and the command is
            // skipped; with 499.9 stored it runs, even if the run then goes past 500.
            long maxMB = useInternalMb ? config.nonAppIspMb : config.smTrafficMb;
            // Skips once the stored value reaches the configured limit
            if (!(maxMB > SdkPreferences.getInstance(getMainContext()).getFloatPref(useInternalMb ? "USED_MB_INTERNAL" : "USED_MB_EXTERNAL"))) {
                EDebug.l("ConfigJobHelper::makeGridTest()::SKIP ISP traffic limit");
                return;
            }
        }

        String commandText = command.getCommand();
        // A trailing "|" is added only when missing, so the command text always ends with one
        // separator. The text must be non-empty because its last character is read.
        if (commandText.charAt(commandText.length() - 1) != '|') {
            commandText += "|";
        }

        // The ProbeResult serves as the request. Example: id 7 with text "PING x" gives the name
        // "PROBE|id=7<CMD>PING x|". The excluded hour ranges are passed through items.
        ProbeResult r = new ProbeResult();
        long start = System.currentTimeMillis();

        r.name = "PROBE|"
                + "id=" + command.getId()
                + "<CMD>" + commandText;


        r.value = "logc";
        r.enabled = isRoaming;
        r.items = command.excludedHourRangesHHmm;
        String resultData = ProbeCommandsManager.runCommand(getMainContext(), r, null);
        // Traffic is counted only when the run ends off Wi-Fi, using the static
        // ProbeCommandsManager.usedMb read right after the run.
        if(!NetworkUtils.isWifiConnected(getMainContext())) {
            // 2,592,000,000 ms is 30 days. A missing timestamp reads as 0, so the first mobile run
            // starts a new period.
            boolean reset = System.currentTimeMillis() - 2592000000L > SdkPreferences.getInstance(getMainContext()).getLongPref(0L, "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
            if(reset) {
                // On a new period the mobile total is replaced by this run's amount instead of
                // being added to, and addUsedMb gets true as its last argument.
                SdkPreferences.getInstance(getMainContext()).putLongPref(System.currentTimeMillis(), "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
                float usedMb = ProbeCommandsManager.usedMb;
               SdkPreferences.getInstance(getMainContext()).putFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY", usedMb);
                SdkPreferences.getInstance(mainContext).addUsedMb(ProbeCommandsManager.usedMb, useInternalMb, true);
            } else {
                // SPEEDTESTCLIENT commands are left out of the ISP counter, matching their
                // exemption from the limit check above, but they still count toward the mobile
                // total. Example: 12.5 stored plus a 3.0 run stores 15.5.
                if (!command.getCommand().startsWith("SPEEDTESTCLIENT")) {
                    SdkPreferences.getInstance(mainContext).addUsedMb(ProbeCommandsManager.usedMb, useInternalMb, false);
                }
                float usedMb = ProbeCommandsManager.usedMb + SdkPreferences.getInstance(getMainContext()).getFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY");
                EDebug.l("ConfigJobHelper::makeGridTest(): usedMb -> " + usedMb);
                SdkPreferences.getInstance(getMainContext()).putFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY", usedMb);
            }
        }

        // Returning here skips checkActionList and the last-location update, so the command is not
        // treated as done.
        if(resultData != null && resultData.contains("|RETRY")) {
            EDebug.l("ConfigJobHelper::makeGridTest():: RETRY this task -> " + command.getId() + "<CMD>" + commandText);
            return;
        }


        // The first argument is the geofence id, which prepareTestForWholeCountry sets to the job
        // id. checkActionList files the action under that job.
        GeofenceTestAction testAction = new GeofenceTestAction(testGeofence.getId(), testGeofence.getGridIndex(), command.getId(), System.currentTimeMillis());
        checkActionList(testAction);


        // Success bookkeeping needs both the config, for the job list, and a current position to
        // store.
        if (config != null && currentLocation != null) {

            //successfully finished
            String jobId = currentJob.getId();
            SdkPreferences.getInstance(getMainContext()).putLongPref(System.currentTimeMillis(), KeyFormatter.join("SPROBE_JOB_SUCCESS_LAST_TIME", jobId));

            SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
            HashMap<String, String> newMap;
            try {
                // An empty string means nothing is stored yet. A parse error is logged and handled
                // the same way.
                String json = preferences.getStringPref("SPROBE_LAST_TEST_LOCATIONS_KEY", "");
                if (!json.isEmpty()) {
                    EDebug.l("PREF:getLastSuccessfulTestJobsLocations: %s", json);
                    Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                    newMap = new Gson().fromJson(json, type);
                } else {
                    EDebug.l("PREF:getLastSuccessfulTestJobsLocations:jsonStr.isEmpty()");
                    newMap = null;
                }
            } catch (Throwable e) {
                SdkPreferences.logError(e);
                newMap = null;
            }

            // The map is rebuilt from the jobs in the current config, so entries for jobs no
            // longer configured are dropped. The current job's entry is then set to "lat|lng", for
            // example "52.1|21.0".
            if(newMap != null && !newMap.isEmpty()) {
                HashMap<String, String> jobsLocation = new HashMap<>();

                for(Job job: config.getJobs()) {
                    if(newMap.containsKey(job.getId())) {
                        jobsLocation.put(job.getId(), newMap.get(job.getId()));
                    }
                }

                jobsLocation.put(currentJob.getId(), currentLocation.getLatitude() + "|" + currentLocation.getLongitude());
                saveLastSuccessfulTestJobsLocations(jobsLocation);
            } else {
                HashMap<String, String> jobsLocation = new HashMap<>();
                jobsLocation.put(currentJob.getId(), currentLocation.getLatitude() + "|" + currentLocation.getLongitude());
                saveLastSuccessfulTestJobsLocations(jobsLocation);
            }
        }
    }

    /**
     * Applies date-range and network rules before each run. Mobile commands run only off Wi-Fi and
     * below maxMobileMB; all other commands run only on Wi-Fi. Wi-Fi state is read once, before
     * the loop, while runGridCommand checks it again for each command. Example: with a limit of
     * 100, 99.5 used still runs the command, while 100.0 used skips it.
     */
    public final void runCommands(Job currentJob, List<Command> commandList, GridExGeofence testGeofence, long maxMobileMB) {

        if(commandList == null || commandList.isEmpty()) {
            EDebug.l("ConfigJobHelper::makeGridTest( LIST )::commandList == null || commandList.isEmpty()");
            return;
        }

        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getMainContext());

        for (Command command : commandList) {
            if(!command.isAllowedByDateRange()) {
                continue;
            }

            if(command.getConnectionType().equalsIgnoreCase("mobile")) {
                // Same 30-day period rule as in runGridCommand. On a new period, the mobile total
                // is reset to 0, and both the internal and the external counter get addUsedMb(0,
                // ..., true).
                boolean reset = System.currentTimeMillis() - 2592000000L > SdkPreferences.getInstance(getMainContext()).getLongPref(0L, "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
                if(reset) {
                    SdkPreferences.getInstance(getMainContext()).putLongPref(System.currentTimeMillis(), "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
                    SdkPreferences.getInstance(getMainContext()).putFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY", 0f);
                    SdkPreferences.getInstance(getMainContext()).addUsedMb(0f, true, true);
                    SdkPreferences.getInstance(getMainContext()).addUsedMb(0f, false, true);
                }

                float usedMb = SdkPreferences.getInstance(getMainContext()).getFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY");
                EDebug.l("ConfigJobHelper::makeGridTest()::usedMb = " + usedMb);

                if(usedMb < maxMobileMB && !isConnectedWifi) {
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> MOBILE");
                    runGridCommand(currentJob, command, testGeofence);
                } else {
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                }
            } else if(isConnectedWifi) {
                EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> WIFI");
                runGridCommand(currentJob, command, testGeofence);
            } else {
                EDebug.l("ConfigJobHelper::makeGridTest()::SKIP WIFI test with MOBILE connection");
            }
        }
    }

    /**
     * Only the first job whose id matches is used; if none matches, nothing runs.
     */
    public final void prepareTestForWholeCountry(String jobId, Config conf) {

        EDebug.l("ConfigJobHelper::prepareTestForWholeCountry()");

        Job currJob = null;
        for (Job job : conf.getJobs()) {
            if (job.getId().contentEquals(jobId)) {
                currJob = job;
                break;
            }
        }

        if (currJob == null) {
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): currentJob == null");
            return;
        }

        // If the position is inside any ignore area, the whole job is skipped. currentLocation
        // must be set here, since isWithinRadius reads it.
        List<IgnoreArea> ignoreAreaGeofences = currJob.getIgnoreAreas();
        if (ignoreAreaGeofences != null && !ignoreAreaGeofences.isEmpty()) {

            for (IgnoreArea areaGeofence : ignoreAreaGeofences) {
                ExGeofence newAreaGeofence = new ExGeofence("", areaGeofence.getLatitude(), areaGeofence.getLongitude(), areaGeofence.getRadius());
                if (isWithinRadius(newAreaGeofence, currentLocation)) {
                    EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): Our location inside ignore area");
                    return;
                }
            }
        }

        // On a job's first run the current position becomes its saved anchor. The first cell is
        // then "0:0", with its corner exactly at the current position.
        Location lastTestLocation = getLastTestLocation(jobId);
        if(lastTestLocation == null) {
            saveGridStartLocation(currentLocation, jobId);
            lastTestLocation = currentLocation;
        }

        GridExGeofence newGridGeofence = createGridGeofence(currJob.getId(), lastTestLocation.getLatitude(), lastTestLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), currJob.getGridSize());

        if (newGridGeofence == null) {
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry::newGridGeofence == null");
            return;
        }

        // The config-wide limit is replaced by the first per-app entry whose appId equals the
        // context's package name and has a limit. The Long is unboxed when passed on, so one of
        // the two sources must supply a value.
        Long maxMobileMB = conf.getMaxMobileMB();

        if(conf.getMaxMobileMBPerApp() != null && !conf.getMaxMobileMBPerApp().isEmpty()) {

            String currAppId = getMainContext().getPackageName();

            for(MaxMobileMBPerApp maxMBPerApp: conf.getMaxMobileMBPerApp()) {
                if(currAppId.contentEquals(maxMBPerApp.getAppId()) && maxMBPerApp.getLimit() != null) {
                    maxMobileMB = maxMBPerApp.getLimit();
                    break;
                }
            }
            prepareGridTest2(currJob, newGridGeofence, maxMobileMB);
        } else {
            prepareGridTest2(currJob, newGridGeofence, maxMobileMB);
        }
    }

    /**
     * Returns unless the job lists this app (or the "<FREE>" entry in free mode) and matches the
     * SDK version; a null or empty version list allows any version. It then takes one of three
     * paths. With no history for the job, every command runs. With no history in this cell, the
     * distance from the last successful location decides the path. With history in this cell, each
     * command is checked against its grid interval, area interval and count.
     */
    public final void prepareGridTest2(Job currentJob, GridExGeofence testGeofence, long maxMobileMB) {
        if(currentJob.getAppIds() == null) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::AppIds list == null");
            return;
        }

        boolean testAllowedForApp = false;
        for (String appId : currentJob.getAppIds()) {
            if ((appId != null && appId.contentEquals(packageName)) || (AppConfig.isFreeMode() && "<FREE>".equals(appId))) {
                testAllowedForApp = true;
                break;
            }
        }

        boolean testAllowedForSdkVer = currentJob.getSdkVersions() == null || currentJob.getSdkVersions().isEmpty();
        if (!testAllowedForSdkVer) {
            String currSdkVer = "4.2.282".toUpperCase();

            EDebug.l("ConfigJobHelper::prepareGridTest(): allowed sdkVersions -> " + Arrays.toString(currentJob.getSdkVersions().toArray()) + " | " + currSdkVer);

            for (String sdkVer : currentJob.getSdkVersions()) {
                // Versions are compared case-insensitively with the built-in version string.
                if (sdkVer.toUpperCase().contentEquals(currSdkVer)) {
                    testAllowedForSdkVer = true;
                    break;
                }
            }
        }

        if(!testAllowedForApp) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this app id");
            return;
        }

        if(!testAllowedForSdkVer) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::Test not allowed for this sdk version");
            return;
        }

        boolean isConnectedWifi = NetworkUtils.isWifiConnected(getMainContext());
        EDebug.l("ConfigJobHelper::prepareGridTest():: isConnectedWifi = " + isConnectedWifi);

        Map<String, List<GeofenceTestAction>> geofenceActionList = getGeofenceActions();
        // A missing store or a missing job entry both count as no history.
        List<GeofenceTestAction> testActionList = geofenceActionList != null ? geofenceActionList.get(currentJob.getId()) : null;

        if(testActionList == null || testActionList.isEmpty()) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:testActionList == null || testActionList.isEmpty()");
            runCommands(currentJob, currentJob.getCommands(), testGeofence, maxMobileMB);
        } else {
            // Keeps only actions whose cell index, for example "2:-2", equals the current cell's.
            List<GeofenceTestAction> gridOnlyActionList = new ArrayList<>();

            for (GeofenceTestAction action : testActionList) {
                if (action.getGridIndex().contentEquals(testGeofence.getGridIndex())) {
                    gridOnlyActionList.add(action);
                }
            }

            // In a new cell, everything runs unless the last successful location is closer than
            // the grid size. In that case only commands overdue by their gridInterval run, checked
            // against the job's full history.
            if (gridOnlyActionList.isEmpty()) {
                boolean isDistanceBetweenLocationOk = true;

                Double[] lastTestLocation = null;
                String jobId = currentJob.getId();
                SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
                try {
                    String json = preferences.getStringPref("SPROBE_LAST_TEST_LOCATIONS_KEY", "");
                    if (json.isEmpty()) {
                        EDebug.l("PREF:getLastSuccessfulTestLocationByJob:jsonStr.isEmpty()");
                    } else {
                        EDebug.l("PREF:getLastSuccessfulTestLocationByJob: %s", json);
                        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                        HashMap<String, String> jobsLocation = new Gson().fromJson(json, type);
                        if (jobsLocation.containsKey(jobId) && jobsLocation.get(jobId) != null) {
                            // Pattern.quote is needed because split takes a regex, in which a bare
                            // "|" is an empty alternative. The stored format is "lat|lng".
                            String[] parts = jobsLocation.get(jobId).split(Pattern.quote("|"));
                            lastTestLocation = new Double[]{Double.valueOf(parts[0]), Double.valueOf(parts[1])};
                        }
                    }
                } catch (Throwable e) {
                    SdkPreferences.logError(e);
                }

                // With no stored location or no current position, the distance check is skipped
                // and every command runs.
                if(lastTestLocation != null && currentLocation != null) {
                    float[] dist = new float[3];
                    Location.distanceBetween(lastTestLocation[0], lastTestLocation[1], currentLocation.getLatitude(), currentLocation.getLongitude(), dist);
                    float d = dist[0];

                    // The distance is in meters, compared with the raw gridSize. Example: gridSize
                    // 1000 and a distance of 640 m count as too close.
                    if(d < currentJob.getGridSize()) {
                        isDistanceBetweenLocationOk = false;
                        EDebug.l("ConfigJobHelper::prepareGridTest()::distance between last and current position ("+ d + "m) less than the grid size value (" + currentJob.getGridSize() + "m)");
                    }
                }

                if(isDistanceBetweenLocationOk) {
                    EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> isDistanceBetweenLocationOk = true");
                    runCommands(currentJob, currentJob.getCommands(), testGeofence, maxMobileMB);
                } else {
                    List<Command> commandList = currentJob.getCommands();
                    if(commandList == null || commandList.isEmpty()) {
                        return;
                    }

                    // The overdue commands are collected and run once through runCommands. A
                    // command that never ran keeps lastTestTimestamp at -1 and is
                    // always overdue. Example: gridInterval 3600 gives 3,600,000 ms.
                    List<Command> dueCommands = new ArrayList<>();
                    for (Command command : commandList) {
                        long gridOnlyTestInterval = command.getGridInterval() * 1000L;

                        long minTimestampForCommand = System.currentTimeMillis() - gridOnlyTestInterval;

                        long lastTestTimestamp = -1;
                        for (GeofenceTestAction action : testActionList) {
                            if (action.getIdCommand().contentEquals(command.getId())) {
                                if (action.getTimestamp() > lastTestTimestamp) {
                                    lastTestTimestamp = action.getTimestamp();
                                }
                            }
                        }

                        if (lastTestTimestamp < minTimestampForCommand) {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> lastTestTimestamp < gridLimitTime");
                            dueCommands.add(command);
                        }
                    }
                    runCommands(currentJob, dueCommands, testGeofence, maxMobileMB);
                }
            } else {
                List<Command> commandList = currentJob.getCommands();
                if(commandList == null || commandList.isEmpty()) {
                    EDebug.l("ConfigJobHelper::prepareGridTest():currentJob.getCommands() == null");
                    return;
                }

                // Null commands and commands outside their date range are skipped.
                for (Command command : commandList) {
                    if(command == null || !command.isAllowedByDateRange()) {
                        continue;
                    }

                    EDebug.l("ConfigJobHelper::prepareGridTest()::command -> " + command.toString());

                    // Example: areaInterval 86400 gives a window of 86,400,000 ms (one day), and
                    // gridInterval 3600 gives one hour.
                    long areaOnlyInterval = command.getAreaInterval() * 1000L;
                    long gridOnlyInterval = command.getGridInterval() * 1000L;

                    long commandCountLimit = command.getCount();
                    long actionCommandCount = 0;
                    boolean isNeedToSkip = false;

                    long minTimestampForTestArea = System.currentTimeMillis() - areaOnlyInterval;
                    long gridLimitTime = System.currentTimeMillis() - gridOnlyInterval;

                    // Walks the cell's actions from newest to oldest. Any run of this command
                    // within gridInterval skips it at once. Otherwise, runs within areaInterval
                    // are counted. Example: count 2 with two runs in this cell in the last day
                    // skips the command.
                    int counter = gridOnlyActionList.size() - 1;
                    while (counter >= 0) {
                        GeofenceTestAction action = gridOnlyActionList.get(counter);

                        if (action.getTimestamp() > gridLimitTime && action.getIdCommand().contentEquals(command.getId())) {
                            isNeedToSkip = true;
                            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND: isNeedToSkip == true");
                            break;
                        }

                        if (action.getTimestamp() > minTimestampForTestArea && action.getIdCommand().contentEquals(command.getId())) {
                            actionCommandCount++;
                        }

                        counter--;
                    }

                    if (isNeedToSkip) {
                        continue;
                    }

                    EDebug.l("ConfigJobHelper::prepareGridTest()::actionCommandCount = " + actionCommandCount);

                    // A count of 0 means the command never runs on this path.
                    if (actionCommandCount >= commandCountLimit) {
                        EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND:actionCommandCount >= commandCountLimit");
                        continue;
                    }

                    // Same period reset and network rules as runCommands, applied to one command
                    // at a time.
                    if (command.getConnectionType().equalsIgnoreCase("mobile")) {
                        boolean reset = System.currentTimeMillis() - 2592000000L > SdkPreferences.getInstance(getMainContext()).getLongPref(0L, "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
                        if(reset) {
                            SdkPreferences.getInstance(getMainContext()).putLongPref(System.currentTimeMillis(), "SPROBE_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
                            SdkPreferences.getInstance(getMainContext()).putFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY", 0f);
                            SdkPreferences.getInstance(getMainContext()).addUsedMb(0f, true, true);
                            SdkPreferences.getInstance(getMainContext()).addUsedMb(0f, false, true);
                        }

                        float usedMb = SdkPreferences.getInstance(getMainContext()).getFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY");
                        EDebug.l("ConfigJobHelper::prepareGridTest()::usedMb = " + usedMb);

                        if (usedMb < maxMobileMB && !isConnectedWifi) {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> MOBILE");
                            runGridCommand(currentJob, command, testGeofence);
                        } else {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                        }
                    } else if (isConnectedWifi) {
                        EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> WIFI");
                        runGridCommand(currentJob, command, testGeofence);
                    } else {
                        EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP WIFI test with MOBILE connection");
                    }
                }
            }
        }
    }

    /**
     * Appends one successful action to its job's stored history. The config is reloaded through
     * ConfigUtils rather than taken from the field. History for jobs missing from that config, or
     * with an empty id, is dropped. Any failure is logged and the action is lost.
     */
    private void checkActionList(GeofenceTestAction testAction) {
        try {

            Context context = getMainContext();
            if(context == null) {
                EDebug.l("ConfigJobHelper::checkActionList():context != null");
                return;
            }

            Config config = ConfigUtils.getConfig2(context, currentLocation);

            if(config == null || config.getJobs() == null || config.getJobs().isEmpty()) {
                EDebug.l("ConfigJobHelper::checkActionList():problem with config");
                return;
            }

            HashMap<String, List<GeofenceTestAction>> newMapGeofenceActions = new HashMap<>();

            Map<String, List<GeofenceTestAction>> geofenceActionsList = getGeofenceActions();

            String currJobId = testAction.getIdJob();

            Job currJob = null;

            for(Job job : config.getJobs()) {
                String id = job.getId();
                if (id.contentEquals(currJobId)) {
                    currJob = job;
                }
                if(geofenceActionsList != null && !id.isEmpty() && geofenceActionsList.containsKey(id) && geofenceActionsList.get(id) != null) {
                    newMapGeofenceActions.put(job.getId(), geofenceActionsList.get(id));
                }
            }

            //Add an empty list for a job without stored actions
            if(!newMapGeofenceActions.containsKey(currJobId) || newMapGeofenceActions.get(currJobId) == null) {
                newMapGeofenceActions.put(currJobId, new ArrayList<GeofenceTestAction>());
            }

            // Stored actions are pruned to the largest areaInterval or gridInterval among the
            // job's commands, so the checks in prepareGridTest2 still see every run they need.
            // When no command sets one, five days is used.
            long maxInterval = 0;
            if(currJob != null) {
                for (Command command : currJob.getCommands()) {
                    if (maxInterval < command.getAreaInterval() * 1000L) {
                        maxInterval = command.getAreaInterval() * 1000L;
                    }
                    if (maxInterval < command.getGridInterval() * 1000L) {
                        maxInterval = command.getGridInterval() * 1000L;
                    }
                }
            }

            if(maxInterval == 0) {
                maxInterval = 1000L * 60 * 60 * 24 * 5; //five days
            }

            // The cast holds because Gson builds an ArrayList for a List element, and the fallback
            // entry created above is also an ArrayList.
            ArrayList<GeofenceTestAction> geoActionList = (ArrayList<GeofenceTestAction>) newMapGeofenceActions.get(currJobId);

            ArrayList<GeofenceTestAction> newGeoActionList = new ArrayList<>();

            for(GeofenceTestAction geoAction: geoActionList) {
                // Only actions newer than now minus maxInterval are kept. The new action is
                // appended last, so the list stays in insertion order, which the newest-first walk
                // in prepareGridTest2 relies on.
                if(geoAction.getTimestamp() > System.currentTimeMillis() - maxInterval) {
                    newGeoActionList.add(geoAction);
                }
            }

            newGeoActionList.add(testAction);

            newMapGeofenceActions.put(currJobId, newGeoActionList);

            saveGeofenceActions(newMapGeofenceActions);
        }
        catch (Throwable e) {
            EDebug.l(e);
        }
    }

    /**
     * An empty map is not written, so the previously stored value stays in place. When called from
     * checkActionList the map always holds at least the current job.
     */
    public final void saveGeofenceActions(HashMap<String, List<GeofenceTestAction>> newMapGeofenceActions) {
        SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
        try {
            if (newMapGeofenceActions.isEmpty()) {
                EDebug.l("PREF:setMapGeofenceActions:emptyList");
            } else {
                String json = new Gson().toJson(newMapGeofenceActions);
                EDebug.l("PREF:setMapGeofenceActions: %s", json);
                preferences.putStringPref("SPROBE_GEOFENCE_ACTION_LIST_KEY", json);
            }
        } catch (Throwable e) {
            SdkPreferences.logError(e);
        }
    }

    /**
     * Replaces the whole stored map with the given one.
     */
    public final void saveLastSuccessfulTestJobsLocations(HashMap<String, String> jobsLocation) {
        SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
        try {
            String json = new Gson().toJson(jobsLocation);
            EDebug.l("PREF:setLastSuccessfulTestJobsLocations: %s", json);
            preferences.putStringPref("SPROBE_LAST_TEST_LOCATIONS_KEY", json);
        } catch (Throwable e) {
            SdkPreferences.logError(e);
        }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed; callers treat null as no
     * history.
     */
    public final Map<String, List<GeofenceTestAction>> getGeofenceActions() {
        SdkPreferences preferences = SdkPreferences.getInstance(getMainContext());
        Map<String, List<GeofenceTestAction>> geofenceActions = null;
        try {
            String json = preferences.getStringPref("SPROBE_GEOFENCE_ACTION_LIST_KEY", "");
            if (json.isEmpty()) {
                EDebug.l("PREF:getMapGeofenceActions:jsonStr.isEmpty()");
            } else {
                Type type = new TypeToken<HashMap<String, List<GeofenceTestAction>>>() {}.getType();
                geofenceActions = new Gson().fromJson(json, type);
            }
        } catch (Throwable e) {
            SdkPreferences.logError(e);
        }
        return geofenceActions;
    }
}
