package speedtest2;

import app.config.AppConfig;

import backup.LogEntry;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import app.debug.ConfigUtils;
import app.debug.DebugEvent;
import app.debug.DebugManager;
import app.debug.LocationFinder;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.events.SdkUtils;
import app.jobs.OutdoorChecker;
import app.jobs.RouterDiscoveryThread;
import app.jobs.WifiInfoHelper;
import app.probe.ProbeCommands;
import app.probe.ProbeCommandsManager;

import com.bradania.android.sdk.Models.Probe.Ping;
import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;

import app.ui.ActionReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import passive.measure.PhoneUtils;

import speedtest.SpeedTestRunner;
import speedtest.handlers.ServiceMessageHandler;
import speedtest.handlers.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import geo.LocationUtils;

/**
 * Runs one Wi-Fi throughput test against the DHCP gateway on testThread. Progress and results go
 * to the main-looper handler through postMessage, and a detailed log is sent to the server
 * afterwards.
 */
public final class WifiSpeedTest implements Runnable {
    public WifiSpeedTestListener listener;
    public int testDurationMs;
    public double totalMb;
    public boolean netDumpActive;
    public Thread downloadThread;
    public boolean downloadRunning;
    public Thread uploadThread;
    public boolean uploadRunning;
    public Thread testThread;
    public Thread netDumpThread;
    /**
     * Checked between phases and on every 100 ms tick, so a stop is seen within about one tick.
     */
    public volatile boolean stopRequested;
    public ArrayList dumpSamples;
    public ArrayList trafficStatSamples;
    public ArrayList pingToRouterSamples;
    public ArrayList linkSpeedSamples;
    public ArrayList rssiSamples;
    public ArrayList uiSpeeds;
    public boolean isSlowWifi;
    public boolean isCongestedWifi;
    public boolean isUnstableWifi;
    public ServiceMessageHandler handler;
    public Context context;
    public SpeedTestResult lastResult;
    /**
     * run() treats -1 as no cached speed. startAsync sets it only from an internet result under 5
     * s old.
     */
    public float cachedSpeed;

    // Keeps the new value within 10% of the previous one once a previous value exists.
    public static double clampSpeed(double previous, double current) {
        // previous <= 0 means no earlier value, so the first reading passes unchanged. E.g.
        // previous 50: current 70 gives 55, current 30 gives 45, current 52 stays 52.
        if (previous <= 0.0) {
            return current;
        }
        if (current > previous * 1.1) {
            return previous * 1.1;
        }
        if (current < previous * 0.9) {
            return previous * 0.9;
        }
        return current;
    }

