/*
 * A HandlerThread that, once its looper is ready, builds a list of PassiveModule collectors and a
 * message handler. On each save() it assembles one JSON sample from location, per-SIM state,
 * module output, traffic totals and device details, and stores it in the local database through
 * insertToDb. insertToDb also updates a stored counter of mobile data use and sends state
 * broadcasts. context must be assigned before the thread starts, because onLooperPrepared uses it.
 * Static fields hold the per-SIM PState list and map that refreshPStates rebuilds.
 */
package passive.measure;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.PassiveWorker;

import app.config.AppConfig;

import geo.LocationUtils;

import speedtest.handlers.ServiceMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.metrics.CallBlockCollector;
import app.metrics.CellStateModule;
import app.metrics.IcmpPingCollector;
import app.metrics.SignalModule;
import app.metrics.ThroughputModule;
import app.metrics.TimerModule;
import app.metrics.VoiceTrafficAndQualityModule;

import org.json.JSONObject;

import app.probe.ProbeCommandsManager;

import backup.LogEntry;

import app.jobs.TimerHelper;
import app.jobs.EventRegistry;
import app.jobs.IndoorOutdoorDetector;
import app.jobs.OutdoorChecker;

import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.LocationFinder;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;

public final class PassiveMeasurementThread extends HandlerThread {

  public static PassiveMeasurementThread instance;
  /**
   * refreshPStates replaces pStates wholesale; pStateBySim holds a new PState built from each list
   * entry, keyed by subscription id.
   */
  public static List<PState> pStates = new ArrayList<PState>();
  public static final HashMap<Integer, PState> pStateBySim = new HashMap();

  public ArrayList<PassiveModule> modules;
  public Context context;
  public AppDatabase database;
  public CellStateModule sensorCollector;

  public long startTimestamp;
  public ServiceMessageHandler handler;

  //Location Provider
  public Location lastLocation = null;
  public long locationTimestamp = 0;

