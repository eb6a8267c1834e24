package app.config;

import android.content.Context;

import com.mellaren.R;

/**
 * What this build of the SDK is allowed to do and where it sends its requests. The addresses come
 * from the string settings bradania_config_url and bradania_server_url (loopback here), the YouTube
 * test's page from bradania_youtube_test_url (loopback here). This build is the free version: isFreeVersion() is
 * always true, and no key or setting changes that.
 */
public final class AppConfig {
    private static volatile AppConfig instance;

    /** Build code of the SDK variant (NetworkUtils skips roaming detection for 130). */
    public static final int code = 0;
    /** Status flag of the SDK variant (read by PassiveMeasurementThread). */
    public static final int statusFlag = 0;
    public static final String clientId = "android";
    /** Where DebugManager sends its debug backups: the server setting's /logDbg. */
    public static volatile String debugLogUrl;
    /** The server setting as the base of ApiClient's relative calls (userLocation). */
    public static volatile String serverRoot;

    public String configUrl;
    public String serverUrl;
    public String loggerUrl;
    public String logsServerUrl;
    public String serversUrl;
    /** Where UpnpProbe sends its SSDP search (the router's multicast group in the field). */
    public String upnpSearchHost;
    public int upnpSearchPort = 1900;
    /** The page the YouTube test loads (BradaniaSDK.startYoutubeTest). */
    public String youtubeTestUrl;

    public boolean enabled = true;
    public boolean allowCellular = true;
    public boolean backgroundAllowed = true;
    public boolean passiveAllowed = true;
    public boolean isPassiveAllowed = true;
    public boolean passiveWorkerPermitted = true;
    public boolean isProbeAllowed = true;
    public boolean alarmPermitted = true;
    public boolean isLoggingAllowed = true;
    public boolean logCAllowed = true;
    public boolean logsSendingAllowed = true;
    public boolean sendAllowed = true;
    public boolean wifiOnlyTests = false;
    public boolean testsWithWifiConnectionOnly = false;
    public boolean lowBandwidthTestsOnly = false;
    public boolean outdoorEnabled = false;
    public boolean outdoorDetectionEnabled = false;
    public boolean indoorOutdoorEnabled = false;

    /** The tests the free version offers: the basic speed test, passive measurement, YouTube. */
    public static final class Permissions {
        public final boolean passiveAllowed = true;
        public final boolean speedTestAllowed = true;
        public final boolean youtubeTestAllowed = true;
    }

    private static final Permissions permissions = new Permissions();

    private AppConfig(Context context) {
        configUrl = context.getString(R.string.bradania_config_url);
        serverUrl = context.getString(R.string.bradania_server_url);
        loggerUrl = serverUrl;
        debugLogUrl = serverUrl + "/logDbg";
        serverRoot = serverUrl + "/";
        logsServerUrl = serverUrl;
        serversUrl = serverUrl + "/servers";
        upnpSearchHost = context.getString(R.string.bradania_upnp_search_host);
        youtubeTestUrl = context.getString(R.string.bradania_youtube_test_url);
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static AppConfig fromContext(Context context) {
        return getInstance(context);
    }

    public static AppConfig getSettings(Context context) {
        return getInstance(context);
    }

    public static Permissions getPermissions(Context context) {
        return permissions;
    }

    public boolean isIndoorOutdoorReportingEnabled() {
        return indoorOutdoorEnabled;
    }

    public static boolean isFreeVersion() {
        return true;
    }

    public static boolean isFreeMode() {
        return isFreeVersion();
    }
}
