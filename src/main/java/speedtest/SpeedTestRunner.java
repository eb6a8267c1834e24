/*
 * Drives one speed test on a background thread. run() fetches a server list and either picks a
 * server or updates the preset one, starts a packet loss test and optional outdoor detection, and
 * measures ping and jitter. It then calls runDownloadTest and runUploadTest; each polls its worker
 * threads at a fixed interval to compute a clamped speed, optionally averaged over a sliding
 * window. Progress and stage changes go through postMessage to a handler on the main looper, with
 * the stage number as the message type. Monitor threads are started with a reference to this
 * runner during the transfer stages, and the sample lists, traffic counters and logs held in
 * fields are read back when the static lastResult is built, which prepareDataForLogs may turn into
 * a JSON record that sendLogs posts or stores locally.
 */
package speedtest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.PacketLossResult;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.Models.SpeedTestSamples;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.CellCoverageInfo;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;

import api.ApiClient;
import app.debug.ConfigUtils;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.LocationFinder;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.events.SdkUtils;
import app.jobs.IndoorOutdoorDetector;
import app.jobs.OutdoorChecker;
import app.jobs.UpnpProbe;
import app.platform.bridge.TelephonyStateListener;
import app.probe.ProbeCommands;
import app.probe.ProbeCommandsManager;
import app.tasks.TaskRunnable;
import backup.LogEntry;
import app.config.AppConfig;
import geo.LocationUtils;
import passive.measure.PhoneUtils;
import speedtest.handlers.ServiceMessageHandler;
import speedtest.handlers.StringUtils;
import upnp.UpnpInternetStats;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Runs the ping, download and upload stages of a speed test and reports progress.
 */
public final class SpeedTestRunner implements Runnable {
    /**
     * Static, so every runner shares one holder. Each download stage writes its interval speeds
     * and their trimmed copy into it. Each upload stage writes its raw byte deltas, plus trimmed
     * speeds for test type 2.
     */
    public static final SpeedTestSamples sampleHolder = new SpeedTestSamples();
    /**
     * Percent deviation limit. After upload, if the link speed samples or the RSSI level samples
     * deviate by more than this, the Wi-Fi is flagged unstable and a type 15 message is posted.
     */
    public final double wifiInstabilityThreshold = 15.0;
    /**
     * Shared across runs. run() reuses it while its init is still running or while it reports
     * ready, and replaces it otherwise; runUpnp gives it a new callback for each stage.
     */
    public static UpnpProbe upnpProbe;
    /**
     * Also read by the log-sending thread after being posted as the stage 8 payload.
     */
    public static SpeedTestResult lastResult;
    /**
     * Null asks run() to pick the fastest server from the fetched list. Otherwise only its UserIP
     * and UserISP are refreshed from the first list entry.
     */
    public Server server;
    /**
     * Keyed by System.currentTimeMillis() at insertion and valued by that interval's speed in
     * kilobits per second. Entries older than the option's window are evicted before each insert,
     * so the mean covers only recent intervals.
     */
    public final TreeMap<Long, Long> downloadSlidingWindow = new TreeMap<>();
    /**
     * Upload counterpart of downloadSlidingWindow, cleared at the start of each upload
     * measurement.
     */
    public final TreeMap<Long, Long> uploadSlidingWindow = new TreeMap<>();
    /**
     * Volatile, so writes from other threads are seen by the test thread. run() checks it before
     * and after ping; the transfer loops check it only on ticks whose progress is a multiple of
     * 19.
     */
    public volatile boolean stopRequested = false;
    /**
     * Last stage number posted, also sent as the message type: 1 starting, 13 server selection, 2
     * and 3 ping start and end, 4 and 5 download, 6 and 7 upload, 8 finished, 9 aborted.
     */
    public int stage;
    public String lastErrorMessage = "";
    public String lastInfoMessage = "";
    public Context context;
    /**
     * Minimum pre-test ping from pingWithRetries, or -1 when no sample came back.
     */
    public int ping;
    /**
     * Value from NetworkUtils.calculateAverageDelta over the pre-test pings, truncated to int when
     * posted and when stored in the result.
     */
    public double jitter;
    /**
     * Live megabits per second while downloading, clamped to within 10% of the previous tick, then
     * replaced by the trimmed mean when the stage ends.
     */
    public double downloadSpeed;
    public double uploadSpeed;
    /**
     * 0 to 99 while upload runs; download progress is not capped. Set to 100 when a stage
     * completes.
     */
    public int progressPercent;
    /**
     * Bytes summed over the counted workers at stage end, divided by 1024 twice to give MiB, and
     * rounded to 4 decimals.
     */
    public double downloadTransferredMb;
    public double uploadTransferredMb;
    public long testStartTime;
    public long testEndTime;
    /**
     * Active worker count when the stage ended, including any workers added while it ran.
     */
    public int downloadThreadsUsed;
    public int uploadThreadsUsed;
    /**
     * Reallocated at the start of each run() and read back into the result after upload.
     */
    public ArrayList<Double> linkSpeedSamples;
    public ArrayList<Double> pingToRouterSamples;
    public ArrayList<Integer> rssiSamples;
    public ArrayList<Integer> downloadUsedThreadSamples;
    public ArrayList<Integer> uploadUsedThreadSamples;
    /**
     * Sent as PoorDominance only when it holds entries.
     */
    public SparseIntArray poorDominanceMap;
    public SpeedTestOptions options = new SpeedTestOptions();
    /**
     * Copied into the default data subscription's entry of the log record when non-empty.
     */
    public HashMap<Long, String> serviceStateLog;
    public String serviceStateHash = "";
    /**
     * Added to the log record only when non-empty and the geofence config enables signal strength
     * details.
     */
    public HashMap<Long, String> signalStrengthLog;
    public String signalStrengthHash = "";
    /**
     * Its JSON summary is attached to the default data subscription's entry whenever that entry
     * exists.
     */
    public SignalStrengthValues signalStrengthTracker;
    public TelephonyManager telephonyManager;
    /**
     * Default data subscription captured in startAsync. run() uses it to choose which per-SIM
     * state describes the connection.
     */
    public Integer subscriptionId;
    public TelephonyStateListener phoneStateCallback;
    /**
     * Created in startAsync on the main looper; until then postMessage drops messages.
     */
    public ServiceMessageHandler uiHandler;
    /**
     * Non-null while a test runs, so startAsync refuses a second start. Each return in run() sets
     * it back to null.
     */
    public Thread testThread = null;
    public SpeedTestListener listener;
    /**
     * Cleared to false together with interrupting the signal and ping monitor threads.
     */
    public volatile boolean rssiActive;
    public volatile boolean pingActive;
    public Thread signalMonitorThread;
    public Thread linkSpeedMonitorThread;
    public Thread routerPingThread;
    public Thread trafficMonitorThread;
    /**
     * One-element holder for a Looper; stopThreads quits element 0.
     */
    public final Looper[] looperHolder = new Looper[1];
    /**
     * Four counters read after upload. The difference [1] minus [0] is taken as the router's
     * download bytes and [3] minus [2] as its upload bytes for the cross-traffic estimate.
     */
    public final long[] trafficCounters = new long[4];
    /**
     * Raw pre-test ping samples, also sent joined by '|'.
     */
    public ArrayList<Float> preTestPingSamples;
    /**
     * UPnP statistics error text, logged and passed into the result.
     */
    public String crossTrafficStatsErrors = "";
    /**
     * Set after upload when Wi-Fi deviation exceeds the threshold; it adds isUnstableWifi to the
     * log record.
     */
    public boolean unstableWifi = false;
    public boolean crossTraffic = false;
    /**
     * Trimmed download speeds from the last download stage, cleared and refilled when it ends and
     * sent as FilteredDownloadSamples.
     */
    public final ArrayList<Long> filteredDownloadSamples = new ArrayList<>();
    public final ArrayList<Long> filteredUploadSamples = new ArrayList<>();

    /**
     * Passing null lets run() choose the fastest server itself. No thread exists until startAsync.
     */
    public SpeedTestRunner(Server server) {
        this.server = server;
        this.testThread = null;
        this.stage = 0;
    }

    /**
     * Posts the JSON to the logs URL plus "/logs"; a ConfigUtils override URL replaces the
     * AppConfig default. HTTP 200 counts as sent and triggers debug counters and a state
     * broadcast. Any other code or an exception stores the record in the backup table instead. It
     * blocks on execute().
     */
    public static void sendLogs(Context context, JSONObject jsonObject) {
        String url = AppConfig.getInstance(context).logsServerUrl;
        String urlTmp = ConfigUtils.getSendingResultsUrl(context);
        if (urlTmp != null) {
            url = urlTmp;
        }
        // Sending to the host checked here needs logsSendingAllowed. Without it, nothing is sent
        // and nothing is backed up.
        if (url.contains("logs.collector.example") && !AppConfig.getInstance(context).logsSendingAllowed) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return;
        }

