/*
 * Builds one debug snapshot on a worker thread and stores it locally, but only when some debug
 * command in the configuration matches both this app and this device's unique ID. It gathers
 * permissions, build data, operator codes, network and Wi-Fi state, battery, memory, the serving
 * cell and the persisted counters into a JSONObject while holding the DebugManager's monitor, the
 * same lock the counter methods use. The finished JSON is compressed and inserted as a logSdkDebug
 * row outside that lock. The manager's config and database fields are read, and filled in when
 * still null, so every snapshot task shares them.
 */
package app.debug;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.DebugCmd;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import backup.LogEntry;
import app.jobs.OutdoorChecker;
import gps.GpsUtils;
import androidx.core.content.ContextCompat;
import passive.measure.PhoneUtils;
import app.probe.ProbeCommands;
import app.probe.ProbeCommandsManager;
import app.events.SdkUtils;

public final class DebugSnapshotTask implements Runnable {

    /**
     * threadId holds the id of the thread that called startSnapshot, not the id of the worker
     * running this task.
     */
    public final DebugManager manager;
    public final Context context;
    public final int threadId;
    public final DebugEvent event;
    public final String message;

    public DebugSnapshotTask(int tid, Context context, DebugEvent event, DebugManager manager, String message) {
        this.manager = manager;
        this.context = context;
        this.threadId = tid;
        this.event = event;
        this.message = message;
    }