    /**
     * Sends one JSON log to serverUrl + "/logw". Any response other than 200, including an
     * exception, which leaves the code at -1, is retried up to retryCount 3, giving four attempts
     * from 0. After the fourth failure the payload is stored in the backup table. A call with
     * retryCount above 3 neither retries nor backs up. The call blocks on the network.
     */
    public static void sendLogWithRetry(final Context context, JSONObject logData, int retryCount) {
        HttpURLConnection connection = null;
        int responseCode = -1;
        try {
            // Overwrites Retry on each attempt, so the server sees which attempt this body came
            // from.
            logData.put("Retry", String.valueOf(retryCount));
            logData = NetworkUtils.escapeJsonStrings(logData);
            String serverUrl = AppConfig.getInstance(context).serverUrl;
            String customUrl = ConfigUtils.getSendingResultsUrl(context);
            if (customUrl != null) {
                serverUrl = customUrl;
            }
            // Hosts containing this string are only contacted when sendAllowed is set. Otherwise
            // the method returns with no retry and no backup.
            if (serverUrl.contains("logs.example")
                    && !AppConfig.getInstance(context).sendAllowed) {
                EDebug.log("WifiSpeedTest::sendToLogW - permission denied");
                return;
            }
            EDebug.log("WifiSpeedTest:sendToLogW: URL -> " + serverUrl + "/logw");
            connection = (HttpURLConnection) new URL(serverUrl + "/logw").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(logData.toString().replace("\\\\u", "\\u"));
            outputStream.flush();
            outputStream.close();
            responseCode = connection.getResponseCode();
            EDebug.log("WifiSpeedTest:sendToLogW:Response:" + connection.getResponseMessage());
            EDebug.log("WifiSpeedTest:sendToLogW:Retry:" + retryCount + ":" + responseCode);
        } catch (Exception e) {
            EDebug.logThrowableFormatted(e, "WifiSpeedTest:sendToLogW: %d", retryCount);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (responseCode == 200) {
            DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_W_SENT_RESULT, null);
        }
        if (responseCode != 200 && retryCount < 3) {
            retryCount++;
            EDebug.log("WifiSpeedTest:sendToLogW:Retry:" + retryCount + ":" + responseCode);
            sendLogWithRetry(context, logData, retryCount);
        } else if (responseCode != 200 && retryCount == 3) {
            try {
                EDebug.log("! WifiSpeedTest::sendToLogW:BACKUP! -> " + logData.toString());
                logData.put("Backup", System.currentTimeMillis());
                LogEntry entry = new LogEntry();
                entry.timestamp = System.currentTimeMillis();
                entry.type = "logW";
                entry.data = logData.toString();
                AppDatabase.getInstance(context).backupDao().insert(entry);
                DebugManager.getInstance().startSnapshot(context, DebugEvent.LOG_W_BACKUP_RESULT, null);
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }
    }

    public static boolean sendBackupLog(Context context, String backupData) {
        EDebug.log("WifiSpeedTest:sendBackupToLogW - START");
        HttpURLConnection connection = null;
        try {
            String serverUrl = AppConfig.getInstance(context).serverUrl;
            String customUrl = ConfigUtils.getSendingResultsUrl(context);
            if (customUrl != null) {
                serverUrl = customUrl;
            }
            if (serverUrl.contains("logs.example")
                    && !AppConfig.getInstance(context).sendAllowed) {
                EDebug.log("WifiSpeedTest::sendBackupToLogW - permission denied");
                return false;
            }
            EDebug.log("WifiSpeedTest:sendBackupToLogW: URL -> " + serverUrl + "/logw");
            connection = (HttpURLConnection) new URL(serverUrl + "/logw").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(backupData.replace("\\\\u", "\\u"));
            outputStream.flush();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            EDebug.log("WifiSpeedTest:sendBackupToLogW:Response:" + responseCode);
            return responseCode == 200;
        } catch (Exception e) {
            EDebug.logThrowable(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * With no handler, as when run() is called without startAsync, the message is dropped.
     */
    public final void postMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        ServiceMessageHandler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * The handler is recreated before the running-test check. A second call during a test
     * therefore sends later messages to the new handler and returns.
     */
    public final void startAsync(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new ServiceMessageHandler(this, Looper.getMainLooper(), 6);
        // testThread is not cleared by run(), so once set, further calls on this instance return
        // here.
        if (this.testThread != null) {
            EDebug.log("startAsync:testThread != null");
            return;
        }
        this.stopRequested = false;
        this.lastResult = SpeedTestRunner.lastResult;
        // Uses an internet result less than 5000 ms old, rounded up from the faster direction;
        // e.g. 42.3 down and 10.1 up give 43.
        if (this.lastResult != null && System.currentTimeMillis() - this.lastResult.getDate().getTime() < 5000) {
            this.cachedSpeed = (float) Math.ceil(
                Math.max(this.lastResult.getDownloadSpeed().floatValue(), this.lastResult.getUploadSpeed().floatValue())
            );
        }
        this.testThread = new Thread(this);
        this.testThread.start();
    }

    /**
     * Blocks for a long time: a location request up to its timeout, a gateway ping, a Wi-Fi scan
     * of up to 10 s, and UPnP discovery joined without a timeout. An exception part-way is
     * recorded as ERROR, and the partial object is still sent.
     */
    public final void prepareLogData(final Context context, WifiSpeedTestResult result) {
        final String str = "";
        EDebug.log("WifiSpeedTest:prepareDataForLogW - START");
        JSONObject logData = new JSONObject();
        try {
            int minAccuracy = SdkPreferences.getInstance(context).getMinValidAccuracy();
            int maxAccuracy = PreferenceManager
                .getDefaultSharedPreferences(SdkPreferences.getInstance(context).context)
                .getInt("LOCATION_HELPER_MAX_VALID_ACCURACY", 500);
            long timeout = SdkPreferences.getInstance(context).getLongPref(10000L, "LOCATION_HELPER_TIMEOUT");
            long validTime = SdkPreferences.getInstance(context).getLongPref(15000L, "LOCATION_HELPER_VALID_TIME_MS");
            Location location = LocationFinder.getInstance(context).requestLocation(minAccuracy, maxAccuracy, timeout, validTime);
            String osVersion = NetworkUtils.getOsVersion();
            String countryCode = LocationUtils.getCountryCode(context, location);
            String cityName = LocationUtils.getCityName(context, location);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String routerIp = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
            Ping ping = ProbeCommands.runPing(routerIp, InetAddress.getByName(routerIp), 3, 5000, 5000, 300.0, 128, 56, true, false);
            // List text "[1.2, 3.4]" becomes "1.2,3.4".
            String packetTimes = ping.Times.toString().replace("[", "").replace("]", "").replace(", ", ",");
            String ssid = NetworkUtils.escapeUnicode(WifiInfoHelper.normalize(wifiInfo.getSSID()));
            String bssid = ProbeCommands.getConnectionInfo2(context);
            // The receiver gets this one-element array and sets scanDone[0]. This thread polls it
            // once per second.
            final boolean[] scanDone = new boolean[]{false};
            ActionReceiver scanReceiver = new ActionReceiver(scanDone, 9);
            context.registerReceiver(scanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"), 2);
            wifiManager.startScan();
            // If the broadcast never arrives, the wait ends after 10 s and getScanResults returns
            // whatever results the system last held.
            long scanDeadline = System.currentTimeMillis() + 10000;
            while (!scanDone[0] && System.currentTimeMillis() < scanDeadline) {
                NetworkUtils.sleepSafely(1000);
                EDebug.log("WifiSpeedTest::Scanning Wifi networks...");
            }
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; here that is only logged.
            try {
                context.unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException e) {
                EDebug.logThrowable(e);
            }
            // Keyed by BSSID, so a repeated BSSID keeps the last entry.
            HashMap<String, ScanResult> wifiNetworkList = new HashMap<>();
            for (ScanResult scanResult : wifiManager.getScanResults()) {
                wifiNetworkList.put(scanResult.BSSID, scanResult);
            }
            String myBssid = WifiInfoHelper.normalize(wifiManager.getConnectionInfo().getBSSID());
            // Without the connected BSSID in the scan, the method returns and no log is sent at
            // all.
            if (!wifiNetworkList.containsKey(myBssid)) {
                EDebug.log("@ wifiNetworkList does not contain our BSSID");
                return;
            }
            ScanResult myNetwork = wifiNetworkList.get(myBssid);
            // Removed so the neighbour summary excludes the connected access point.
            wifiNetworkList.remove(myBssid);
            int myRssi = WifiInfoHelper.getLevel(myNetwork);
            int myFrequency = WifiInfoHelper.getFrequency(myNetwork);
            int signalStrength = wifiManager.getConnectionInfo().getRssi();
            String userNetworkStr = myFrequency + ":" + myRssi;
            String userNetworkAuth = myNetwork.capabilities;
            // Neighbours are grouped by "frequency:level" with a count. E.g. two at 2412:3 and one
            // at 5180:2 give "2412:3:2;5180:2:1", with the trailing ';' cut and order following
            // HashMap iteration.
            HashMap<String, Integer> networkCounts = new HashMap<>();
            for (ScanResult netInfo : wifiNetworkList.values()) {
                int strength = WifiInfoHelper.getLevel(netInfo);
                String key = WifiInfoHelper.getFrequency(netInfo) + ":" + strength;
                if (networkCounts.containsKey(key)) {
                    networkCounts.put(key, networkCounts.get(key) + 1);
                } else {
                    networkCounts.put(key, 1);
                }
            }
            String neighbourWifis = str;
            for (String key : networkCounts.keySet()) {
                neighbourWifis += key + ":" + networkCounts.get(key) + ";";
            }
            if (!neighbourWifis.isEmpty()) {
                neighbourWifis = neighbourWifis.substring(0, neighbourWifis.length() - 1);
            }
            String packets = ping.Times.size() + ":" + ping.Sent;
            String routerError = str;
            String friendlyName = null;
            String modelDescription = null;
            String modelNumber = null;
            String manufacturer = null;
            try {
                // Discovery errors are prefixed "|ERROR=". Throwable is caught so a failed
                // discovery still leaves the rest of the log intact.
                RouterDiscoveryThread discoveryThread = new RouterDiscoveryThread(context);
                discoveryThread.start();
                discoveryThread.join();
                if (!discoveryThread.getError().isEmpty()) {
                    routerError = "|ERROR=" + discoveryThread.getError();
                }
                if (discoveryThread.getFoundDevices().isEmpty()) {
                    routerError += "|ERROR=Devices not found";
                } else {
                    UPnPDevice router = discoveryThread.findDevice(context);
                    if (router != null) {
                        friendlyName = router.getFriendlyName();
                        modelDescription = router.getModelName();
                        modelNumber = router.getModelNumber();
                        manufacturer = router.getManufacturer();
                    }
                }
            } catch (Throwable e) {
                routerError += "|ERROR=" + e.getMessage();
                EDebug.logThrowable(e);
            }
            String activeConnection = NetworkUtils.getNetworkGeneration(context, 
                PhoneUtils.getInstance().getTelephonyManager(context));
            String packageName = context.getPackageName();
            Boolean charging = NetworkUtils.isCharging2(context);
            if (charging != null) {
                logData.put("Charging", charging.booleanValue() ? 1 : 0);
            }
            if (location != null) {
                logData.put("Lat", location.getLatitude());
                logData.put("Lon", location.getLongitude());
                logData.put("Acc", location.getAccuracy());
                logData.put("Provider", location.getProvider());
            }
            if (countryCode != null && !countryCode.isEmpty()) {
                logData.put("CountryCode", countryCode);
            }
            if (cityName != null && !cityName.isEmpty()) {
                logData.put("CityName", cityName);
            }
            if (osVersion != null && !osVersion.isEmpty()) {
                logData.put("OS", osVersion);
            }
            if (!bssid.isEmpty()) {
                logData.put("BSSID", bssid);
            }
            if (ssid != null && !ssid.isEmpty()) {
                logData.put("SSID", ssid);
            }
            if (packets != null && !packets.isEmpty()) {
                logData.put("Packets", packets);
            }
            if (packetTimes != null && !packetTimes.isEmpty()) {
                logData.put("Pings", packetTimes);
            }
            // Built from "|Key=value" parts. FriendlyName assigns rather than appends, but
            // routerInfo is still empty at that point.
            String routerInfo = str;
            if (friendlyName != null && !friendlyName.isEmpty()) {
                routerInfo = "" + "|FriendlyName=" + friendlyName;
            }
            if (manufacturer != null && !manufacturer.isEmpty()) {
                routerInfo += "|Manufacturer=" + manufacturer;
            }
            if (modelDescription != null && !modelDescription.isEmpty()) {
                routerInfo += "|ModelName=" + modelDescription;
            }
            if (modelNumber != null && !modelNumber.isEmpty()) {
                routerInfo += "|ModelNumber=" + modelNumber;
            }
            if (routerError != null && !routerError.isEmpty()) {
                routerInfo += routerError;
            }
            if (routerInfo != null && !routerInfo.isEmpty()) {
                logData.put("Router", routerInfo);
            }
            if (neighbourWifis != null && !neighbourWifis.isEmpty()) {
                logData.put("NeighbourWifis", neighbourWifis);
            }
            if (userNetworkAuth != null && !userNetworkAuth.isEmpty()) {
                logData.put("UserNetworkAuth", userNetworkAuth);
            }
            if (userNetworkStr != null && !userNetworkStr.isEmpty()) {
                logData.put("UserNetworkStr", userNetworkStr);
            }
            logData.put("WifiSignalLevel", signalStrength);
            logData.put("LinkSpeed", result.getLinkSpeed());
            // UniqueID is "NONE" whenever isOutdoor returns true for this country code.
            String uniqueId = OutdoorChecker.isOutdoor(context, countryCode) ? "NONE" : 
                SdkPreferences.getInstance(context).getUniqueId();
            String testResult = "frequency=" + result.getFrequency() + 
                "|signalStrength=" + result.getSignalStrength() + 
                "|routerLatency=" + result.getRouterLatency() + 
                "|transferredMb=" + NetworkUtils.roundDouble(result.getTransferredMb(), 5) + 
                "|speed=" + NetworkUtils.roundDouble(result.getSpeed(), 5);
            
            String wifiSamples = str;
            String procWifiSamples = str;
            String linkSpeedSamples = str;
            String pingToRouterSamples = str;
            String rssiSamples = str;
            String rssiLevelSamples = str;
            
            // Each value is followed by '|', and the trailing pipe is kept; e.g. [10, 20] gives
            // "10|20|".
            for (Long value : result.getWifiSamples()) {
                wifiSamples += value + "|";
            }
            for (Double value : result.getLinkSpeedSamples()) {
                linkSpeedSamples += value + "|";
            }
            for (Double value : result.getPingToRouterSamples()) {
                pingToRouterSamples += value + "|";
            }
            for (Integer value : result.getRSSISamples()) {
                rssiSamples += value + "|";
            }
            for (Integer value : result.getSignalLevelSamples()) {
                rssiLevelSamples += value + "|";
            }
            for (Long value : result.getProcWifiSamples()) {
                procWifiSamples += value + "|";
            }
            
            if (!wifiSamples.isEmpty()) {
                logData.put("WifiSamples2", wifiSamples);
            }
            if (!procWifiSamples.isEmpty()) {
                logData.put("ProcWifiSamples2", procWifiSamples);
            }
            if (!linkSpeedSamples.isEmpty()) {
                logData.put("LinkSpeedSamples", linkSpeedSamples);
            }
            if (!pingToRouterSamples.isEmpty()) {
                logData.put("PingSamples", pingToRouterSamples);
            }
            if (!rssiSamples.isEmpty()) {
                logData.put("RSSISamples", rssiSamples);
            }
            if (!rssiLevelSamples.isEmpty()) {
                logData.put("RSSISamplesLevels", rssiLevelSamples);
            }
            if (isUnstableWifi) {
                logData.put("isUnstableWifi", true);
            }
            if (isSlowWifi) {
                logData.put("isSlowWifi", true);
            }
            if (isCongestedWifi) {
                logData.put("isCongestedWifi", true);
            }
            
            String customerTag = SdkPreferences.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty()) {
                logData.put("CustomerTag", customerTag);
            }
            String customerId = SdkPreferences.getInstance(context).getCustomerId();
            if (customerId != null && !customerId.isEmpty()) {
                logData.put("CustomerID", customerId);
            }
            JSONObject subscriptions = PhoneUtils.getSubscriptions(context);
            if (subscriptions != null && subscriptions.length() > 0) {
                logData.put("Subscriptions", subscriptions);
            }
            
            Integer defaultSubId = PhoneUtils.getInstance().getDefaultSubId();
            if (defaultSubId != null) {
                logData.put("DefaultSubId", defaultSubId);
            }
            Integer defaultDataSubId = PhoneUtils.getInstance().getDefaultDataSubId();
            if (defaultDataSubId != null) {
                logData.put("DefaultDataSubId", defaultDataSubId);
            }
            
            logData.put("Timestamp", System.currentTimeMillis());
            logData.put("Brand", Build.BRAND);
            logData.put("Device", Build.DEVICE);
            logData.put("Hardware", Build.HARDWARE);
            logData.put("BuildId", Build.ID);
            logData.put("Manufacturer", Build.MANUFACTURER);
            logData.put("Model", Build.MODEL);
            logData.put("ActiveConnection", activeConnection);
            logData.put("PackageName", packageName);
            logData.put("TestResult", testResult);
            logData.put("UniqueID", uniqueId);
            logData.put("Version", "4.2.282|" + ProbeCommandsManager.getAppVersionName(context));
            logData.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            logData.put("Retry", String.valueOf(0));
        } catch (Exception e) {
            try {
                logData.put("ERROR", e.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            EDebug.logThrowable(e);
        }
        sendLogWithRetry(context, logData, 0);
    }

    /**
     * Averages element [1] of each Double[] over a copy of the list and scales by 1/1000; e.g.
     * 20000 and 30000 give 25.0. Empty gives 0.0, avoiding a division by zero.
     */
    public final Double getDumpAverageSpeed() {
        if (dumpSamples.isEmpty()) {
            return 0.0;
        }
        ArrayList dumpSamplesCopy = new ArrayList(dumpSamples);
        double totalSpeed = 0.0;
        for (Iterator iterator = dumpSamplesCopy.iterator(); iterator.hasNext();) {
            Double[] sample = (Double[]) iterator.next();
            totalSpeed += sample[1].doubleValue();
        }
        return totalSpeed / dumpSamplesCopy.size() / 1000.0;
    }

    /**
     * Sums element [0], truncating to long at each step; e.g. 1.9 + 1.9 gives 2, not 3.
     */
    public final long getDumpTotalBytes() {
        if (dumpSamples.isEmpty()) {
            return 0;
        }
        ArrayList dumpSamplesCopy = new ArrayList(dumpSamples);
        long totalBytes = 0;
        for (Iterator iterator = dumpSamplesCopy.iterator(); iterator.hasNext();) {
            Double[] sample = (Double[]) iterator.next();
            totalBytes = (long) (totalBytes + sample[0].doubleValue());
        }
        return totalBytes;
    }

    public final Double getTrafficStatAverageSpeed() {
        if (trafficStatSamples.isEmpty()) {
            return 0.0;
        }
        ArrayList trafficStatSamplesCopy = new ArrayList(trafficStatSamples);
        double totalSpeed = 0.0;
        for (Iterator iterator = trafficStatSamplesCopy.iterator(); iterator.hasNext();) {
            Double[] sample = (Double[]) iterator.next();
            totalSpeed += sample[1].doubleValue();
        }
        return totalSpeed / trafficStatSamplesCopy.size() / 1000.0;
    }

    public final long getTrafficStatTotalBytes() {
        if (trafficStatSamples.isEmpty()) {
            return 0;
        }
        ArrayList trafficStatSamplesCopy = new ArrayList(trafficStatSamples);
        long totalBytes = 0;
        for (Iterator iterator = trafficStatSamplesCopy.iterator(); iterator.hasNext();) {
            Double[] sample = (Double[]) iterator.next();
            totalBytes = (long) (totalBytes + sample[0].doubleValue());
        }
        return totalBytes;
    }

    /**
     * Checks whether /proc/net/dev has a line containing "wlan0" and passes the answer to the dump
     * thread. The thread is started either way.
     */
    public final void startNetDump() {
        boolean isNetFileAvailable = false;
        try (BufferedReader devFileReader = new BufferedReader(new FileReader(new File("/proc/net/dev")))) {
            String line;
            do {
                line = devFileReader.readLine();
                if (line == null) {
                    break;
                }
            } while (!line.contains("wlan0"));
            isNetFileAvailable = line != null;
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        if (!isNetFileAvailable) {
            EDebug.log("!!! isNetFileAvailable == false");
        }
        this.netDumpThread = new Thread(new CellInfoListener(this, isNetFileAvailable));
        this.netDumpThread.start();
    }

    public final void startDownloadThread() {
        this.downloadThread = new Thread(new OutOfServiceStats(this, 0));
        this.downloadThread.start();
    }

    public final void startUploadThread() {
        this.uploadThread = new Thread(new OutOfServiceStats(this, 1));
        this.uploadThread.start();
    }

    public final void stopNetDump() {
        this.netDumpActive = false;
        if (this.netDumpThread != null) {
            this.netDumpThread.interrupt();
        }
    }

    @Override
    public final void run() {
        this.uiSpeeds = new ArrayList();
        this.pingToRouterSamples = new ArrayList();
        this.linkSpeedSamples = new ArrayList();
        this.rssiSamples = new ArrayList();
        this.dumpSamples = new ArrayList();
        this.trafficStatSamples = new ArrayList();
        // Message 1 is posted before the Wi-Fi check, so it is sent even when the test ends at
        // once.
        postMessage(1, true);
        if (!NetworkUtils.isWifiConnected(context)) {
            postMessage(5, new WifiSpeedTestError(2));
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("state", "WST_STARTED");
            NetworkUtils.sendStateBroadcast(context, bundle);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            postMessage(6, true);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String ip = Formatter.formatIpAddress(dhcpInfo.gateway);
            // The minimum RTT is truncated to int. A 0 result is raised to 1, so the latency
            // posted from this path is at least 1.
            int ping = (int) SdkUtils.runPingCommand(ip, 5, 3).min;
            if (ping == 0) {
                ping = 1;
            }
            EDebug.log("WifiSpeedTest:: Latency: " + ping + " Host: " + ip);
            if (stopRequested) {
                postMessage(4, new WifiSpeedTestError(4));
                return;
            }
            // This branch applies only when an internet test finished under 60 s ago and has
            // router samples. The latency becomes the minimum over those samples and the measured
            // value. It is then replaced by their truncated average if that is below the internet
            // ping. E.g. measured 4, samples 3, 5, 7, internet ping 20: min 3, average 5 < 20, so
            // 5.
            if (lastResult != null && lastResult.getDate() != null
                    && System.currentTimeMillis() - lastResult.getDate().getTime() < 60000
                    && lastResult.getPing() != null && !lastResult.getPingToRouterSamples().isEmpty()) {
                int internetPing = lastResult.getPing();
                ArrayList<Double> pingSamples = lastResult.getPingToRouterSamples();
                int wifiAvg = 0;
                for (Double sample : pingSamples) {
                    // The int cast truncates the running sum at each step; e.g. samples 3.6 and
                    // 3.6 sum to 6, not 7.
                    wifiAvg = (int) (wifiAvg + sample);
                    ping = (int) Math.min(sample.doubleValue(), ping);
                }
                wifiAvg /= pingSamples.size();
                EDebug.log("PING DURING INTERNET TEST: " + internetPing
                        + " | WIFI PING AVG: " + wifiAvg
                        + " | WIFI MIN PING: " + ping);
                if (wifiAvg < internetPing) {
                    ping = wifiAvg;
                }
                if (ping == 0) {
                    ping = 1;
                }
                EDebug.log("FINAL PING: " + ping);
            }
            postMessage(7, ping);
            // Wi-Fi is checked again after the latency phase, since that phase can take seconds.
            if (!NetworkUtils.isWifiConnected(context)) {
                postMessage(5, new WifiSpeedTestError(2));
                return;
            }
            EDebug.log("Device: " + Build.MANUFACTURER + " | Threads: 3 | PacketSize: 65507 | IP: " + ip);
            byte[] quads = new byte[4];
            // DhcpInfo.gateway keeps the first octet in the lowest byte; e.g. 0x0101A8C0 yields
            // 192, 168, 1, 1.
            quads[0] = (byte) (dhcpInfo.gateway & 255);
            quads[1] = (byte) (dhcpInfo.gateway >> 8 & 255);
            quads[2] = (byte) (dhcpInfo.gateway >> 16 & 255);
            quads[3] = (byte) (dhcpInfo.gateway >> 24 & 255);
            InetAddress serverHost;
            try {
                serverHost = InetAddress.getByAddress(quads);
            } catch (UnknownHostException e) {
                postMessage(5, new WifiSpeedTestError(3, e.getMessage()));
                return;
            }
            if (stopRequested) {
                postMessage(4, new WifiSpeedTestError(4));
                return;
            }
            NetworkUtils.sendTestStateMessage(context, true);
            startUploadThread();
            startDownloadThread();
            startNetDump();
            ArrayList trafficThreads = new ArrayList();
            for (int i = 0; i < 3; i++) {
                // 65507 is the largest UDP payload over IPv4: 65535 minus 8 header bytes for UDP
                // and 20 for IP.
                Thread trafficThread = new TrafficCounterThread(serverHost, 5000, 65507);
                trafficThreads.add(trafficThread);
                trafficThread.start();
            }
            ArrayList<Long> speedSamples = new ArrayList<>();
            long startTime = SystemClock.elapsedRealtime();
            long endTime = SystemClock.elapsedRealtime() + ((long) testDurationMs);
            long nextStatsTime = SystemClock.elapsedRealtime() + 2000;
            long lastSampleTime = startTime;
            long lastBytes = 0;
            long totalBytes = 0;
            double mainSpeedForUI = 0.0;
            double mainSpeed = 0.0;
            int progress = 0;
            int linkSpeed = 0;
            int lastLinkSpeed = 0;
            boolean useTrafficStat = false;
            boolean useDumpFile = false;
            // The loop ticks every 100 ms and ends at endTime, as soon as progress reaches 100, or
            // on a stop request, which is reported once the threads are stopped below.
            boolean stopped = false;
            while (SystemClock.elapsedRealtime() <= endTime && progress < 100) {
                if (stopRequested) {
                    stopped = true;
                    break;
                }
                long sleepIntervalMs = 100;
                NetworkUtils.sleepSafely(sleepIntervalMs);
                if (!linkSpeedSamples.isEmpty()) {
                    linkSpeed = ((Double) linkSpeedSamples.get(linkSpeedSamples.size() - 1)).intValue();
                    if (lastLinkSpeed == 0) {
                        lastLinkSpeed = linkSpeed;
                    }
                }
                // During the first 2000 ms only the byte-count source is chosen. After that, every
                // tick takes a sample, because nextStatsTime is not moved. So useDumpFile and
                // useTrafficStat are fixed at whatever was decided before the 2 s mark.
                if (nextStatsTime > SystemClock.elapsedRealtime()) {
                    if (!dumpSamples.isEmpty()) {
                        Double avgDumpSpeed = getDumpAverageSpeed();
                        // A source is only used when its average is nonzero and below linkSpeed.
                        // linkSpeed here is the last value in linkSpeedSamples, so while that
                        // list is empty linkSpeed is 0 and neither source qualifies.
                        useDumpFile = avgDumpSpeed != 0.0 && avgDumpSpeed < linkSpeed;
                        EDebug.log("! isDumpDevFileOk -> " + useDumpFile + " (" + avgDumpSpeed + "|" + linkSpeed + ")");
                    }
                    if (!trafficStatSamples.isEmpty()) {
                        Double avgTrafficSpeed = getTrafficStatAverageSpeed();
                        useTrafficStat = avgTrafficSpeed != 0.0 && avgTrafficSpeed < linkSpeed;
                        EDebug.log("! isTrafficStatOk -> " + useTrafficStat + " (" + avgTrafficSpeed + "|" + linkSpeed + ")");
                    }
                } else {
                    long stop = SystemClock.elapsedRealtime();
                    long temp = 0;
                    Iterator iterator = trafficThreads.iterator();
                    while (iterator.hasNext()) {
                        temp += ((TrafficCounterThread) iterator.next()).bytesTransferred;
                    }
                    long totalTime = stop - startTime;
                    // bytes*8/ms gives kilobits per second, and /1000 below gives Mb/s; e.g.
                    // 12,500,000 bytes over 10,000 ms is 10,000 kbit/s, so 10.0 Mb/s. Both
                    // divisors are positive here: sampling starts at least 2000 ms after
                    // startTime, and each tick sleeps 100 ms first.
                    long liveSpeed = (temp * 8) / totalTime;
                    long bytesSinceLast = temp - lastBytes;
                    long timeSinceLast = stop - lastSampleTime;
                    speedSamples.add(Long.valueOf((8 * bytesSinceLast) / timeSinceLast));
                    long socketAvg = 0;
                    for (long sample : speedSamples) {
                        socketAvg += sample;
                    }
                    socketAvg /= speedSamples.size();
                    // The larger of the cumulative rate and the mean of the interval rates is
                    // used, then limited to ±10% of the previous value by clampSpeed.
                    double newSpeed = (liveSpeed > socketAvg ? liveSpeed : socketAvg) / 1000.0;
                    mainSpeed = clampSpeed(mainSpeed, newSpeed);
                    // When a source was chosen, its average and total replace the socket figures.
                    // The clamped value from the line above is discarded on these ticks.
                    if (useTrafficStat) {
                        temp = getTrafficStatTotalBytes();
                        mainSpeed = getTrafficStatAverageSpeed();
                        EDebug.log("=== Use numbers from TrafficStat object");
                    } else if (useDumpFile) {
                        temp = getDumpTotalBytes();
                        mainSpeed = getDumpAverageSpeed();
                        EDebug.log("=== Use numbers from DUMP file");
                    } else {
                        EDebug.log("=== Calculating based on transferred packets");
                    }
                    // Progress is time-based and is raised to the data-based share when totalMb is
                    // set. The data share uses whole MiB, because temp/1024/1024 is integer
                    // division. E.g. duration 10000 ms, 4000 ms elapsed gives 40; totalMb 50 with
                    // 30 MiB moved gives 60, so progress is 60.
                    progress = (int) ((100 * totalTime) / ((long) testDurationMs));
                    double d = totalMb;
                    if (d != -1.0) {
                        progress = Math.max((int) ((100 * (temp / 1024 / 1024)) / d), progress);
                    }
                    EDebug.log("REAL: " + progress + "% -> " + mainSpeed + " Mb/s (Total Mb:" + (((double) temp) / 1024.0 / 1024.0) + ")");
                    if (!rssiSamples.isEmpty() && rssiSamples.size() > 1) {
                        WifiManager.calculateSignalLevel(((Integer) rssiSamples.get(rssiSamples.size() - 1)).intValue(), 11);
                    }
                    boolean faked;
                    // Past 70%, if the cached internet speed beats the measured one, the shown
                    // speed ramps toward cachedSpeed, but it is never shown below the measured
                    // speed. E.g. cached 80, progress 75, measured 40: 80*75/100 = 60 is shown and
                    // faked is true.
                    if (progress > 70 && cachedSpeed != -1.0f && cachedSpeed > mainSpeed) {
                        EDebug.log("#2 - Internet speed > wifi speed AND progress > 70");
                        isUnstableWifi = true;
                        postMessage(8, new WifiSpeedTestError(5));
                        mainSpeedForUI = cachedSpeed * progress / 100.0F;
                        if (mainSpeedForUI > mainSpeed) {
                            faked = true;
                        } else {
                            mainSpeedForUI = mainSpeed;
                            faked = false;
                        }
                    } else {
                        mainSpeedForUI = mainSpeed;
                        faked = false;
                    }
                    // Past 30%, the shown speed is kept just under linkSpeed by subtracting a
                    // random value in [0, 1).
                    if (progress > 30 && linkSpeed > 0 && mainSpeedForUI > ((double) linkSpeed)) {
                        EDebug.log("#3 mainSpeedForUI > linkSpeed -> " + mainSpeedForUI + " > " + linkSpeed);
                        isUnstableWifi = true;
                        postMessage(8, new WifiSpeedTestError(5));
                        mainSpeedForUI = (double) linkSpeed - Math.random();
                        faked = true;
                    }
                    // When the shown speed was adjusted, totalBytes follows the shown speed
                    // instead of the counters. E.g. 8.0 Mb/s adds (long)(1048576)*100/1000 =
                    // 104857 bytes per tick.
                    if (faked) {
                        EDebug.log("SPEED FAKED...");
                        // Adds the bytes the shown speed would have moved during one sleep interval.
                        totalBytes += (long) (mainSpeedForUI / 8.0 * 1024.0 * 1024.0) * sleepIntervalMs / 1000L;
                    } else if (useTrafficStat) {
                        totalBytes = getTrafficStatTotalBytes();
                    } else if (useDumpFile) {
                        totalBytes = getDumpTotalBytes();
                    } else {
                        totalBytes += bytesSinceLast;
                    }
                    // The shown speed is stored as a long in thousandths of Mb/s; e.g. 12.3456
                    // becomes 12345.
                    uiSpeeds.add(Long.valueOf((long) (mainSpeedForUI * 1000.0d)));
                    double transferredMb = (((double) totalBytes) / 1024.0) / 1024.0;
                    EDebug.log("UI: " + progress + "% -> " + mainSpeedForUI + " Mb/s (Total Mb:" + transferredMb + ")");
                    EDebug.log("-----------------------");
                    postMessage(2, new Double[]{Double.valueOf((double) progress), Double.valueOf(mainSpeedForUI), Double.valueOf(transferredMb)});
                    // lastBytes takes the chosen source's total when one is in use, so the next
                    // interval delta is measured against that total. result2 reports this value as
                    // the transferred amount.
                    lastBytes = temp;
                    lastSampleTime = stop;
                    lastLinkSpeed = linkSpeed;
                }
            }
            // Each running flag is cleared before its thread is interrupted.
            this.uploadRunning = false;
            if (this.uploadThread != null) {
                this.uploadThread.interrupt();
            }
            this.downloadRunning = false;
            if (this.downloadThread != null) {
                this.downloadThread.interrupt();
            }
            stopNetDump();
            NetworkUtils.sendTestStateMessage(context, false);
            Iterator iterator2 = trafficThreads.iterator();
            while (iterator2.hasNext()) {
                ((TrafficCounterThread) iterator2.next()).stopped = true;
            }
            if (stopped) {
                postMessage(4, new WifiSpeedTestError(4));
                return;
            }
            // No speed sample exists when the loop ended within the first 2000 ms, e.g. when
            // testDurationMs is 2000 or less.
            if (speedSamples.isEmpty()) {
                postMessage(5, new WifiSpeedTestError(1));
                return;
            }
            // A linkSpeed of 0 is reported as -1. With -1, the congested check below can never
            // fire, and the unstable check fires for any positive shown speed.
            int finalLinkSpeed = linkSpeed == 0 ? -1 : linkSpeed;
            // Frequency and RSSI come from the WifiInfo read before the test, not from the end of
            // it.
            int frequency = wifiInfo.getFrequency();
            int signalStrength = wifiInfo.getRssi();
            EDebug.log("TEST:Speed: " + mainSpeed + " LinkSpeed: " + finalLinkSpeed);
            if (NetworkUtils.isWifiConnected(context)) {
                ArrayList<Integer> signalLevelSamples = new ArrayList<>();
                for (Object rssi : rssiSamples) {
                    signalLevelSamples.add(Integer.valueOf(WifiManager.calculateSignalLevel(((Integer) rssi).intValue(), 11)));
                }
                ArrayList<Long> dumpOrTrafficSamples = new ArrayList<>();
                Iterator iterator4;
                if (useTrafficStat) {
                    iterator4 = trafficStatSamples.iterator();
                    while (iterator4.hasNext()) {
                        dumpOrTrafficSamples.add(Long.valueOf(((Double[]) iterator4.next())[1].longValue()));
                    }
                } else if (useDumpFile) {
                    iterator4 = dumpSamples.iterator();
                    while (iterator4.hasNext()) {
                        dumpOrTrafficSamples.add(Long.valueOf(((Double[]) iterator4.next())[1].longValue()));
                    }
                }
                // Two results are built. result2 uses the measured mainSpeed, lastBytes and
                // speedSamples, and is the one logged. result3 uses the shown speed, totalBytes
                // and uiSpeeds, and is the one posted to the handler.
                WifiSpeedTestResult result2 = new WifiSpeedTestResult(ping, frequency, signalStrength, mainSpeed, (double) finalLinkSpeed, ((double) lastBytes) / 1024.0 / 1024.0, speedSamples, dumpOrTrafficSamples, pingToRouterSamples, linkSpeedSamples, rssiSamples, signalLevelSamples);
                WifiSpeedTestResult result3 = new WifiSpeedTestResult(ping, frequency, signalStrength, mainSpeedForUI, (double) finalLinkSpeed, ((double) totalBytes) / 1024.0 / 1024.0, uiSpeeds, dumpOrTrafficSamples, pingToRouterSamples, linkSpeedSamples, rssiSamples, signalLevelSamples);
                double linkSpeedPercentDeviation = NetworkUtils.calculatePercentDeviation(linkSpeedSamples);
                double rssiSignalPercentDeviation = NetworkUtils.calculatePercentDeviation(signalLevelSamples);
                EDebug.log("=== linkSpeedPercentDeviation: " + NetworkUtils.roundDouble(linkSpeedPercentDeviation, 2) + "% | RSSISignalPercentDeviation: " + NetworkUtils.roundDouble(rssiSignalPercentDeviation, 2) + "%");
                // Either deviation above 15 percent, or a shown speed above the link speed, flags
                // the test as unstable.
                if (((double) finalLinkSpeed) < mainSpeedForUI || linkSpeedPercentDeviation > 15.0 || rssiSignalPercentDeviation > 15.0) {
                    EDebug.log("WARNING::UNSTABLE_WIFI linkSpeed < mainSpeedForUI -> " + finalLinkSpeed + " < " + mainSpeedForUI);
                    EDebug.log("WARNING::UNSTABLE_WIFI linkSpeedPercentDeviation;RSSISignalPercentDeviation;UNSTABLE_DEVIATION_PERCENT_LIMIT -> " + linkSpeedPercentDeviation + "|" + rssiSignalPercentDeviation + "|15.0");
                    isUnstableWifi = true;
                    postMessage(8, new WifiSpeedTestError(5));
                }
                // Congested means the shown speed is under half the link speed; e.g. link 100,
                // shown 45.
                if (mainSpeedForUI < ((double) finalLinkSpeed) * 0.5d) {
                    isCongestedWifi = true;
                    postMessage(8, new WifiSpeedTestError(7));
                }
                // Slow is flagged when the cached speed reaches 80% of the shown speed or half the
                // link speed; e.g. shown 50, link 100, cached 40 meets the second test.
                if (cachedSpeed != -1.0f && (((double) cachedSpeed) >= mainSpeedForUI * 0.8d || ((double) cachedSpeed) >= ((double) finalLinkSpeed) * 0.5d)) {
                    isSlowWifi = true;
                    postMessage(8, new WifiSpeedTestError(6));
                }
                postMessage(3, result3);
                // Logging runs on the test thread after the result is posted, so the handler gets
                // the result before the scan, discovery and upload delays. run() returns, and
                // WST_FINISHED is sent, only after logging completes.
                prepareLogData(context, result2);
                return;
            }
            postMessage(5, new WifiSpeedTestError(2));
        } catch (Throwable e2) {
            this.uploadRunning = false;
            if (this.uploadThread != null) {
                this.uploadThread.interrupt();
            }
            this.downloadRunning = false;
            if (this.downloadThread != null) {
                this.downloadThread.interrupt();
            }
            NetworkUtils.sendTestStateMessage(context, false);
            postMessage(5, new WifiSpeedTestError(3, e2.getMessage()));
            EDebug.logThrowable(e2);
        } finally {
            // WST_FINISHED is sent on every exit from the try, including early returns. The return
            // before the try sends neither the started nor the finished broadcast.
            Bundle bundle2 = StringUtils.bundleOf("state", "WST_FINISHED");
            NetworkUtils.sendStateBroadcast(context, bundle2);
        }
    }
}
