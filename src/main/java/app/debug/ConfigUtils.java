/*
 * Loads and caches the remote configuration and the server list in SdkPreferences, and builds the
 * device query parameters sent with the config request. getConfig2 reads the stored config and
 * calls fetchConfigFromServer when the config is stale or missing. fetchConfigFromServer builds
 * its URL from buildRequestParams and writes the result, its request time and any 404 mark back
 * into preferences. getServerList and fetchServerList do the same for the server list, with a
 * fixed one-day lifetime. The static lastFetchTime is shared by every caller and limits config
 * downloads to one attempt per 60 s.
 */
package app.debug;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiClient;
import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.ServerInfo;
import com.bradania.android.sdk.Public.Model.ServersPickModel;
import geo.LocationUtils;
import gps.GpsUtils;
import passive.measure.PhoneUtils;
import okhttp3.HttpUrl;
import androidx.core.content.ContextCompat;
import retrofit2.Response;
import app.config.AppConfig;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class ConfigUtils {

    /**
     * Minimum gap in ms between two config download attempts, checked against lastFetchTime in
     * fetchConfigFromServer.
     */
    private static final long MIN_FETCH_INTERVAL = 60000;
    /**
     * Wall-clock ms of the last config download attempt. It is set before the request runs, so a
     * failed attempt also blocks the next one for 60 s.
     */
    public static long lastFetchTime = 0;

    /**
     * Downloads the server list synchronously on the calling thread. On a non-null body it stamps
     * the request time and stores the list as JSON under the key that getServerList reads. A
     * failed serialization is ignored and the list is still returned. An exception from the
     * request gives null, and so does an empty body.
     */
    public static List fetchServerList(@NonNull Context context) {
        List<ServerInfo> result = null;
        try {
            Response<List<ServerInfo>> response = ApiClient.getInstance().api.getServerList("https://sdkconfig.speedcheckerapi.com/alt-server-list.json").execute();
            result = response.body();

            if (result != null) {
                // The timestamp is written before the JSON, so it is set even when serialization
                // then fails.
                SdkPreferences.getInstance(context).putLongPref(System.currentTimeMillis(), "ServerListLastRequestTime");
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(result);
                    SdkPreferences.getInstance(context).putStringPref("ServerListConfigKey", json);
                } catch (Throwable ignored) {
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Returns the cached server list while it is under a day old, else fetches a new one. A failed
     * refresh falls back to the stale cache. With no usable cache, the fetch result is returned,
     * and it may be null. Cached JSON that fails to parse counts as no cache.
     */
    @Nullable
    public static List getServerList(@NonNull Context context) {
        List<ServerInfo> cacheServerList = null;
        SdkPreferences prefs = SdkPreferences.getInstance(context);

        try {
            String cachedJson = prefs.getStringPref("ServerListConfigKey", "");
            if (!cachedJson.isEmpty()) {
                // The token supplies the generic List<ServerInfo> type, so Gson builds ServerInfo
                // elements rather than maps.
                Type type = new ServerListTypeToken(prefs).getType();
                cacheServerList = new Gson().fromJson(cachedJson, type);
            }
        } catch (Throwable ignored) {
        }

        List<ServerInfo> serverList = null;

        if (cacheServerList != null) {
            long lastRequestServerListTime = SdkPreferences.getInstance(context).getLongPref(0L, "ServerListLastRequestTime");
            // 1000*60*60*24 is 86,400,000 ms, one day. Example: a list stored at time T is
            // refreshed on any call after T+24 h.
            if (lastRequestServerListTime + 1000 * 60 * 60 * 24 < System.currentTimeMillis()) {
                EDebug.l("ConfigUtils::getConfig(): Old server list. Need to refresh");
                serverList = fetchServerList(context);
                if (serverList == null) serverList = cacheServerList;
            } else {
                serverList = cacheServerList;
            }
        } else {
            serverList = fetchServerList(context);
        }

        return serverList;
    }

    /**
     * Sends a HEAD request and reads the SC-Settings response header, a ';'-separated list whose
     * dd, pd and ud entries carry comma-separated integer server IDs. Example: "dd:3,7;pd:2" gives
     * downloadServers [3,7] and pingServers [2], and uploadServers keeps the model's default. Any
     * failure, such as a missing header or a non-number, is swallowed, and the model is returned
     * with whatever lists were filled before it.
     */
    @NonNull
    public static ServersPickModel pickServers() {
        ServersPickModel servers = new ServersPickModel();
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://uk.loadingtest.com/image1.jpg?ts=check&sdk=4.2.282");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            // Opening and closing the stream performs the request; the reply's headers are then
            // available.
            connection.getInputStream().close();
            String settings = connection.getHeaderField("SC-Settings");
            String[] settingsArr = settings.split(";");
            String[] values;
            for (String setting : settingsArr) {
                if (setting.startsWith("dd")) {
                    // substring(3) skips the two-letter tag and its separator. A repeated tag
                    // replaces the earlier list, because a new list is created each time.
                    values = setting.substring(3).split(","); // getting value after dd:
                    servers.downloadServers = new ArrayList<>();
                    // Adding value to server model
                    for (int i = 0; i < values.length; i++) {
                        servers.downloadServers.add(Integer.parseInt(values[i]));
                    }
                }
                if (setting.startsWith("pd")) {
                    values = setting.substring(3).split(","); // getting value after pd:
                    servers.pingServers = new ArrayList<>();
                    // Adding value to server model
                    for (int i = 0; i < values.length; i++) {
                        servers.pingServers.add(Integer.parseInt(values[i]));
                    }
                }
                if (setting.startsWith("ud")) {
                    values = setting.substring(3).split(","); // getting value after ud:
                    servers.uploadServers = new ArrayList<>();
                    // Adding value to server model
                    for (int i = 0; i < values.length; i++) {
                        servers.uploadServers.add(Integer.parseInt(values[i]));
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return servers;
    }

    /**
     * Fixed fallback server with ID 0, built as a new object on every call.
     */
    @NonNull
    public static ServerInfo defaultServerInfo() {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.ID = 0;
        serverInfo.download ="https://uk.loadingtest.com" ;
        serverInfo.upload = "https://uk.loadingtest.com/upload.php?" ;
        serverInfo.ping = "https://uk.loadingtest.com/latency.gif?" ;
        serverInfo.Server = "Cloudflare";
        return serverInfo;
    }

    /**
     * Returns the cached config and refreshes it once it is older than its own check interval.
     * With no cache, it downloads only if the last "not found" mark is over a day old. A refresh
     * that returns null (on the main thread, within 60 s of the last attempt, or on a failed
     * request) keeps the cached config. When the result is non-null, its location helper limits
     * are copied into preferences on every call.
     */
    public static Config getConfig2(@NonNull Context context, @Nullable Location location) {
        Config config = null;
        try {
            // The application context is used for every later preference and network call.
            context = context.getApplicationContext();
            config = SdkPreferences.getInstance(context).getGeofenceConfig();

            if (config != null) {
                EDebug.l("ConfigUtils::getConfig(): Load Config from the SharedPref");
                long lastRequestTime = SdkPreferences.getInstance(context).getLongPref(0L, "SPROBE_CONFIG_LAST_REQUEST_TIME_KEY");

                EDebug.l("PREF:getConfigLastRequestTime: %d", new Object[]{lastRequestTime});

                // getCheckInterval is in seconds. Example: 3600 refreshes once an hour has passed
                // since the last successful download.
                if (lastRequestTime + config.getCheckInterval() * 1000L < System.currentTimeMillis()) {
                    EDebug.l("ConfigUtils::getConfig(): Old config. Need to refresh");
                    Config refreshed = fetchConfigFromServer(context, location);
                    if (refreshed != null) config = refreshed;
                }
            } else {
                EDebug.l("ConfigUtils::getConfig(): Load Config from the server");

                SdkPreferences prefs = SdkPreferences.getInstance(context);
                EDebug.l("PREF:getConfigNotFoundLastTimestamp");
                long notFoundTime = prefs.getLongPref(0L, "SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY");
                long nextNotFoundOfProjectCheck = notFoundTime + (1000L * 60 * 60 * 24);

                // The mark is written only on a 404. With no mark, the default 0 makes this check
                // pass, so a download is tried.
                if (nextNotFoundOfProjectCheck < System.currentTimeMillis()) {
                    config = fetchConfigFromServer(context, location);
                }
            }

        } catch (Exception e) {
            // A failure here is logged, and config keeps whatever was loaded before it.
            EDebug.l(e);
        }

        try {
            if (config != null) {
                // The helper limits are stored under the LOCATION_HELPER_* keys: timeout and valid
                // time as longs, the two accuracies as ints.
                if (config.getSettings() != null && config.getSettings().getLocationHelper() != null) {
                    int minAccuracy = config.getSettings().getLocationHelper().getMinAccuracy(context);
                    int maxAccuracy =  config.getSettings().getLocationHelper().getMaxAccuracy(context);
                    int maxValidTimeMs = config.getSettings().getLocationHelper().getMaxValidTimeMs(context);
                    int timeout = config.getSettings().getLocationHelper().getLocationTimeout(context);
                    SdkPreferences.getInstance(context.getApplicationContext()).putLongPref(timeout, "LOCATION_HELPER_TIMEOUT");
                    SdkPreferences.getInstance(context.getApplicationContext()).putIntPref(minAccuracy, "LOCATION_HELPER_MIN_VALID_ACCURACY");
                    SdkPreferences.getInstance(context.getApplicationContext()).putIntPref(maxAccuracy, "LOCATION_HELPER_MAX_VALID_ACCURACY");
                    SdkPreferences.getInstance(context.getApplicationContext()).putLongPref(maxValidTimeMs, "LOCATION_HELPER_VALID_TIME_MS");
                }
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return config;
    }

    /**
     * Resolves the result upload URL from the current config through getConfig2, which may start a
     * network refresh. On the main thread fetchConfigFromServer refuses to run, so only the cache
     * is used there. Returns null when any level is missing or the URL is empty.
     */
    @Nullable
    public static String getSendingResultsUrl(@NonNull Context context) {
        try {
            Config config = ConfigUtils.getConfig2(context, null);
            if (config != null
                    && config.getSettings() != null
                    && config.getSettings().getSendingResults() != null
                    && config.getSettings().getSendingResults().getUrl(context) != null
                    && !config.getSettings().getSendingResults().getUrl(context).isEmpty()) {
                return config.getSettings().getSendingResults().getUrl(context);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return null;
    }

    /**
     * Builds the query parameters for the config download: sharing and battery flags, build
     * strings, stored identifiers, per-SIM operator codes, location and GPS state, package,
     * version, unique ID, mobile data used and debug counters. Every value is a String, and
     * optional keys with no data are left out.
     */
    @NonNull
    public static HashMap buildRequestParams(@NonNull Context context, @Nullable String countryCode) {
        HashMap params = new HashMap();
        // Foreground location counts only when both fine and coarse access are granted.
        final boolean isLocationEnabled = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        // Android Q added a separate background permission; earlier versions reuse the foreground
        // result.
        final Boolean isAlwaysLocationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED :
                isLocationEnabled;

        boolean backgroundNetworkTests = SdkPreferences.getInstance(context).getBackgroundNetworkTests();
        params.put("DataSharing", backgroundNetworkTests ? "1" : "0");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isBackgroundOptimizationOff =pm.isIgnoringBatteryOptimizations(context.getPackageName());

        // bo is 1 when the app is exempt from battery optimizations.
        params.put("bo", String.valueOf(isBackgroundOptimizationOff ? 1 : 0));

        params.put("Manufacturer", Build.MANUFACTURER);
        params.put("Model", Build.MODEL);
        params.put("Hardware", Build.HARDWARE);

        final String msisdn = SdkPreferences.getInstance(context).getMsisdn();
        final String userId = SdkPreferences.getInstance(context).getUserIdString();

        if (!msisdn.isEmpty()) {
            params.put("MSISDN", msisdn);
        }

        if (!userId.isEmpty()) {
            params.put("UserID", userId);
        }

        if(countryCode != null) {
            params.put("cc", countryCode);
        }

        PhoneUtils.getInstance();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            PhoneUtils.getInstance();
            Context applicationContext = context.getApplicationContext();
            // One manager per active subscription, or the default one if there are none
            List<TelephonyManager> managers = new ArrayList<>();
            // Each active subscription gets its own manager from createForSubscriptionId. With
            // none, the default manager is used alone, so UsedSims is at least 1.
            HashSet subscriptionIds = PhoneUtils.getSubscriptionIds();
            if (subscriptionIds.size() > 0) {
                TelephonyManager baseManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                for (Integer subscriptionId : (HashSet<Integer>) subscriptionIds) {
                    managers.add(baseManager.createForSubscriptionId(subscriptionId.intValue()));
                }
            } else {
                managers.add((TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE));
            }

            String defaultSubNetworkOperator = tm.getNetworkOperator();
            String defaultSubSimOperator = tm.getSimOperator();

            String networkOperatorMob = null;
            String simOperatorMob = null;

            // Find mobile operator
            for (TelephonyManager manager : managers) {
                // The loop stops at the first manager whose SIM operator differs, ignoring case,
                // from the default SIM operator. Each manager before it overwrites
                // defaultSubNetworkOperator with its own network operator. Example: default SIM A
                // and managers with SIMs [A, B]: the first sets nso's network part, the second
                // breaks, and vso becomes B's pair. With no break, vso holds the last manager's
                // values.
                networkOperatorMob = manager.getNetworkOperator();
                simOperatorMob = manager.getSimOperator();

                if (simOperatorMob != null) {
                    if (!simOperatorMob.equalsIgnoreCase(defaultSubSimOperator)) {
                        break;
                    }
                }
                defaultSubNetworkOperator = networkOperatorMob;
            }

            // Operators from mobile sim
            if (networkOperatorMob != null && simOperatorMob != null) {
                params.put("vso", networkOperatorMob + "-" + simOperatorMob);
            }

            // Operators from selected subscribedID
            if (defaultSubNetworkOperator != null && defaultSubSimOperator != null) {
                params.put("nso", defaultSubNetworkOperator + "-" + defaultSubSimOperator);
            }

            // UsedSims counts the managers built above; PhoneCount is the device's slot count.
            params.put("UsedSims", String.valueOf(managers.size()));
            params.put("ActiveConnection", NetworkUtils.getNetworkGeneration(context, tm));
            params.put("PhoneCount", String.valueOf(tm.getPhoneCount()));
        }

        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        final boolean isGpsEnabled = GpsUtils.isGpsEnabled(locationManager);

        String packageName = context.getApplicationContext().getPackageName();
        String uniqueId = SdkPreferences.getInstance(context).getUniqueId();
        DebugCounters counters = DebugManager.getInstance().getDebugCounters(context);

        // When no counters exist, each part defaults to "0-0-0", so cnt always has three
        // '#'-separated groups.
        String sent = "0-0-0";
        String cleared = "0-0-0";
        String db = "0-0-0";

        if(counters != null)
        {
            sent = counters.objSent2params();
            db = counters.objDb2params();
            cleared = counters.objDbClear2params();
        }

        Float mb = null;

        try {
            // If the read throws, mb stays null and the mb key is omitted.
            mb = SdkPreferences.getInstance(context).getFloatPref("SPROBE_USED_MB_MOBILE_CONNECTION_KEY");
            mb = NetworkUtils.roundFloat(mb, 2);
        } catch (Exception e) {
            EDebug.l(e);
        }

        // loc
        int locationState = isLocationEnabled ? 1 : 0;
        // Background access gives 2 whatever the foreground grants. Below Android Q location
        // access is background access, so loc starts with 2 there once it is granted. Example:
        // "2-1" means background allowed, GPS on.
        if (isAlwaysLocationEnabled) {
            locationState = 2;
        }
        int gpsState = isGpsEnabled ? 1 : 0;
        params.put("loc", locationState + "-" + gpsState);

        params.put("pn", packageName);
        // The same version string appears in the pickServers request URL.
        params.put("v", "4.2.282");
        params.put("u", uniqueId);

        if(mb != null) {
            params.put("mb", mb.toString());
        }

        StringBuilder sb = new StringBuilder();
        sb.append(sent);
        sb.append("#");
        sb.append(db);
        sb.append("#");
        sb.append(cleared);

        params.put("cnt", sb.toString());

        return params;
    }

    /**
     * Returns null without a request for a null context, on the main thread, or within
     * MIN_FETCH_INTERVAL of the previous attempt. On success it stores the request time and the
     * config JSON under SPROBE_GEOFENCE_CONFIG_KEY. A 404 with no body stores the not-found time
     * that getConfig2 uses to wait a day.
     */
    @Nullable
    public static Config fetchConfigFromServer(@NonNull Context context, @Nullable Location currentLocation) {
        if (context == null) {
            EDebug.l("ConfigUtils::getConfigFromTheServer(): context == null");
            return null;
        }

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            EDebug.l("ConfigUtils::getConfigFromTheServer(): CONFIG DOWNLOAD IN UI THREAD!");
            return null;
        }

        if (System.currentTimeMillis() - lastFetchTime < MIN_FETCH_INTERVAL) {
            EDebug.l("ConfigUtils::Skip load config too often");
            return null;
        }

        context = context.getApplicationContext();

        // This is stamped before the request, so failures count toward the limit too. Example: a
        // failure at time T blocks retries until T+60 s.
        lastFetchTime =  System.currentTimeMillis();

        Config config = null;

        try {
            String url = AppConfig.fromContext(context).configUrl;

            // If building the parameters fails, the request goes to the bare configured URL,
            // because url is only replaced after the loop.
            try {
                String country = LocationUtils.getCountryCode(context, currentLocation);
                HashMap params = buildRequestParams(context, country);

                if (!params.isEmpty()) {
                    HttpUrl.Builder builderFinal = HttpUrl.parse(url).newBuilder(url);

                    for (Object paramKey : params.keySet()) {
                        // Each parameter is added as an encoded query parameter.
                        builderFinal.addQueryParameter(paramKey.toString(), (String) params.get(paramKey));
                    }

                    url = builderFinal.build().toString();
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            Response<Config> response = ApiClient.getInstance().api.getConfig(url).execute();
            config = response.body();

            if(config == null) {
                EDebug.l("ConfigUtils::getConfigFromTheServer():config == null");
                // Only a 404 sets the not-found mark. Other failures leave it unset, so getConfig2
                // retries them without the one-day wait, subject only to the 60 s limit.
                if (response.code() == 404) {
                    SdkPreferences.getInstance(context).putLongPref(System.currentTimeMillis(), "SPROBE_CONFIG_NOT_FOUND_LAST_TIMESTAMP_KEY");
                }
            } else {
                SdkPreferences pref = SdkPreferences.getInstance(context);

                long configLastRequestTime = System.currentTimeMillis();

                EDebug.l("PREF:setConfigLastRequestTime: %d", new Object[]{configLastRequestTime});
                pref.putLongPref(configLastRequestTime, "SPROBE_CONFIG_LAST_REQUEST_TIME_KEY");

                SdkPreferences geofencePref = SdkPreferences.getInstance(context);
                try {
                    String configJson = new Gson().toJson(config);
                    EDebug.l("PREF:setGeofenceConfig: %s", new Object[]{configJson});
                    geofencePref.putStringPref("SPROBE_GEOFENCE_CONFIG_KEY", configJson);
                } catch (Throwable e) {
                    SdkPreferences.logError(e);
                }
            }

        } catch (Exception e) {
            // A request error gives null and writes nothing, apart from lastFetchTime set above.
            EDebug.l(e);
            return null;
        }

        return config;

    }
}