    @Override
    public final void run() {
        // Only take a snapshot when a debug command matches this app and unique ID
        boolean debugActive = false;
        try {
            // Config is loaded only once and cached on the shared manager, so later snapshots
            // reuse it without reloading.
            if (manager.config == null) {
                manager.config = ConfigUtils.getConfig2(context, null);
            }
            Config config = manager.config;
            if (config != null && config.getSettings() != null && config.getSettings().getDebug() != null
                    && config.getSettings().getDebug().getDebugCmds() != null) {
                for (DebugCmd debugCmd : config.getSettings().getDebug().getDebugCmds()) {
                    EDebug.log("RDebug::isDebugActive(): debugCmd -> " + debugCmd);
                    // A command counts only if it allows both the app id and the unique id; the
                    // first such match is enough.
                    if (debugCmd.allowForAppId(context) && debugCmd.allowForUniqueId(context)) {
                        debugActive = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the config silently drops the snapshot.
            return;
        }
        if (!debugActive) {
            return;
        }

        if (manager.database == null) {
            manager.database = AppDatabase.getInstance(context);
        }

        String resultStr;
        // Locking the manager blocks increaseDebugCounter while fields are gathered, so the
        // counters read below cannot change partway through; the nested getDebugCounters call
        // reenters the same lock.
        synchronized (manager) {

            JSONObject jsonObject = new JSONObject();
            // All collection steps share one try, so if a step throws, the fields already put stay
            // in the JSON and the partial object is still stored.
            try {
                String gdprSettings = null;
                String localDateTime;
                int processId;
                int batteryLevel;
                String deviceInfoString;
                String packageName;
                String networkOperatorStr = null;
                String simOperatorStr = null;
                DebugCounters debugObj;
                String allSent2paramsStr = null;
                String allDb2paramsStr = null;
                String allDbClear2paramsStr = null;

                ActivityManager.MemoryInfo mi;
                String uniqueIdSetting;
                String uniqueIdFinal;
                Integer wifiLinkSpeed;
                Boolean isCharging;
                boolean isConnectedWifi;
                String activeConnectionType;
                String buildID;
                String versionOS;
                ActivityManager activityManager;
                PCellInfo servingCell;
                List<CellInfo> cellList;
                boolean isFOREGROUND_LOCATION = false;
                boolean isBACKGROUND_LOCATION = false;
                boolean isLOCATION_PROVIDER_ENABLED;

                int fgLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarsePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Foreground location is reported as true only when both fine and coarse
                // permission are granted.
                if (fgLocPerm == PackageManager.PERMISSION_GRANTED && coarsePerm == PackageManager.PERMISSION_GRANTED) {
                    isFOREGROUND_LOCATION = true;
                }

                // Background location permission exists only from Android 10 (API 29); on older
                // versions the flag stays false and its key is left out below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int bgLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (bgLocPerm == PackageManager.PERMISSION_GRANTED) {
                        isBACKGROUND_LOCATION = true;
                    }
                }
                // check GPS provider
                final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                isLOCATION_PROVIDER_ENABLED = GpsUtils.isLocationEnabled(lm);

                packageName = context.getApplicationContext().getPackageName();

                // Init
                try {
                    // A null anywhere in the settings chain throws and is ignored, leaving the
                    // value null so it falls back to gdpr.
                    gdprSettings = manager.config.getSettings().getDebug().getSendUniqueID(); // yes/no/gdpr
                } catch (Exception ignored) {
                }
                if (gdprSettings == null || gdprSettings.isEmpty()) {
                    gdprSettings = "gdpr";
                }

                //Unique ID
                if (gdprSettings.toLowerCase().contentEquals("yes")) {
                    uniqueIdSetting = "yes";
                } else if (gdprSettings.toLowerCase().contentEquals("no")) {
                    uniqueIdSetting = "no";
                } else if (gdprSettings.toLowerCase().contentEquals("gdpr")) {
                    uniqueIdSetting = "gdpr";
                } else {
                    uniqueIdSetting = "deactivate";
                }
                switch (uniqueIdSetting) {
                    case "yes": // Send unique ID
                        uniqueIdFinal = SdkPreferences.getInstance(context).getUniqueId();
                        break;
                    case "no": // Don't send unique ID
                        uniqueIdFinal = "NONE";
                        break;
                    case "gdpr":
                        // In gdpr mode the ID is withheld as NONE whenever
                        // OutdoorChecker.isRestricted reports a restriction.
                        if (OutdoorChecker.isRestricted(context, null)) {
                            uniqueIdFinal = "NONE";
                        } else {
                            uniqueIdFinal = SdkPreferences.getInstance(context).getUniqueId();
                        }
                        break;
                    default:
                        uniqueIdFinal = "-";
                }

                // Devices
                deviceInfoString = Build.MANUFACTURER + "|" + Build.MODEL;

                // Phone
                PhoneUtils.getInstance();
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Without a telephony service both operator strings stay null, and org.json's put
                // removes a key given a null value, so those keys are missing from the JSON rather
                // than null.
                if (telephonyManager != null) {
                    simOperatorStr = telephonyManager.getSimOperator();
                    networkOperatorStr = telephonyManager.getNetworkOperator();
                }

                // Counters
                debugObj = manager.getDebugCounters(context);
                // The three counter strings likewise stay null, and are omitted from the JSON,
                // when no counter object is returned.
                if (debugObj != null) {
                    allSent2paramsStr = debugObj.objSent2params();
                    allDb2paramsStr = debugObj.objDb2params();
                    allDbClear2paramsStr = debugObj.objDbClear2params();
                }

                wifiLinkSpeed = ProbeCommands.getWifiLinkSpeed(context);
                isCharging = NetworkUtils.isCharging2(context);
                isConnectedWifi = NetworkUtils.isWifiConnected(context);

                // getServingCellAndNeighbors
                cellList = PCellInfo.getCellListSupportBGAndroid10(context, telephonyManager);
                servingCell = PCellInfo.getServingCellInfo(cellList);
                PCellInfo.getNeighborCellInfoList(cellList);

                // Get active connection
                activeConnectionType = NetworkUtils.getCellNetworkType(servingCell, context, telephonyManager);

                if (NetworkUtils.isWifiConnected(context)) {
                    activeConnectionType = "WIFI";
                }

                // Memory
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                mi = new ActivityManager.MemoryInfo();

                // If the service is missing, mi keeps its unfilled default values, so the memory
                // fields report zeros and false.
                if (activityManager != null) {
                    activityManager.getMemoryInfo(mi);
                }

                // Battery
                batteryLevel = NetworkUtils.getBatteryCapacity(context);

                // version
                buildID = Build.ID;
                versionOS = Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE;

                // Create JSON
                final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                jsonObject.put("action", event);
                // message is added only when it is non-null and non-empty.
                if (message != null && !message.isEmpty()) {
                    jsonObject.put("message", message);
                }
                jsonObject.put("deviceInfo", deviceInfoString);
                jsonObject.put("buildId", buildID);
                jsonObject.put("batteryLevel", batteryLevel);
                jsonObject.put("version", "4.2.282|" + ProbeCommandsManager.getAppVersionName(context));
                jsonObject.put("versionOS", versionOS);
                // timestamp is epoch milliseconds; localDateTime below is the same moment as
                // day/month/year and 24-hour text.
                jsonObject.put("timestamp", System.currentTimeMillis());
                final Date c = new Date();
                localDateTime = dateFormat.format(c);
                jsonObject.put("localDateTime", localDateTime);
                jsonObject.put("packageName", packageName);
                jsonObject.put("isRoaming", NetworkUtils.isRoaming(context, telephonyManager));
                jsonObject.put("activeConnection", activeConnectionType);
                jsonObject.put("isCharging", isCharging);
                jsonObject.put("isConnectedWifi", isConnectedWifi);
                jsonObject.put("wifiLinkSpeedVal", wifiLinkSpeed);
                jsonObject.put("networkOperator", networkOperatorStr);
                jsonObject.put("simOperator", simOperatorStr);
                jsonObject.put("uniqueID", uniqueIdFinal);

                // Threads
                processId = android.os.Process.myPid();
                jsonObject.put("processID", processId);
                jsonObject.put("threadID", threadId);
                jsonObject.put("sentCountersStr", allSent2paramsStr);
                jsonObject.put("dbCountersStr", allDb2paramsStr);
                jsonObject.put("dbClearCountersStr", allDbClear2paramsStr);
                // Memory values have their own try so that a failure there does not skip the
                // location fields after them.
                try {
                    jsonObject.put("totalMem", mi.totalMem);
                    jsonObject.put("availMem", mi.availMem);
                    jsonObject.put("lowMemory", mi.lowMemory);
                    jsonObject.put("threshold", mi.threshold);
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
                jsonObject.put("fgLocationPerm", isFOREGROUND_LOCATION);
                // Matches the permission check above: the key is written only on Android 10 and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    jsonObject.put("bgLocationPerm", isBACKGROUND_LOCATION);
                }
                jsonObject.put("locationService", isLOCATION_PROVIDER_ENABLED);

                if (servingCell != null) {
                    jsonObject.put("servingCell", servingCell.getJsonObject(true));
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
            // Still runs after a caught exception, so a partial JSON string is produced and saved.
            resultStr = jsonObject.toString();
        }

        EDebug.log("RDebug::snapshot():jsonStr -> " + resultStr);

        // Save snapshot
        final String compressedStr = SdkUtils.compressString(resultStr);
        LogEntry debugDbData = new LogEntry();
        debugDbData.timestamp = System.currentTimeMillis();
        debugDbData.type = "logSdkDebug";
        debugDbData.data = compressedStr;
        LogEntry[] finalData = {debugDbData};
        // The insert happens outside the manager lock and uses the database that run set earlier
        // if it was still null.
        manager.database.backupDao().insertAll(finalData);
    }
}