  /**
   * Runs under this object's monitor, so concurrent callers insert one at a time. A null or empty
   * string is only logged. Any exception inside is logged and swallowed, so the caller carries on.
   */
  public final void insertToDb(String jsonStr) {
    synchronized (this) {
      if (jsonStr != null && !jsonStr.isEmpty()) {
        try {
          LogEntry log = new LogEntry();
          log.timestamp = System.currentTimeMillis();
          log.type = "logPassive";
          log.data = jsonStr;
          database.backupDao().insert(new LogEntry[] {log});
          EDebug.log("PassiveMeasurement::insertToDb: JSON -> " + log.data);

          // Device-wide Rx+Tx byte totals are sampled before and after the state updates, and the
          // difference is converted to MB: 2,097,152 bytes gives 2.0.
          Long usedMbBefore = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
          float sentMb = SdkPreferences.getInstance(context).getFloatPref("SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY");

          if (AppConfig.statusFlag == 128) {
            LocationUtils.setState(context, 1);
          }

          // State 10 is requested when on Wi-Fi, or when the stored mobile MB count is still under
          // PassiveWorker.maxSendLimitMB.
          if (NetworkUtils.isWifiConnected(context) || sentMb < PassiveWorker.maxSendLimitMB) {
            LocationUtils.setState(context, 10);
          }

          Long usedMbAfter = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
          float usedMb = ((usedMbAfter-usedMbBefore) / 1024f) / 1024f;

          // On mobile only. Once 30 days (86400000 ms x 30) have passed since the stored reset
          // time, that time is set to now and the counter is zeroed, and this call's usage is not
          // added. Otherwise the usage is added to the stored counter. With the default of 0, the
          // first call always resets.
          if (!NetworkUtils.isWifiConnected(context)) {
            if (System.currentTimeMillis() - 86400000L * 30L >
                SdkPreferences.getInstance(context).getLongPref(0L, "SPROBE_PM_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY")) {
              SdkPreferences.getInstance(context).putLongPref(System.currentTimeMillis(), "SPROBE_PM_LAST_MONTHLY_UPDATE_TIME_USED_MB_MOBILE_CONNECTION_KEY");
              SdkPreferences.getInstance(context).putFloatPref("SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY", 0);
            } else {
              float newUsedMb = SdkPreferences.getInstance(context).getFloatPref("SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY") + usedMb;
              EDebug.log("PassiveMeasurement:usedMb-> "+(usedMb));
              SdkPreferences.getInstance(context).putFloatPref("SPROBE_USED_PM_MB_MOBILE_CONNECTION_KEY",
                      newUsedMb);
            }
          }

          Bundle bundle = new Bundle();
          bundle.putString("state", "MHT_VALID_SAMPLE");
          // The raw sample is attached to the broadcast only when the host app's package name
          // matches one specific package.
          if (ProbeCommandsManager.getAppPackageName(context).contentEquals("com.example.fieldtests")) {
            bundle.putString("sample", jsonStr);
          }
          NetworkUtils.sendStateBroadcast(context, bundle);

          String counter = DebugManager.getInstance().getDebugCounters(context).toString();
          // A debug snapshot of the current counters is recorded before the DB_LOG_PM counter is
          // incremented.
          DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_PM_BACKUP_RESULT, counter);
          DebugManager.getInstance().incrementCounter(context, DebugCounters.Counter.DB_LOG_PM);
        } catch (Exception ex) {
          EDebug.logThrowable(ex);
        }
      } else {
        EDebug.log("MainHandlerThread::insertToDb: nothing to save. jsonStr.isEmpty == true");
      }
    }
  }

  public final void refreshPStates() {
    // The map is cleared before reloading so that SIMs no longer reported do not keep stale
    // entries.
    pStateBySim.clear();
    pStates = PState.getPStatePerSIMList(context);
    for (PState pstate : pStates) {
      pStateBySim.put(pstate.subscriptionId, new PState(pstate));
    }
  }

  public PassiveMeasurementThread() {
    super("MainHandlerThread");
  }

  @Override
  public final void onLooperPrepared() {
    // Runs on this thread when its looper starts; it reads context, so context must be set before
    // start().
    database = AppDatabase.getInstance(context);
    // Kept in its own field as well as being added to modules last, after the optional ping
    // collector.
    sensorCollector = new CellStateModule(context, 2);
    modules = new ArrayList<>();
    modules.add(new CallBlockCollector(context));
    modules.add(new CellStateModule(context, 5));
    modules.add(new CellStateModule(context, 4));
    modules.add(new SignalModule(context, 0));
    modules.add(new CellStateModule(context, 1));
    modules.add(new VoiceTrafficAndQualityModule(context));
    modules.add(new CellStateModule(context, 0));
    modules.add(new CellStateModule(context, 3));
    modules.add(new SignalModule(context, 1));
    ThroughputModule throughputModule = new ThroughputModule();
    // Throughput and timer modules get startTime -1 and are finished once before being added to
    // the list.
    throughputModule.startTime = -1L;
    throughputModule.context = context.getApplicationContext();
    throughputModule.finish();
    modules.add(throughputModule);
    TimerModule timerModule = new TimerModule();
    timerModule.startTime = -1L;
    timerModule.context = context.getApplicationContext();
    timerModule.finish();
    modules.add(timerModule);
    // The ping collector is added only while the service is active; its defaults of 10 pings at
    // 100 ms are overwritten by the service's sample count, interval and domain.
    if (PassiveMeasurementsService.isActive) {
      Integer pNumberOfSamples = PassiveMeasurementsService.sampleCount;
      Long pIntervalInMillis = PassiveMeasurementsService.intervalSeconds;
      String pIntervalDomain = PassiveMeasurementsService.pendingSessionId;

      IcmpPingCollector pingCollector = new IcmpPingCollector();
      pingCollector.lastRunMs = -1L;
      pingCollector.pingCount = 10;
      pingCollector.intervalMs = 100L;
      context.getApplicationContext();
      pingCollector.pingCount = pNumberOfSamples;
      pingCollector.intervalMs = pIntervalInMillis;
      pingCollector.domain = pIntervalDomain;
      pingCollector.finish();
      modules.add(pingCollector);
    }

    modules.add(sensorCollector);
    refreshPStates();
    // Marks the start of the first sample period; save() resets it after each sample.
    startTimestamp = System.currentTimeMillis();
    // The handler is created last, on this thread's looper, once the modules and SIM state are
    // ready.
    handler = new ServiceMessageHandler(this, getLooper(), 7);
  }

  public String uniqueId = null;
  public String customerTag = null;
  public String customerId = null;

  /**
   * Builds and stores one sample for the period since startTimestamp. Afterwards the traffic
   * registry and startTimestamp are reset even if an exception occurred, and saving stays true for
   * the whole call.
   */
  public final void save() {
    try {
      EDebug.log("MainHandlerThread::_save()");
      saving = true;
      JSONObject mainJson = new JSONObject();
      Location location = lastLocation;
      // When no location has been pushed into lastLocation, the last known location is used and
      // its age is stored in locationTimestamp.
      if (location == null) {
        location = LocationFinder.getInstance(context).getLastKnownLocation();
        locationTimestamp = LocationFinder.getLocationAgeSeconds(location);
      }

      mainJson.put("StartTimestamp", startTimestamp);
      mainJson.put("FinishTimestamp", System.currentTimeMillis());
      mainJson.put("Location", LocationUtils.toJson(location, locationTimestamp));
      // BatteryDrain is written from lastSpeed only when that value is positive.
      if (PassiveMeasurementsService.lastSpeed > 0.0) {
        mainJson.put("BatteryDrain", PassiveMeasurementsService.lastSpeed);
      }
      JSONObject subscriptions = new JSONObject();
      for (PState pState : pStates) {
        if (pState != null) {
          pState.fillJson(subscriptions);
        }
      }

      // Only enabled modules take part. Modules named Timer and ICMPPingBlock write top-level
      // fields, and the others write under subscriptions. finish() is called on every enabled
      // module, even when its fillJson throws.
      for (PassiveModule module : modules) {
        if (module.isEnabled()) {
          try {
            if (module.getName().contentEquals("Timer") || module.getName().contentEquals("ICMPPingBlock")) {
              module.fillJson(mainJson);
            } else {
              module.fillJson(subscriptions);
            }
          } catch (Exception e) {
            EDebug.logThrowable(e);
          }
          module.finish();
        }
      }
      // Indices 0 and 1 hold total Rx and Tx bytes, and 2 and 3 hold mobile Rx and Tx. The mobile
      // pair is attached to the default data SIM's "subId_<id>" entry only when that entry exists.
      Long[] totalUsed = EventRegistry.getInstance().getTotals();
      Integer defaultSubId = PhoneUtils.getInstance().getDefaultDataSubId();
      if (defaultSubId != null && subscriptions.has("subId_" + defaultSubId)) {
        JSONObject defObject = (JSONObject) subscriptions.get("subId_" + defaultSubId);
        try {
          if (totalUsed[2] > 0) {
            defObject.put("MobileTotalRxBytes", totalUsed[2]);
          }
          if (totalUsed[3] > 0) {
            defObject.put("MobileTotalTxBytes", totalUsed[3]);
          }
        } catch (Exception e) {
          EDebug.logThrowable(e);
        }
      }
      // Subscriptions is omitted when no PState or module wrote into it.
      if (subscriptions.length() > 0) {
        mainJson.put("Subscriptions", subscriptions);
      }

      String jsonStr = "";
      if (mainJson.length() > 0) {
        try {
          if (totalUsed[0] > 0) {
            mainJson.put("TotalRxBytes", totalUsed[0]);
          }
          if (totalUsed[1] > 0) {
            mainJson.put("TotalTxBytes", totalUsed[1]);
          }
        } catch (Exception e) {
          EDebug.logThrowable(e);
        }

        try {
          try {
            // uniqueId is cached in the field after the first successful lookup; a null or empty
            // value becomes "ERROR".
            if (uniqueId == null) {
              uniqueId = SdkPreferences.getInstance(context.getApplicationContext()).getUniqueId();
            }
          } catch (Exception e) {
            EDebug.logThrowable(e);
          }
          if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = "ERROR";
          }
          String uniqueIdSanitized = uniqueId;
          // When OutdoorChecker reports outdoor for this location, "NONE" is sent as UniqueID,
          // while the field keeps the real id.
          if (OutdoorChecker.isOutdoor(context, location)) {
            uniqueIdSanitized = "NONE";
          }

          if (customerTag != null && !customerTag.isEmpty()) {
            mainJson.put("CustomerTag", customerTag);
          }

          if (customerId != null && !customerId.isEmpty()) {
            mainJson.put("CustomerID", customerId);
          }

          try {
            TimerHelper activeTimeTracker = TimerHelper.getInstance();
            Long totalActiveTime;
            // Read the accumulated active time and restart its measurement.
            synchronized (activeTimeTracker) {
              totalActiveTime = activeTimeTracker.getActiveTime(context);
              JSONObject activeTimes = activeTimeTracker.loadLaps(context);
              activeTimes.remove("F_PM_TOTAL_ACTIVE_TIME");
              activeTimeTracker.saveLaps(context, activeTimes.toString());
              ((HashMap) activeTimeTracker.lapStarts).put("F_PM_TOTAL_ACTIVE_TIME", System.currentTimeMillis());
            }
            if (totalActiveTime != null) {
              // Milliseconds become rounded seconds: 1499 ms gives 1, and 400 ms gives 0, which is
              // then left out.
              int totalActiveTimeRounded = Math.round(totalActiveTime / 1000f);
              if (totalActiveTimeRounded > 0) {
                mainJson.put("TotalActiveTime", totalActiveTimeRounded);
              }
            }
          } catch (Exception e) {
            EDebug.logThrowable(e);
          }

          PhoneUtils networkStats = PhoneUtils.getInstance();
          Integer phoneCount = networkStats.getPhoneCount(context);

          //Indoor/Outdoor
          if (AppConfig.getInstance(context).enabled) {
            // Indoor/outdoor detection writes into mainJson only when the app config is enabled.
            IndoorOutdoorDetector.detect(context, location, mainJson);
          }

          if (phoneCount != null) {
            mainJson.put("PhoneCount", phoneCount);
          }

          Integer defaultDelSubId = PhoneUtils.getInstance().getDefaultSubId();
          Integer defaultDataSubId = PhoneUtils.getInstance().getDefaultDataSubId();
          if (defaultDelSubId != null) {
            mainJson.put("DefaultSubId", defaultDelSubId);
          }
          if (defaultDataSubId != null) {
            mainJson.put("DefaultDataSubId", defaultDataSubId);
          }

          String wifiBSSID = NetworkUtils.getRouterMac(context);
          if (wifiBSSID != null && !wifiBSSID.isEmpty()) {
            mainJson.put("WifiBssid", wifiBSSID);
          }

          try {
            // Link bandwidth estimates come from the active network's capabilities; any failure
            // here is skipped without logging.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(
                    network);

            if (networkCapabilities != null) {
              mainJson.put("DownstreamBandwidth", networkCapabilities.getLinkDownstreamBandwidthKbps());
              mainJson.put("UpstreamBandwidth", networkCapabilities.getLinkUpstreamBandwidthKbps());
            }
          } catch (Exception e) {
            // ignore
          }
          NetworkUtils.putClientName(context, mainJson);

          // All device fields share one try block, so a failure partway skips the remaining fields
          // but still lets the sample be stored below.
          mainJson.put("OverrideNetworkType", NetworkUtils.getNetworkTypeSync(
                  PhoneUtils.getInstance().getTelephonyManager(context)));

          mainJson.put("isVpnActive", NetworkUtils.isVpnConnected());
          mainJson.put("SDK", "4.2.282");
          mainJson.put(
                  "App",
                  context.getPackageName() + "|" + ProbeCommandsManager.getAppVersionName(context));
          mainJson.put("UniqueID", uniqueIdSanitized);
          mainJson.put("Brand", android.os.Build.BRAND);
          mainJson.put("Device", Build.DEVICE);
          mainJson.put("Hardware", android.os.Build.HARDWARE);
          mainJson.put("BuildId", Build.ID);
          mainJson.put("Manufacturer", Build.MANUFACTURER);
          mainJson.put("Model", Build.MODEL);
          mainJson.put(
                  "OSVersion",
                  Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
          mainJson.put("OS", NetworkUtils.getOsVersion());
        } catch (Exception e) {
          EDebug.logThrowable(e);
        }

        // A sample is stored only if a Location entry was written; its strings are escaped before
        // serializing.
        if (mainJson.has("Location")) {
          jsonStr = NetworkUtils.escapeJsonStrings(mainJson).toString();
          insertToDb(jsonStr);
        }
      }
    } catch (Exception e) {
      EDebug.logThrowable(e);
    }
    // Runs after storage or after any failure, so each new sample period starts with fresh traffic
    // totals.
    EventRegistry.getInstance().reset();
    startTimestamp = System.currentTimeMillis();
    saving = false;
  }

  public Thread saveThread = null;
  /**
   * Volatile so other threads see the flag save() sets while it runs.
   */
  public volatile boolean saving = false;
}