        EDebug.l("SpeedTest::sendToLogS: " + url);
        boolean sent = false;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            Response response = ApiClient.getInstance().service.postToUrl(url.concat("/logs"), body).execute();
            // Only exactly 200 counts as sent; a 201 or 204 also falls through to the backup path.
            sent = response.code() == 200;
        } catch (Exception e) {
            EDebug.l("Error send logS : " + e);
        }
        if (sent) {
            EDebug.l("SpeedTest::sendToLogS:Success");
            Bundle bundle = new Bundle();
            bundle.putString("state", "ST_SENT");
            // The payload is attached to the broadcast only for the probe API test app.
            if (NetworkUtils.isProbeApiTestApp(context)) {
                bundle.putString("data", jsonObject.toString());
            }
            // Records the success in a debug snapshot and counter before broadcasting the ST_SENT
            // state.
            DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_S_SENT_RESULT, null);
            DebugManager.getInstance().incrementCounter(context, DebugCounters.Counter.SENT_LOG_S);
            NetworkUtils.sendStateBroadcast(context, bundle);
            return;
        }

        // not sent: keep the payload in the local database
        try {
            EDebug.l("! SpeedTest::sendToLogs:BACKUP! -> " + jsonObject.toString());
            // Marks the stored copy with the backup time. This mutates the caller's JSON object as
            // well.
            jsonObject.put("Backup", System.currentTimeMillis());
            LogEntry logEntry = new LogEntry();
            logEntry.timestamp = System.currentTimeMillis();
            logEntry.type = "logS";
            logEntry.data = jsonObject.toString();
            // One LogEntry of type "logS" holds the serialized record. A failure here is only
            // logged and nothing else is kept.
            AppDatabase.getInstance(context).backupDao().insertAll(logEntry);
            DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_S_BACKUP_RESULT, null);
            DebugManager.getInstance().incrementCounter(context, DebugCounters.Counter.DB_LOG_S);
        } catch (Exception e2) {
            EDebug.l(e2);
        }
    }

    /**
     * Same URL choice and permission check as sendLogs, but takes an already serialized record and
     * only reports the outcome. It returns true on HTTP 200 and false on denial, any other code or
     * an exception. Nothing is backed up here, so after a false result storage is up to the
     * caller.
     */
    public static boolean sendBackupLogs(Context context, String jsonObject) {
        EDebug.l("SpeedTest:SendBackupToLogS - START");
        String url = AppConfig.getInstance(context).logsServerUrl;
        String urlTmp = ConfigUtils.getSendingResultsUrl(context);
        if (urlTmp != null) {
            url = urlTmp;
        }
        if (url.contains("logs.collector.example") && !AppConfig.getInstance(context).logsSendingAllowed) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return false;
        }

        EDebug.l("SpeedTest::sendToLogS: " + url);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
            Response response = ApiClient.getInstance().service.postToUrl(url.concat("/logs"), body).execute();
            if (response.code() == 200) {
                return true;
            }
        } catch (Exception e) {
            EDebug.l("Error send logS : " + e);
        }

        return false;
    }

    /**
     * Runs one UPnP statistics pass for the given stage index and blocks until it ends; it does
     * nothing unless Wi-Fi is connected. run() calls it with indexes 0 to 3 around the download
     * and upload stages.
     */
    public final void runUpnp(final int stageIndex) {
        if (!NetworkUtils.isWifiConnected(context)) return;
        UpnpInternetStats upnpInternetStats = new UpnpInternetStats(this, stageIndex);
        // The probe reports to a fresh UpnpInternetStats bound to this runner and stage, replacing
        // any earlier callback.
        upnpProbe.callback = upnpInternetStats;
        Thread upnpThread = new Thread(new TaskRunnable(upnpProbe, 17));
        upnpThread.start();
        try {
            // join makes the test thread wait, so the next stage starts only after this pass. An
            // interruption is appended to the probe's statsLog instead of being rethrown.
            upnpThread.join();
        } catch (Exception e) {
            upnpProbe.statsLog = upnpProbe.statsLog + "[UPnPIS:2]" + e.getMessage() + ";";
        }
    }

    /**
     * Wraps the type and payload in a Message. With no handler yet, the message is dropped.
     * Payloads include Boolean, String, Double, Integer[], Double[] and the result object.
     */
    public final void postMessage(int type, Serializable data) {
        Message message = new Message();
        message.what = type;
        message.obj = data;
        if (uiHandler != null) {
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Binds the telephony manager, default data subscription, application context and a
     * main-looper handler. Then, unless a test thread exists, it resets every live figure to zero,
     * posts stage 1 and starts run() on a new thread. The binding happens before the running
     * check, so a call made during a test still replaces the handler and context.
     */
    public final void startAsync(Context context) {
        telephonyManager = PhoneUtils.getTelephonyManager(context);
        subscriptionId = PhoneUtils.getDefaultDataSubId();
        this.context = context.getApplicationContext();
        uiHandler = new ServiceMessageHandler(this, Looper.getMainLooper(), 5);
        if (testThread != null) {
            EDebug.l("startAsync:testThread != null");
            return;
        }

        // Reset for each run; prepareDataForLogs adds it as CF only when non-empty.
        ProbeCommands.cloudflareInfo = "";
        stopRequested = false;
        stage = 1;
        // Stage 1 is posted on the caller's thread, before the figures are zeroed.
        postMessage(stage, true);
        progressPercent = 0;
        ping = 0;
        jitter = 0;
        downloadSpeed = 0.0;
        uploadSpeed = 0.0;
        downloadTransferredMb = 0.0;
        uploadTransferredMb = 0.0;
        testStartTime = 0L;
        testEndTime = 0L;
        downloadThreadsUsed = 0;
        uploadThreadsUsed = 0;

        testThread = new Thread(this);
        testThread.start();
    }

    /**
     * Builds one JSON log record from the result, device, network, location and subscription state
     * and always hands it to sendLogs. An exception during the build stops adding fields, and the
     * partial record is sent with the message under ERROR. Sample lists are flattened to strings
     * with each value followed by '|', so [12, 15] becomes "12|15|". Empty lists are left out.
     */
    public final void prepareDataForLogs(Context context,
                                         SpeedTestResult mResult,
                                         SparseIntArray poorDominanceMap,
                                         HashMap<Long, String> serviceStateMap,
                                         HashMap<Long, String> signalStrengthMap,
                                         SignalStrengthValues signalStrengthValues) {
        EDebug.l("SpeedTest:prepareDataForLogs - START");
        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.put("Version", "4.2.282|" + ProbeCommandsManager.getAppVersionName(context));

            // Accuracy bounds, timeout and maximum age come from preferences, with defaults of
            // 500, 10000 and 15000 where nothing is stored. A null fix falls back to the last
            // known location.
            int minValidAccuracy = SdkPreferences.getInstance(context).getMinValidAccuracy();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SdkPreferences.getInstance(context).context);
            int maxValidAccuracy = sharedPrefs.getInt("LOCATION_HELPER_MAX_VALID_ACCURACY", 500);
            long timeout = SdkPreferences.getInstance(context).getLongPref(10000L, "LOCATION_HELPER_TIMEOUT");
            long maxAgeMs = SdkPreferences.getInstance(context).getLongPref(15000L, "LOCATION_HELPER_VALID_TIME_MS");
            Location location = LocationFinder.getInstance(context).requestLocation(minValidAccuracy, maxValidAccuracy, timeout, maxAgeMs);
            if (location == null) {
                location = LocationFinder.getInstance(context).getLastKnownLocation();
            }
            String OS = NetworkUtils.getOsVersion();
            LocationUtils.addLocationFields(context, resultJsonObject);
            try {
                // Link bandwidth estimates are optional; any failure here, including having no
                // active network, just leaves both fields out.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    int downstreamBandwidth = networkCapabilities.getLinkDownstreamBandwidthKbps();
                    int upstreamBandwidth = networkCapabilities.getLinkUpstreamBandwidthKbps();
                    resultJsonObject.put("DownstreamBandwidth", downstreamBandwidth);
                    resultJsonObject.put("UpstreamBandwidth", upstreamBandwidth);
                }
            } catch (Exception e) {
                // Ignore
            }
            String countryCode = LocationUtils.getCountryCode(context, location);
            String cityName = LocationUtils.getCityName(context, location);

            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            Boolean charging = NetworkUtils.isCharging2(context);
            String ActiveConnection = NetworkUtils.getNetworkGeneration(context, telephonyManager);
            Integer overrideNetworkType = NetworkUtils.getNetworkTypeSync(telephonyManager);
            if (overrideNetworkType != null) {
                // a non-Wi-Fi connection with an override type above 2 is reported as 5G
                if (!ActiveConnection.equals("WIFI") && overrideNetworkType > 2) {
                    ActiveConnection = "5G";
                }
            }

            // Put even when null. org.json removes the key for a null value, so the field is then
            // absent.
            resultJsonObject.put("OverrideNetworkType", overrideNetworkType);
            resultJsonObject.put("isVpnActive", NetworkUtils.isVpnConnected());
            // Charging goes out as 1 or 0 and is left out when unknown.
            if (charging != null) {
                resultJsonObject.put("Charging", charging ? 1 : 0);
            }
            if (location != null) {
                // Coordinates and altitude are rounded to 5 decimals, accuracy and speed to 2.
                JSONObject object = new JSONObject();
                object.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
                object.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
                object.put("Accuracy", NetworkUtils.roundDouble(location.getAccuracy(), 2));
                object.put("Provider", location.getProvider());
                object.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 5));
                object.put("Speed", NetworkUtils.roundDouble(location.getSpeed(), 2));
                object.put("Time", location.getTime());
                object.put("LocationSeconds", LocationFinder.getLocationAgeSeconds(location));

                resultJsonObject.put("Location", object);
            }
            if (countryCode != null && !countryCode.isEmpty()) {
                resultJsonObject.put("CountryCode", countryCode);
            }
            if (cityName != null && !cityName.isEmpty()) {
                resultJsonObject.put("CityName", cityName);
            }
            if (!ProbeCommands.cloudflareInfo.isEmpty()) {
                resultJsonObject.put("CF", ProbeCommands.cloudflareInfo);
            }
            if (unstableWifi) {
                resultJsonObject.put("isUnstableWifi", true);
            }
            if (crossTraffic) {
                resultJsonObject.put("isCrossTraffic", true);
            }
            // Per-SIM data is keyed "subId_" plus the id. Only the default data subscription's
            // entry gets the service state map, signal strength map and summary.
            JSONObject subscription = PhoneUtils.getSubscriptions(context);
            if (subscription != null
                    && subscription.length() > 0) {
                Integer subId = PhoneUtils.getDefaultDataSubId();
                if (subId != null && subscription.has("subId_" + subId)) {
                    JSONObject subIdObject = (JSONObject) subscription.get("subId_" + subId);
                    try {
                        // A failure here is logged and does not stop the signal strength fields
                        // below.
                        if (!serviceStateMap.isEmpty()) {
                            subIdObject.put("ServiceStateMap",
                                    NetworkUtils.mapToJson(new HashMap<>(serviceStateMap)));
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    try {
                        Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
                        if (!signalStrengthMap.isEmpty()
                                && config != null
                                && config.sendSignalStrengthDetails) {
                            subIdObject.put("SignalStrengthsMap",
                                    NetworkUtils.mapToJson(new HashMap<>(signalStrengthMap)));
                        }
                        // The summary is attached regardless of the config flag; only the detailed
                        // map needs sendSignalStrengthDetails.
                        subIdObject.put("SignalStrengthsSummary", signalStrengthValues.getJsonValue());
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
                resultJsonObject.put("Subscriptions", subscription);
            }
            // UniqueID becomes the literal NONE when OutdoorChecker treats the country as outdoor;
            // otherwise it carries the stored unique id.
            String clientName = OutdoorChecker.isOutdoorCountry(context, countryCode)
                    ? "NONE" : SdkPreferences.getInstance(context).getUniqueId();
            if (AppConfig.getInstance(context).isIndoorOutdoorReportingEnabled()) {
                IndoorOutdoorDetector.addToJson(context, location, resultJsonObject);
            }

            // Result figures come from mResult rather than the live fields, so they match the
            // object posted with stage 8.
            resultJsonObject.put("DownloadTransferredMb", mResult.getDownloadTransferredMb());
            resultJsonObject.put("UploadTransferredMb", mResult.getUploadTransferredMb());
            // Null custom URLs and cross-traffic values are left out. Cross-traffic speeds are
            // null when negative or when their computation threw.
            if (mResult.getServer().CustomDownloadURL != null) {
                resultJsonObject.put("CustomServerDownloadURL", mResult.getServer().CustomDownloadURL);
            }
            if (mResult.getServer().CustomUploadURL != null) {
                resultJsonObject.put("CustomServerUploadURL", mResult.getServer().CustomUploadURL);
            }
            if (mResult.getDownloadCrossTrafficSpeed() != null) {
                resultJsonObject.put("DownloadCrossTrafficSpeed", mResult.getDownloadCrossTrafficSpeed());
            }
            if (mResult.getUploadCrossTrafficSpeed() != null) {
                resultJsonObject.put("UploadCrossTrafficSpeed", mResult.getUploadCrossTrafficSpeed());
            }
            if (mResult.getDownloadCrossTrafficTransferredMb() != null) {
                resultJsonObject.put("DownloadCrossTrafficMb", mResult.getDownloadCrossTrafficTransferredMb());
            }
            if (mResult.getUploadCrossTrafficTransferredMb() != null) {
                resultJsonObject.put("UploadCrossTrafficMb", mResult.getUploadCrossTrafficTransferredMb());
            }
            if (mResult.getCrossTrafficStatsErrors() != null) {
                if (!mResult.getCrossTrafficStatsErrors().isEmpty()) {
                    resultJsonObject.put("CrossTrafficStatsErrors", mResult.getCrossTrafficStatsErrors());
                }
            }

            resultJsonObject.put("DownloadThreadsUsed", mResult.getDownloadThreadsUsed());
            resultJsonObject.put("UploadThreadsUsed", mResult.getUploadThreadsUsed());
            if (poorDominanceMap.size() > 0) {
                resultJsonObject.put("PoorDominance", NetworkUtils.sparseArrayToJson(poorDominanceMap));
            }
            String preTestPingSamplesJsonString = "";
            for (Float pingSample : mResult.getPreTestPingSamples()) {
                preTestPingSamplesJsonString = preTestPingSamplesJsonString + pingSample + "|";
            }
            String downloadSamplesJsonString = "";
            for (Long downloadSample : mResult.getDownloadSamples()) {
                downloadSamplesJsonString = downloadSamplesJsonString + downloadSample + "|";
            }
            String uploadSamplesJsonString = "";
            for (Long sample : mResult.getUploadSamples()) {
                uploadSamplesJsonString = uploadSamplesJsonString + sample + "|";
            }
            String linkSpeedSamplesJsonString = "";
            for (Double sample : mResult.getLinkSpeedSamples()) {
                linkSpeedSamplesJsonString = linkSpeedSamplesJsonString + sample + "|";
            }
            String pingToRouterSamplesJsonString = "";
            for (Double sample : mResult.getPingToRouterSamples()) {
                pingToRouterSamplesJsonString = pingToRouterSamplesJsonString + sample + "|";
            }
            String downloadUsedThreadSamplesJsonString = "";
            for (Integer downloadUsedThreadSample : mResult.getDownloadUsedThreadSamples()) {
                downloadUsedThreadSamplesJsonString = downloadUsedThreadSamplesJsonString + downloadUsedThreadSample + "|";
            }
            String uploadUsedThreadSamplesJsonString = "";
            for (Integer uploadUsedThreadSample : mResult.getUploadUsedThreadSamples()) {
                uploadUsedThreadSamplesJsonString = uploadUsedThreadSamplesJsonString + uploadUsedThreadSample + "|";
            }
            String rssiSamplesJsonString = "";
            String rssiSamplesLevelJsonString = "";
            // Each RSSI value also gets a level from WifiManager.calculateSignalLevel with 11
            // levels, giving 0 to 10.
            for (Integer rssiSample : mResult.getRSSISamples()) {
                rssiSamplesJsonString = rssiSamplesJsonString + rssiSample + "|";
                rssiSamplesLevelJsonString = rssiSamplesLevelJsonString + WifiManager.calculateSignalLevel(rssiSample, 11) + "|";
            }
            // Filtered samples come from this runner's fields, not from mResult.
            String filteredDownloadSamplesJsonString = "";
            for (Long filteredDownloadSample : filteredDownloadSamples) {
                filteredDownloadSamplesJsonString = filteredDownloadSamplesJsonString + filteredDownloadSample + "|";
            }
            if (!filteredDownloadSamplesJsonString.isEmpty()) {
                resultJsonObject.put("FilteredDownloadSamples", filteredDownloadSamplesJsonString);
            }
            String filteredUploadSamplesJsonString = "";
            for (Long filteredUploadSample : filteredUploadSamples) {
                filteredUploadSamplesJsonString = filteredUploadSamplesJsonString + filteredUploadSample + "|";
            }
            if (!filteredUploadSamplesJsonString.isEmpty()) {
                resultJsonObject.put("FilteredUploadSamples", filteredUploadSamplesJsonString);
            }
            if (!downloadUsedThreadSamplesJsonString.isEmpty()) {
                resultJsonObject.put("DownloadUsedThreadSamples", downloadUsedThreadSamplesJsonString);
            }
            if (!uploadUsedThreadSamplesJsonString.isEmpty()) {
                resultJsonObject.put("UploadUsedThreadSamples", uploadUsedThreadSamplesJsonString);
            }

            if (!preTestPingSamplesJsonString.isEmpty()) {
                resultJsonObject.put("PreTestPingSamples", preTestPingSamplesJsonString);
            }
            if (!downloadSamplesJsonString.isEmpty()) {
                resultJsonObject.put("DownloadSamples2", downloadSamplesJsonString);
            }
            if (!uploadSamplesJsonString.isEmpty()) {
                resultJsonObject.put("UploadSamples2", uploadSamplesJsonString);
            }
            if (!linkSpeedSamplesJsonString.isEmpty()) {
                resultJsonObject.put("WifiLinkSpeedSamples", linkSpeedSamplesJsonString);
            }
            if (!pingToRouterSamplesJsonString.isEmpty()) {
                resultJsonObject.put("PingToRouterSamples", pingToRouterSamplesJsonString);
            }
            if (!rssiSamplesJsonString.isEmpty()) {
                resultJsonObject.put("WifiRSSISamples", rssiSamplesJsonString);
            }
            if (!rssiSamplesLevelJsonString.isEmpty()) {
                resultJsonObject.put("WifiRSSISamplesLevels", rssiSamplesLevelJsonString);
            }

            // TestOptions is added only when its JSON has at least one key.
            if (mResult.getTestOptions() != null) {
                if (mResult.getTestOptions().getJsonObject().length() > 0) {
                    resultJsonObject.put("TestOptions", mResult.getTestOptions().getJsonObject());
                }
            }
            String customerTag = SdkPreferences.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty()) {
                resultJsonObject.put("CustomerTag", customerTag);
            }
            String customerId = SdkPreferences.getInstance(context).getCustomerId();
            if (customerId != null && !customerId.isEmpty()) {
                resultJsonObject.put("CustomerID", customerId);
            }
            Integer defaultSubId = PhoneUtils.getDefaultSubId();
            if (defaultSubId != null) {
                resultJsonObject.put("DefaultSubId", defaultSubId);
            }
            Integer defaultDataSubId = PhoneUtils.getDefaultDataSubId();
            if (defaultDataSubId != null) {
                resultJsonObject.put("DefaultDataSubId", defaultDataSubId);
            }
            Integer phoneCount = PhoneUtils.getPhoneCount(context);
            if (phoneCount != null) {
                resultJsonObject.put("PhoneCount", phoneCount);
            }
            NetworkUtils.putClientName(context, resultJsonObject);
            resultJsonObject.put("MSISDN", SdkPreferences.getInstance(context).getMsisdn());
            resultJsonObject.put("UserID", SdkPreferences.getInstance(context).getUserIdString());
            resultJsonObject.put("BatteryLev", NetworkUtils.getBatteryCapacity(context));
            // availMem stays 0 when no ActivityManager is available, since the fresh MemoryInfo is
            // read either way.
            Long availableRAM = 0L;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
            }
            availableRAM = mi.availMem;
            resultJsonObject.put("AvailableRAM", availableRAM);
            resultJsonObject.put("TestID", mResult.getTestUUID());
            resultJsonObject.put("Timestamp", mResult.getDate().getTime());
            resultJsonObject.put("Brand", Build.BRAND);
            resultJsonObject.put("Device", Build.DEVICE);
            resultJsonObject.put("Hardware", Build.HARDWARE);
            resultJsonObject.put("BuildId", Build.ID);
            resultJsonObject.put("ActiveConnection", ActiveConnection);
            resultJsonObject.put("DeviceInfo", deviceInfo);
            resultJsonObject.put("PackageName", packageName);
            resultJsonObject.put("UniqueID", clientName);
            // Combines the SDK level and the release string, separated by '|'.
            resultJsonObject.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            if (OS == null) {
                OS = "";
            }
            if (!OS.isEmpty()) {
                resultJsonObject.put("OS", OS);
            }
            // Packs the headline numbers into one Key=Value string separated by '|'. The server
            // part is skipped silently if any of it throws, and TestStatus follows isValid().
            String testResult = "";
            testResult += "Time=" + mResult.getDate().getTime() + "|";
            testResult += "PacketLoss=" + mResult.getPacketLoss() + "|";
            testResult += "PacketLossUL=" + mResult.getPacketLossUL() + "|";
            testResult += "PacketLossDL=" + mResult.getPacketLossDL() + "|";
            testResult += "Ping=" + mResult.getPing() + "|";
            testResult += "Jitter=" + mResult.getJitter() + "|";
            testResult += "DownloadSpeed=" + mResult.getDownloadSpeed() + "|";
            testResult += "UploadSpeed=" + mResult.getUploadSpeed() + "|";
            testResult += "TestLength=" + mResult.getLength();
            try {
                testResult += "|Domain=" + mResult.getServer().Domain
                        + "|Server=" + mResult.getServer().printInfo()
                        + "|ServerID=" + mResult.getServer().Id
                        + "|IP=" + mResult.UserIP;
            } catch (Exception e) {
                // Ignore
            }
            if (mResult.isValid()) {
                testResult += "|TestStatus=OK";
            } else {
                testResult += "|TestStatus=ERROR";
            }
            resultJsonObject.put("TestResult", testResult);

        } catch (Exception e) {
            try {
                resultJsonObject.put("ERROR", e.getMessage());
            } catch (JSONException exceptionJson) {
                EDebug.l(exceptionJson);
            }
            EDebug.l(e);
        }
        // Called on whatever thread invoked this method. run() uses a dedicated thread, since
        // sendLogs blocks on the HTTP call.
        sendLogs(context, resultJsonObject);
    }


    /**
     * Measures upload for getUploadTimeMs() with configuredThreads workers started and
     * getAdditionalThreadsCount() more held in reserve. testType picks the worker class: 1 builds
     * WsUploadThread, 2 SseUploadThread, 0 UploadWorkerThread. On connection timeout or stop it
     * posts stage 9 and returns false. Otherwise it stores the final speed and transfer, posts
     * stage 7 and returns true. Each interval's byte delta is appended to rawUploadSamples.
     */
    public final boolean runUploadTest(int configuredThreads, int testType, ArrayList<Long> rawUploadSamples) {
        EDebug.l("runUploadTest: %d", configuredThreads);
        ArrayList<Long> uploadSamples = new ArrayList<>();
        stage = 6;
        postMessage(stage, Boolean.TRUE); // Start upload
        String url = null;
        if (server.Id != null && server.Id == 0) {
            // if custom server
            url = server.CustomUploadURL;
        } else {
            url = server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload." + server.Script;
        }
        // Workers past configuredThreads are created but not started; they are reserves for
        // growth.
        int threadCount = configuredThreads + options.getAdditionalThreadsCount();
        SpeedTestWorker[] workers = new SpeedTestWorker[threadCount];
        if (testType == 1) {
            for (int i = 0; i < workers.length; ++i) {
                workers[i] = new WsUploadThread(i, server.Domain);
            }
        } else if (testType == 2) {
            for (int i = 0; i < workers.length; ++i) {
                workers[i] = new SseUploadThread(i, server.Domain);
            }
        } else if (testType == 0) {
            for (int i = 0; i < workers.length; ++i) {
                // Each HTTP worker gets a random getId query parameter.
                workers[i] = new UploadWorkerThread(i, StringUtils.builderWith(url, "?getId=").append(UUID.randomUUID().toString()).toString());
            }
        }
        for (int i = 0; i < configuredThreads; ++i) {
            workers[i].start();
        }
        boolean allReady;
        // Spins without sleep or timeout until every started worker reports ready. signalStart
        // goes out only after that, so all begin together.
        do {
            allReady = true;
            for (int i = 0; i < configuredThreads; ++i) {
                if (!allReady || !workers[i].isReady()) {
                    allReady = false;
                }
            }
        } while (!allReady);
        EDebug.l("SpeedTest::runUploadTest(): ALL THREADS ARE READY!");
        for (int i = 0; i < configuredThreads; ++i) {
            workers[i].signalStart();
        }

        // Succeeds as soon as any started worker has moved a byte. After getConnectionTimeoutMs,
        // every worker, started or not, is marked for retry and the stage fails with stage 9.
        long connectionTimeoutAt = System.currentTimeMillis() + options.getConnectionTimeoutMs();
        boolean connected = false;
        while (!connected) {
            for (int i = 0; i < configuredThreads; ++i) {
                if (workers[i].getBytesTransferred() != 0L) {
                    connected = true;
                    break;
                }
                if (System.currentTimeMillis() > connectionTimeoutAt) {
                    for (int j = 0; j < threadCount; ++j) {
                        workers[j].markForRetry();
                    }
                    stage = 9;
                    postMessage(stage, "Connection timeout. UPLOAD stage");
                    return false;
                }
            }
        }

        // Cleared so speeds from an earlier test do not enter the window.
        this.uploadSlidingWindow.clear();

        // Timing starts after the first bytes arrive, so connection setup is not counted.
        long testStartMs = System.currentTimeMillis();
        long sampleStartMs = testStartMs;
        long elapsedMs = 0L;
        long previousTotalBytes = 0L;
        double mbps = 0.0;

        while (true) {
            try {
                double tentativeMbps;
                // Progress from the previous tick. A stop is acted on only when this is a multiple
                // of 19, such as 0, 19, 38, 57, 76 or 95. Ticks whose progress skips those values
                // ignore the flag.
                int previousProgress = (int) (elapsedMs * 100L / (long) options.getUploadTimeMs());
                if (previousProgress % 19 == 0 && stopRequested) {
                    for (int i = 0; i < threadCount; ++i) {
                        workers[i].markForRetry();
                    }
                    stage = 9;
                    postMessage(stage, "No connection or 'stop threads' action. UPLOAD stage");
                    return false;
                }

                // One sample interval; getUploadSampleTimeMs sets how often speed is measured and
                // posted.
                NetworkUtils.sleepSafely(options.getUploadSampleTimeMs());

                long sampleEndMs = System.currentTimeMillis();
                long totalBytes = 0L;

                boolean allFinished = true;
                // Only active workers are summed; reserves not yet started are skipped.
                for (int i = 0; i < configuredThreads; ++i) {
                    allFinished = allFinished && workers[i].isFinished();
                    totalBytes += workers[i].getBytesTransferred();
                }

                elapsedMs = sampleEndMs - testStartMs;
                // Bytes times 8 per millisecond is kilobits per second. For example, 1,250,000
                // bytes over 1000 ms gives 10000, which the division by 1000.0 below turns into
                // 10.0 Mbps. Each long division truncates.
                long averageMbps = totalBytes * 8L / elapsedMs;
                long deltaBytes = totalBytes - previousTotalBytes;
                // Speed of this interval alone, in the same unit, from the byte delta since the
                // previous tick.
                long deltaMbps = 8L * deltaBytes / (sampleEndMs - sampleStartMs);

                uploadSamples.add(deltaMbps);
                rawUploadSamples.add(deltaBytes);

                // With the window on, entries older than getUploadValidSlidingWindowTimeMs are
                // dropped before the new interval is added.
                if (options.isValidSlidingWindow()) {
                    while (!this.uploadSlidingWindow.isEmpty() && System.currentTimeMillis() - this.uploadSlidingWindow.firstKey() > options.getUploadValidSlidingWindowTimeMs()) {
                        this.uploadSlidingWindow.remove(this.uploadSlidingWindow.firstKey());
                    }
                    this.uploadSlidingWindow.put(System.currentTimeMillis(), deltaMbps);
                }

                long deltaSum = 0L;
                for (int i = 0; i < uploadSamples.size(); ++i) {
                    deltaSum += uploadSamples.get(i);
                }
                // The running estimate is the larger of the overall average and the mean of all
                // interval speeds. For example, 9800 and 10400 give 10.4 Mbps. The mean is a long
                // division, so fractions of a kbps are dropped.
                tentativeMbps = Math.max(averageMbps, deltaSum / uploadSamples.size()) / 1000.0;
                mbps = tentativeMbps;
                // When the window is enabled, its mean replaces that estimate entirely.
                if (options.isValidSlidingWindow()) {
                    Iterator<Long> iterator = this.uploadSlidingWindow.keySet().iterator();
                    long slidingSum = 0L;
                    while (iterator.hasNext()) {
                        Long ts = iterator.next();
                        slidingSum += uploadSlidingWindow.get(ts);
                    }
                    mbps = slidingSum / this.uploadSlidingWindow.size() / 1000.0;
                }

                // Growth is allowed only from 40% progress on. If speed divided by the threshold
                // exceeds the active count, one more worker starts, provided the new count stays
                // below the total. For example, with threshold 25, 4 workers and 110 Mbps, 4.4 >
                // 4, so a fifth worker starts.
                if (previousProgress >= 40) {
                    int thresholdMbps = options.getSpeedLimitForAdditionalThreadsMbps();
                    if (mbps / thresholdMbps > configuredThreads) {
                        int projectedActiveThreads = configuredThreads + 1;
                        if (projectedActiveThreads < threadCount) {
                            for (int i = 0; i < projectedActiveThreads; ++i) {
                                // Running workers are skipped through the Thread.State.NEW check.
                                // A newly started one is signalled at once, since the ready wait
                                // has already passed.
                                if (workers[i].getState() == Thread.State.NEW) {
                                    workers[i].start();
                                    workers[i].signalStart();
                                }
                            }
                            configuredThreads = projectedActiveThreads;
                        }
                    }
                }

                // Chunk size follows speed. The cast truncates mbps first, so 12.7 Mbps gives 12 *
                // 16384 = 196608, and anything below 1 Mbps gives 0.
                UploadWorkerThread.setChunkSize((int) mbps * 16384);
                uploadUsedThreadSamples.add(configuredThreads);
                progressPercent = (int) (elapsedMs * 100L / (long) options.getUploadTimeMs());
                // The shown speed moves at most 10% per tick. With a last value of 50, a new 70
                // shows 55 and a new 40 shows 45. The first tick, with uploadSpeed still 0, is
                // taken as is.
                double smoothedMbps = mbps;
                if (uploadSpeed > 0.0) {
                    if (mbps > uploadSpeed * 1.1) {
                        smoothedMbps = uploadSpeed * 1.1;
                    } else if (mbps < uploadSpeed * 0.9) {
                        smoothedMbps = uploadSpeed * 0.9;
                    }
                }
                uploadSpeed = smoothedMbps;
                // Capped at 99 while running; 100 is posted only once the loop ends.
                if (progressPercent > 99) progressPercent = 99;
                double transferredMb = (double) totalBytes / 1024.0 / 1024.0;
                // Type 11 carries progress, the clamped speed and MiB moved so far.
                postMessage(11, new Double[]{(double) progressPercent, uploadSpeed, transferredMb});

                // The loop ends in one of three ways. When time is up, all workers are marked for
                // retry and control falls through. While workers are still busy, sampling
                // continues. If all active workers finished early, control also falls through. An
                // exception in a tick is logged and ends the loop too.
                if (elapsedMs >= options.getUploadTimeMs()) {
                    for (int i = 0; i < threadCount; ++i) {
                        workers[i].markForRetry();
                    }
                } else if (!allFinished) {
                    previousTotalBytes = totalBytes;
                    sampleStartMs = sampleEndMs;
                    continue;
                }

                postMessage(11, new Double[]{100.0, uploadSpeed, transferredMb});
            } catch (Exception ex) {
                EDebug.l(ex);
            }
            break;
        }

        // Totals every created worker, including reserves never started, and marks them all for
        // retry.
        long bytesUploaded = 0L;
        for (int i = 0; i < threadCount; ++i) {
            bytesUploaded += workers[i].getBytesTransferred();
            workers[i].markForRetry();
        }

        // The caller's raw byte deltas are stored as the original upload samples.
        sampleHolder.uploadSamplesOriginal = rawUploadSamples;
        // For test type 2, the final speed is the mean of the outlier-trimmed interval speeds.
        // Other types keep the last unclamped estimate (window mean or running maximum).
        if (testType == 2) {
            ArrayList<Long> uploadSamplesServersTime = NetworkUtils.trimOutliers(uploadSamples);
            long serverTimeSum = 0L;
            for (int i = 0; i < uploadSamplesServersTime.size(); ++i) {
                serverTimeSum += uploadSamplesServersTime.get(i);
            }
            // Long division before dividing by 1000.0, so the mean is in whole kbps.
            mbps = serverTimeSum / uploadSamplesServersTime.size() / 1000.0;
            sampleHolder.uploadSamplesSliced = uploadSamplesServersTime;
        }
        progressPercent = 100;
        uploadTransferredMb = NetworkUtils.roundDouble((double) bytesUploaded / 1024.0 / 1024.0, 4);
        uploadSpeed = mbps;
        stage = 7;
        postMessage(stage, mbps);
        uploadThreadsUsed = configuredThreads;
        NetworkUtils.sleepSafely(500L);
        EDebug.l("runUploadTest:end");
        return true;
    }

    /**
     * @param configuredThreads Number of download threads to start with.
     * @param rawDownloadSamples Raw per-interval byte samples produced during the download test.
     */
    public final boolean runDownloadTest(int configuredThreads, ArrayList<Long> rawDownloadSamples) {
        // Same connect-then-sample scheme as upload, run for getDownloadTimeMs(), but with no
        // ready handshake, and growth may happen at any progress. Failure posts stage 9 and
        // returns false; success posts stage 5 and returns true.
        EDebug.l("runDownloadTest: %d", configuredThreads);
        ArrayList<Long> downloadSamples = new ArrayList<>();
        stage = 4;
        postMessage(stage, true); // start download

        // Id 0 means a custom server, whose download URL is used whole. Otherwise the image31.jpg
        // file under the server's download folder is fetched.
        String downloadUrl = server.Id != null && server.Id == 0
                ? server.CustomDownloadURL
                : new StringBuilder()
                        .append(server.Scheme).append("://").append(server.Domain)
                        .append(server.DownloadFolderPath).append("image31.jpg").toString();

        int threadCount = configuredThreads + options.getAdditionalThreadsCount();
        DownloadWorkerThread[] workers = new DownloadWorkerThread[threadCount];
        for (int i = 0; i < workers.length; ++i) {
            // All workers, reserves included, are created up front, each with its own random
            // getId; only configuredThreads start now.
            workers[i] = new DownloadWorkerThread(i, StringUtils.builderWith(downloadUrl, "?getId=").append(UUID.randomUUID().toString()).toString());
        }

        for (int i = 0; i < configuredThreads; ++i) {
            workers[i].start();
        }

        boolean connected = false;
        long connectionTimeoutAt = System.currentTimeMillis() + options.getConnectionTimeoutMs();
        // The first nonzero bytesRead on a started worker counts as connected. A timeout marks
        // every worker and fails the stage.
        while (!connected) {
            for (int i = 0; i < configuredThreads; ++i) {
                if (workers[i].bytesRead != 0L) {
                    connected = true;
                    break;
                }
                if (System.currentTimeMillis() > connectionTimeoutAt) {
                    for (int j = 0; j < threadCount; ++j) {
                        workers[j].retryNeeded = true;
                    }
                    stage = 9;
                    postMessage(stage, "Connection timeout. DOWNLOAD stage");
                    return false;
                }
            }
        }

        this.downloadSlidingWindow.clear();

        long testStartMs = System.currentTimeMillis();
        long sampleStartMs = testStartMs;
        long previousTotalBytes = 0L;
        long elapsedMs = 0L;
        double mbps = 0.0;

        while (true) {
            try {
                // Same stop rule as upload: the flag is honoured only when the previous tick's
                // progress is a multiple of 19.
                if ((int) (elapsedMs * 100L / (long) options.getDownloadTimeMs()) % 19 == 0 && stopRequested) {
                    for (int i = 0; i < threadCount; ++i) {
                        workers[i].retryNeeded = true;
                    }
                    stage = 9;
                    postMessage(stage, "No connection or 'stop threads' action. DOWNLOAD stage");
                    return false;
                }

                NetworkUtils.sleepSafely(options.getDownloadSampleTimeMs());
                long sampleEndMs = System.currentTimeMillis();
                boolean allFinished = true;
                long totalBytes = 0L;
                for (int i = 0; i < configuredThreads; ++i) {
                    allFinished = allFinished && workers[i].finished;
                    totalBytes += workers[i].bytesRead;
                }

                elapsedMs = sampleEndMs - testStartMs;
                // Same units as upload: bytes times 8 per millisecond is kbps, divided by 1000.0
                // later for Mbps.
                long averageMbps = totalBytes * 8L / elapsedMs;
                long deltaBytes = totalBytes - previousTotalBytes;
                long deltaMbps = 8L * deltaBytes / (sampleEndMs - sampleStartMs);
                downloadSamples.add(deltaMbps);
                rawDownloadSamples.add(deltaBytes);

                if (options.isValidSlidingWindow()) {
                    while (!this.downloadSlidingWindow.isEmpty() && System.currentTimeMillis() - this.downloadSlidingWindow.firstKey() > options.getDownloadValidSlidingWindowTimeMs()) {
                        this.downloadSlidingWindow.remove(this.downloadSlidingWindow.firstKey());
                    }
                    this.downloadSlidingWindow.put(System.currentTimeMillis(), deltaMbps);
                }
                // Unlike upload, the interval start moves forward on every tick, including the
                // last one.
                sampleStartMs = sampleEndMs;

                long deltaSum = 0L;
                for (int i = 0; i < downloadSamples.size(); ++i) {
                    deltaSum += downloadSamples.get(i);
                }

                // The running estimate is the larger of the overall average and the mean of
                // interval speeds; the window mean replaces it when the window is on.
                mbps = Math.max(averageMbps, deltaSum / downloadSamples.size()) / 1000.0;
                if (options.isValidSlidingWindow()) {
                    Iterator<Long> iterator = this.downloadSlidingWindow.keySet().iterator();
                    long slidingSum = 0L;
                    while (iterator.hasNext()) {
                        Long ts = iterator.next();
                        slidingSum += downloadSlidingWindow.get(ts);
                    }
                    mbps = slidingSum / this.downloadSlidingWindow.size() / 1000.0;
                }

                // Checked on every tick. One more worker starts when speed divided by the
                // threshold exceeds the active count, unless the count would reach the total, in
                // which case the increment is undone. For example, threshold 25 with 3 workers at
                // 80 Mbps gives 3.2 > 3, so a fourth starts if at least five exist.
                int thresholdMbps = options.getSpeedLimitForAdditionalThreadsMbps();
                if (mbps / thresholdMbps > configuredThreads) {
                    configuredThreads++;
                    if (configuredThreads >= threadCount) {
                        configuredThreads -= 1;
                    } else {
                        for (int i = 0; i < configuredThreads; ++i) {
                            if (workers[i].getState() == Thread.State.NEW) {
                                workers[i].start();
                            }
                        }
                    }
                }

                // Records the active count per tick for DownloadUsedThreadSamples.
                downloadUsedThreadSamples.add(configuredThreads);

                progressPercent = (int) (elapsedMs * 100L / (long) options.getDownloadTimeMs());
                // Same 10% per-tick clamp as upload; a last value of 100 and an estimate of 130
                // shows 110.
                if (downloadSpeed > 0.0) {
                    if (mbps > downloadSpeed * 1.1) {
                        mbps = downloadSpeed * 1.1;
                    } else if (mbps < downloadSpeed * 0.9) {
                        mbps = downloadSpeed * 0.9;
                    }
                }
                downloadSpeed = mbps;
                // Type 10 carries progress, the clamped speed and MiB so far. Progress is not
                // capped at 99 here.
                postMessage(10, new Double[]{(double) progressPercent, downloadSpeed, (double) totalBytes / 1024.0 / 1024.0});

                // Keeps sampling while time remains and some active worker is busy. Otherwise, or
                // after an exception, the loop ends.
                if (elapsedMs < options.getDownloadTimeMs() && !allFinished) {
                    previousTotalBytes = totalBytes;
                    continue;
                }
            } catch (Exception ex) {
                EDebug.l(ex);
            }
            break;
        }

        long bytesDownloaded = 0L;
        // Only active workers are summed and marked for retry.
        for (int i = 0; i < configuredThreads; ++i) {
            bytesDownloaded += workers[i].bytesRead;
            workers[i].retryNeeded = true;
        }

        // Unlike upload, the original samples stored here are interval speeds, not byte deltas.
        // The trimmed list also fills filteredDownloadSamples for the log record.
        SpeedTestSamples sharedSamples = sampleHolder;
        sharedSamples.downloadSamplesOriginal = downloadSamples;
        ArrayList<Long> trimmedServerSamples = NetworkUtils.trimOutliers(downloadSamples);
        this.filteredDownloadSamples.clear();
        this.filteredDownloadSamples.addAll(trimmedServerSamples);
        sharedSamples.downloadSamplesSliced = trimmedServerSamples;
        long trimmedSum = 0L;
        for (int i = 0; i < trimmedServerSamples.size(); ++i) {
            trimmedSum += trimmedServerSamples.get(i);
        }
        // The final download speed is always the trimmed mean, replacing the live clamped value.
        // For example, trimmed [9000, 10000, 11000] gives 10.0 Mbps.
        double finalMbps = trimmedSum / trimmedServerSamples.size() / 1000.0;

        progressPercent = 100;
        downloadTransferredMb = NetworkUtils.roundDouble((double) bytesDownloaded / 1024.0 / 1024.0, 4);
        downloadSpeed = finalMbps;
        stage = 5;
        postMessage(stage, finalMbps);

        downloadThreadsUsed = configuredThreads;
        NetworkUtils.sleepSafely(500L);
        EDebug.l("runDownloadTest:end");
        return true;
    }

    /**
     * Unregisters the phone state listener, quits the stored looper, then clears the monitor flags
     * and interrupts the four monitor threads. If the first block throws and logging that also
     * throws, it returns early and nothing is interrupted. Null threads are skipped, so it works
     * whether or not the Wi-Fi monitors were started.
     */
    public final void stopThreads() {
        try {
            this.telephonyManager.listen(this.phoneStateCallback, android.telephony.PhoneStateListener.LISTEN_NONE);
            this.phoneStateCallback = null;
            this.looperHolder[0].quit();
        } catch (Exception e) {
            try {
                EDebug.l(e);
            } catch (Exception logError) {
                return;
            }
        }
        try {
            try {
                if (this.trafficMonitorThread != null) {
                    this.trafficMonitorThread.interrupt();
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
            this.rssiActive = false;
            if (this.signalMonitorThread != null) {
                this.signalMonitorThread.interrupt();
            }
            this.pingActive = false;
            if (this.linkSpeedMonitorThread != null) {
                this.linkSpeedMonitorThread.interrupt();
            }
            if (this.routerPingThread != null) {
                this.routerPingThread.interrupt();
            }
        } catch (Exception e2) {
            // Ignore
        }
    }

    /**
     * Stops the packet loss test and, when AppConfig enables it, the indoor/outdoor detector. The
     * early returns in run() call it once both may have been started.
     */
    private void stopSideTests() {
        PacketLossTest.stopTest();
        if (AppConfig.getInstance(context).outdoorDetectionEnabled) {
            IndoorOutdoorDetector.getInstance(context).stop();
        }
    }

    /**
     * Runs the whole test on the worker thread: UPnP setup, server selection, ping, download,
     * upload, Wi-Fi and cross-traffic checks, result building and optional log sending. Each abort
     * posts a message and sets testThread to null. Aborts after the packet loss test started also
     * stop the side tests, and transfer failures also stop the monitors.
     */
    @Override
    public final void run() {
        UpnpProbe.Callback upnpCallback = (code, value) -> EDebug.l("UPnP init: " + code + " | " + value);
        // A probe still initialising only gets the logging callback. A missing or not-ready probe
        // is replaced and started, and a ready probe is reused untouched.
        if (upnpProbe != null && !upnpProbe.initFinished) {
            EDebug.l("BaseProbe:UPnPInternetStats::initUPnP: !isInitFinished()");
            upnpProbe.callback = upnpCallback;
        } else if (upnpProbe == null || !upnpProbe.isUpnpReady()) {
            upnpProbe = new UpnpProbe(context, upnpCallback);
            upnpProbe.start();
        }

        // Fresh containers each run, so samples from an earlier test on this runner do not carry
        // over.
        this.linkSpeedSamples = new ArrayList<>();
        this.pingToRouterSamples = new ArrayList<>();
        this.rssiSamples = new ArrayList<>();
        this.downloadUsedThreadSamples = new ArrayList<>();
        this.uploadUsedThreadSamples = new ArrayList<>();
        this.poorDominanceMap = new SparseIntArray();
        this.serviceStateLog = new HashMap<>();
        this.signalStrengthLog = new HashMap<>();
        this.signalStrengthTracker = new SignalStrengthValues();

        stage = 13;
        postMessage(stage, Boolean.TRUE); // Select server

        // A null response posts type 12 and ends the run.
        Response<List<Server>> response = ServerSelector.requestServerList(context);
        if (response == null) {
            postMessage(12, "Server is NULL"); // Server not found
            this.testThread = null;
            return;
        }

        // An ISP mismatch in the error body is reported as type 16, and any other failure as type
        // 12. If the error body cannot be read, type 12 is posted.
        if (!response.isSuccessful()) {
            try {
                if (response.errorBody().string().contains("ISP mismatch")) {
                    postMessage(16, "Wrong ISP network to perform test");
                } else {
                    postMessage(12, "Server is NULL"); // Server not found
                }
            } catch (Exception e) {
                postMessage(12, "Server is NULL"); // Server not found
            }
            this.testThread = null;
            return;
        }

        // A successful reply with a null or empty body skips the test and posts type 17.
        List<Server> servers = response.body();
        if (servers != null && !servers.isEmpty()) {
            if (this.server == null) {
                Server fastest = ServerSelector.pickFastest(context, servers);
                if (fastest == null) {
                    postMessage(12, "Server is NULL"); // Server not found
                    this.testThread = null;
                    return;
                }
                this.server = fastest;
            } else {
                // With a preset server, only the user's IP and ISP are taken from the first listed
                // server.
                this.server.UserIP = servers.get(0).UserIP;
                this.server.UserISP = servers.get(0).UserISP;
            }

            // The packet loss test runs alongside the whole speed test; it is read and stopped
            // after the result is built, or stopped when the test ends early.
            PacketLossTest.startTest(context, this.server.Domain, 250, 2112);

            if (AppConfig.getInstance(context).outdoorDetectionEnabled) {
                EDebug.l("Outdoor detection: enabled");
                IndoorOutdoorDetector.getInstance(context).start();
            }

            // Stop check before ping. From here on, aborts also stop the side tests.
            if (this.stopRequested) {
                stage = 9;
                postMessage(stage, "'stop threads' action. before PING stage");
                this.testThread = null;
                stopSideTests();
                return;
            }

            double downloadTransferStart;
            double downloadTransfer;
            double uploadTransferStart;
            double uploadTransfer;
            this.testStartTime = System.currentTimeMillis();
            try {
                EDebug.l("runPingTest:begin");
                stage = 2;
                postMessage(stage, true); // Ping start

                // Ping uses the minimum sample, not the average, and an empty list sets -1. An
                // exception skips posting stage 3 and leaves ping and jitter as they were.
                PingResult pingAvgResult = SdkUtils.pingWithRetries(this.server.Domain, 10, 5);
                preTestPingSamples = new ArrayList<>(pingAvgResult.array);

                EDebug.l("SpeedTest::runPingTest():Ping array: " + Arrays.toString(preTestPingSamples.toArray()));
                if (preTestPingSamples.isEmpty()) {
                    this.ping = -1;
                } else {
                    this.ping = (int) pingAvgResult.min;
                }
                this.jitter = NetworkUtils.calculateAverageDelta(preTestPingSamples);
                EDebug.l("SpeedTest::runPingTest():Ping: " + this.ping);
                EDebug.l("SpeedTest::runPingTest():Jitter: " + this.jitter);
                stage = 3;
                Integer[] pingArgs = new Integer[]{this.ping, (int) this.jitter};
                postMessage(stage, pingArgs); // Ping stage finished
            } catch (Exception ex) {
                EDebug.l(ex);
            }

            if (this.stopRequested) {
                stage = 9;
                postMessage(stage, "'stop threads' action. after PING stage");
                this.testThread = null;
                stopSideTests();
                return;
            }

            // Broadcasts that a test is running. The false counterpart is sent on transfer failure
            // and at the end.
            NetworkUtils.sendTestStateMessage(context, true);

            // Waits up to 25 x 100 ms = 2.5 s for UPnP init, then proceeds either way.
            for (int i = 0; i < 25; ++i) {
                if (upnpProbe.initFinished) break;
                NetworkUtils.sleepSafely(100L);
            }

            // Signal and link speed monitors start only on Wi-Fi. Router ping and traffic monitors
            // always start, followed by a 500 ms pause.
            if (NetworkUtils.isWifiConnected(context)) {
                this.signalMonitorThread = new Thread(new MeasurementRunnable(this, 3));
                this.signalMonitorThread.start();
            }
            if (NetworkUtils.isWifiConnected(context)) {
                this.linkSpeedMonitorThread = new Thread(new MeasurementRunnable(this, 0));
                this.linkSpeedMonitorThread.start();
            }
            this.routerPingThread = new Thread(new MeasurementRunnable(this, 2));
            this.routerPingThread.start();
            this.trafficMonitorThread = new Thread(new MeasurementRunnable(this, 1));
            this.trafficMonitorThread.start();
            NetworkUtils.sleepSafely(500L);

            try {
                // Received bytes for this app's UID in MiB, taken before download. The difference
                // after download is used as a floor for app traffic in the cross-traffic estimate.
                // If the read throws, 0 is used.
                downloadTransferStart = (double) TrafficStats.getUidRxBytes(android.os.Process.myUid()) / 1024.0 / 1024.0;
            } catch (Exception ex) {
                EDebug.l(ex);
                downloadTransferStart = 0.0;
            }

            runUpnp(0);

            long downloadStartMs = System.currentTimeMillis();
            // A 2G cellular link uses a single worker; otherwise the configured count is used.
            int downloadThreads = NetworkUtils.isCellular2G(context, telephonyManager) ? 1 : options.getDownloadThreadsCount();
            ArrayList<Long> rawDownloadSamples = new ArrayList<>();
            // On failure, stage 9 has already been posted; this only releases testThread and shuts
            // the monitors, packet loss test and outdoor detector down.
            if (!runDownloadTest(downloadThreads, rawDownloadSamples)) {
                this.testThread = null;
                stopSideTests();
                NetworkUtils.sendTestStateMessage(context, false);
                stopThreads();
                return;
            }

            // The duration includes the connection wait and the 500 ms pause at the end of
            // runDownloadTest.
            long downloadDurationMs = System.currentTimeMillis() - downloadStartMs;
            try {
                downloadTransfer = (double) TrafficStats.getUidRxBytes(android.os.Process.myUid()) / 1024.0 / 1024.0;
            } catch (Exception ex) {
                EDebug.l(ex);
                downloadTransfer = 0.0;
            }
            downloadTransfer -= downloadTransferStart;

            // UPnP passes 1 and 2 bracket a 500 ms pause and the upload transmit baseline.
            runUpnp(1);

            NetworkUtils.sleepSafely(500L);
            try {
                uploadTransferStart = (double) TrafficStats.getUidTxBytes(android.os.Process.myUid()) / 1024.0 / 1024.0;
            } catch (Exception ex) {
                EDebug.l(ex);
                uploadTransferStart = 0.0;
            }

            runUpnp(2);

            long uploadStartMs = System.currentTimeMillis();
            int uploadThreads = NetworkUtils.isCellular2G(context, telephonyManager) ? 1 : options.getUploadThreadsCount();
            ArrayList<Long> rawUploadSamples = new ArrayList<>();
            if (!runUploadTest(uploadThreads, options.getSpeedTestType(), rawUploadSamples)) {
                this.testThread = null;
                stopSideTests();
                NetworkUtils.sendTestStateMessage(context, false);
                stopThreads();
                return;
            }

            long uploadDurationMs = System.currentTimeMillis() - uploadStartMs;
            try {
                uploadTransfer = (double) TrafficStats.getUidTxBytes(android.os.Process.myUid()) / 1024.0 / 1024.0;
            } catch (Exception ex) {
                EDebug.l(ex);
                uploadTransfer = 0.0;
            }
            uploadTransfer -= uploadTransferStart;

            runUpnp(3);

            // The signal and ping monitors are stopped here, before the result is built. The
            // traffic monitor is interrupted only in stopThreads at the end.
            this.rssiActive = false;
            if (this.signalMonitorThread != null) {
                this.signalMonitorThread.interrupt();
            }
            this.pingActive = false;
            if (this.linkSpeedMonitorThread != null) {
                this.linkSpeedMonitorThread.interrupt();
            }
            if (this.routerPingThread != null) {
                this.routerPingThread.interrupt();
            }

            NetworkUtils.sleepSafely(500L);

            // RSSI values are converted to levels 0 to 10 before their deviation is taken.
            ArrayList<Double> rssiLevelSamples = new ArrayList<>();
            Iterator rssiIterator;
            Integer rssiSample;
            for (rssiIterator = this.rssiSamples.iterator(); rssiIterator.hasNext(); rssiLevelSamples.add((double) WifiManager.calculateSignalLevel(rssiSample, 11))) {
                rssiSample = (Integer) rssiIterator.next();
            }

            double linkSpeedPercentDeviation = NetworkUtils.calculatePercentDeviation(this.linkSpeedSamples);
            double signalStrengthPercentDeviation = NetworkUtils.calculatePercentDeviation(rssiLevelSamples);
            EDebug.l("=== linkSpeedPercentDeviation: " + NetworkUtils.roundDouble(linkSpeedPercentDeviation, 2) + "% | RSSISignalPercentDeviation: " + NetworkUtils.roundDouble(signalStrengthPercentDeviation, 2) + "%");

            // Either deviation above 15% flags unstable Wi-Fi, so link speed samples varying by
            // 20% trigger it even when RSSI is steady.
            if (linkSpeedPercentDeviation > this.wifiInstabilityThreshold || signalStrengthPercentDeviation > this.wifiInstabilityThreshold) {
                unstableWifi = true;
                postMessage(15, "Your wi-fi is unstable at the moment");
            }

            this.testEndTime = System.currentTimeMillis();

            Float downloadCrossTrafficTransferredMb = null;
            Float uploadCrossTrafficTransferredMb = null;
            Float downloadCrossTrafficMbps = null;
            Float uploadCrossTrafficMbps = null;
            try {
                // Router counter differences in MiB are logged next to the test's own count and
                // the UID delta.
                double downloadRouterMb = ((trafficCounters[1] - trafficCounters[0]) / 1024.0) / 1024.0;
                EDebug.l("DL -> Router MB: " + downloadRouterMb + " | Test MB: " + downloadTransferredMb + " | TS_App: " + downloadTransfer + " | Time: " + downloadDurationMs / 1000.0);
                double uploadRouterMb = ((trafficCounters[3] - trafficCounters[2]) / 1024.0) / 1024.0;
                EDebug.l("UL -> Router MB: " + uploadRouterMb + " | Test MB: " + uploadTransferredMb + " | TS_App: " + uploadTransfer + " | Time: " + uploadDurationMs / 1000.0);

                downloadCrossTrafficTransferredMb = (float) (((float) (trafficCounters[1] - trafficCounters[0]) / 1024.0F) / 1024.0F);
                uploadCrossTrafficTransferredMb = (float) (((float) (trafficCounters[3] - trafficCounters[2]) / 1024.0F) / 1024.0F);

                // Cross traffic is router MiB minus this app's MiB (the larger of the test count
                // and the UID delta), times 8, per second of stage time. For example, 60 MiB
                // routed and 50 MiB from the app over 10 s gives 8.0.
                double downloadAppMb = Math.max(this.downloadTransferredMb, downloadTransfer);
                double uploadAppMb = Math.max(this.uploadTransferredMb, uploadTransfer);
                downloadCrossTrafficMbps = (float) ((downloadCrossTrafficTransferredMb - downloadAppMb) * 8.0 / (downloadDurationMs / 1000.0));
                uploadCrossTrafficMbps = (float) ((uploadCrossTrafficTransferredMb - uploadAppMb) * 8.0 / (uploadDurationMs / 1000.0));

                downloadCrossTrafficMbps = NetworkUtils.roundFloat(downloadCrossTrafficMbps, 2);
                uploadCrossTrafficMbps = NetworkUtils.roundFloat(uploadCrossTrafficMbps, 2);
                downloadCrossTrafficTransferredMb = NetworkUtils.roundFloat(downloadCrossTrafficTransferredMb, 4);
                uploadCrossTrafficTransferredMb = NetworkUtils.roundFloat(uploadCrossTrafficTransferredMb, 4);

            } catch (Exception ex) {
                EDebug.l(ex);
            }

            // A negative estimate, where app traffic exceeds the router count, is dropped to null.
            if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps < 0f) {
                EDebug.l("# downloadCrossTrafficMbps -> downloadCrossTrafficMbps < 0");
                downloadCrossTrafficMbps = null;
            }
            if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps < 0f) {
                EDebug.l("# uploadCrossTrafficMbps -> uploadCrossTrafficMbps < 0");
                uploadCrossTrafficMbps = null;
            }

            // Cross traffic above 10% of the measured speed flags heavy local use. For example, 8
            // Mbps beside a 50 Mbps download exceeds the 5 Mbps bar.
            if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps > this.downloadSpeed * 0.1) {
                crossTraffic = true;
                postMessage(15, "Heavy use on your local network (download)");
            }
            if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps > this.uploadSpeed * 0.1) {
                crossTraffic = true;
                postMessage(15, "Heavy use on your local network (upload)");
            }

            EDebug.l("downloadCrossTrafficMbps -> " + downloadCrossTrafficMbps);
            EDebug.l("uploadCrossTrafficMbps -> " + uploadCrossTrafficMbps);
            EDebug.l("UPnP stats errors -> " + crossTrafficStatsErrors);

            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;

            ArrayList<SCellInfo> cellInfoList = new ArrayList<>();
            // Defaults to the first per-SIM state and switches to the one matching the captured
            // data subscription. Each state is refreshed and its cell info collected; an exception
            // stops the loop but keeps what was gathered.
            List<PState> pStateList = PState.getPStatePerSIMList(context);
            PState pState = pStateList.get(0);
            try {
                for (PState state : pStateList) {
                    if (subscriptionId != null && state.subscriptionId == subscriptionId) {
                        pState = state;
                    }
                    state.generateNewState(context);
                    cellInfoList.add(state.getSCellInfo());
                }
            } catch (Exception ex) {
                // Ignore
            }
            String activeConnection = pState.tActiveConnection;
            CellCoverageInfo cellCoverageInfo = new CellCoverageInfo();
            // If a getter throws, that field and those after it keep their defaults.
            try {
                cellCoverageInfo.signalLevel = pState.getSignalLevel();
                cellCoverageInfo.signalQuality = pState.getSignalQuality();
                cellCoverageInfo.lac = pState.getLac();
                cellCoverageInfo.snr = pState.SNR;
                cellCoverageInfo.pci = pState.tServingCellInfo.getPCI();
                cellCoverageInfo.channelNumber = pState.tServingCellInfo.getChannelNumber();
                cellCoverageInfo.cellId = pState.tServingCellInfo.getCellId();
                cellCoverageInfo.mcc = pState.tServingCellInfo.getMCC();
                cellCoverageInfo.mnc = pState.tServingCellInfo.getMNC();
            } catch (Exception e) {
                // Ignore
            }

            // connectionType stays -1 on Wi-Fi. On other links it is the per-SIM network type, or
            // 20 with the label 5G when the override type is above 2.
            int connectionType = -1;
            if (!NetworkUtils.isWifiConnected(context)) {
                connectionType = pState.tNetworkType;
                Integer overrideNetworkType = NetworkUtils.getNetworkTypeSync(telephonyManager);
                if (overrideNetworkType != null) {
                    if (overrideNetworkType > 2) {
                        activeConnection = "5G";
                        connectionType = 20;
                    }
                }
            }
            // Latitude and longitude default to 0, and city to null, when no last known location
            // exists or reading it throws.
            Location mLocation = LocationFinder.getInstance(context).getLastKnownLocation();
            double lat = 0;
            double lon = 0;
            String city = null;
            if (mLocation != null) {
                try {
                    lat = mLocation.getLatitude();
                    lon = mLocation.getLongitude();
                    city = LocationUtils.getCityName(context, mLocation);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // The download samples passed here are raw byte deltas, like the upload ones, not the
            // speeds kept in sampleHolder.
            SpeedTestResult.Builder builder = new SpeedTestResult.Builder(context)
                    .date(new Date())
                    .targetServer(this.server)
                    .indoorOutdoorStatus(IndoorOutdoorDetector.getStatus())
                    .setUserIP(this.server.UserIP)
                    .setUserISP(this.server.UserISP)
                    .cellCoverageInfo(cellCoverageInfo)
                    .ping(this.ping)
                    .downloadSpeed((float) this.downloadSpeed)
                    .uploadSpeed((float) this.uploadSpeed)
                    .length(this.testEndTime - this.testStartTime)
                    .latitude(lat)
                    .longitude(lon)
                    .downloadTransferredMb(this.downloadTransferredMb)
                    .uploadTransferredMb(this.uploadTransferredMb)
                    .downloadSamples(rawDownloadSamples)
                    .uploadSamples(rawUploadSamples)
                    .pingToRouterSamples(this.pingToRouterSamples)
                    .linkSpeedSamples(this.linkSpeedSamples)
                    .RSSISamples(this.rssiSamples)
                    .downloadCrossTrafficSpeed(downloadCrossTrafficMbps)
                    .uploadCrossTrafficSpeed(uploadCrossTrafficMbps)
                    .downloadCrossTrafficTransferredMb(downloadCrossTrafficTransferredMb)
                    .uploadCrossTrafficTransferredMb(uploadCrossTrafficTransferredMb)
                    .crossTrafficStatsErrors(crossTrafficStatsErrors)
                    .downloadThreadsUsed(downloadThreadsUsed)
                    .uploadThreadsUsed(uploadThreadsUsed)
                    .testOptions(options)
                    .jitter((int) jitter)
                    .preTestPingSamples(preTestPingSamples)
                    .downloadUsedThreadSamples(downloadUsedThreadSamples)
                    .uploadUsedThreadSamples(uploadUsedThreadSamples)
                    .deviceInfo(deviceInfo)
                    .connectionType(connectionType)
                    .connectionTypeHuman(activeConnection)
                    .cityName(city)
                    .cellInfoList(cellInfoList);

            // Packet loss is read before the test is stopped; a null result leaves the builder's
            // packet loss fields unset.
            PacketLossResult packetLossResult = PacketLossTest.getPacketLoss();
            if (packetLossResult != null) {
                builder.packetLoss(packetLossResult.packetLoss)
                        .packetLossUL(packetLossResult.packetLossUL)
                        .packetLossDL(packetLossResult.packetLossDL);
            }
            // lastResult is static, so each finished run replaces the previous result.
            lastResult = builder.build();
            PacketLossTest.stopTest();

            if (AppConfig.getInstance(context).outdoorDetectionEnabled) {
                IndoorOutdoorDetector.getInstance(context).stop();
            }

            stage = 8;
            postMessage(stage, lastResult); // Test finished

            // Sending runs on a separate thread, so run() finishes without waiting for the HTTP
            // call. The lambda reads lastResult and the log fields when that thread runs.
            if (options.isSendResultsToBradaNia()) {
                Thread sendLogsThread = new Thread(() -> prepareDataForLogs(context, lastResult, poorDominanceMap,
                        serviceStateLog, signalStrengthLog, signalStrengthTracker));
                sendLogsThread.start();
            }

            // Cleared first; then monitors and the listener are stopped and the test-ended
            // broadcast is sent.
            this.testThread = null;
            stopThreads();
            NetworkUtils.sendTestStateMessage(context, false);
        } else {
            // Type 17 is posted only when the server list is null or empty.
            postMessage(17, "No servers");
            this.testThread = null;
        }
    }
}
