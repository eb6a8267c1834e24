/*
 * Fetches the speed-test server list from a configured endpoint and picks one server. The URL
 * comes from app settings unless the config supplies one, and it gets packageName, mnc and
 * activeConnection query parameters; the request body carries the user id, client id and location.
 * findBestServer posts this request and passes a successful list to pickFastest. pickFastest pings
 * the candidates, fills in the operator name off Wi-Fi and refines the location for
 * loadingtest.com domains. requestServerList builds the same request but returns the raw response.
 */
package speedtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.config.AppConfig;
import app.debug.ConfigUtils;
import app.debug.NetworkUtils;
import app.debug.SdkPreferences;
import app.events.SdkUtils;
import app.jobs.CityNames;
import api.ApiClient;
import passive.measure.PhoneUtils;
import speedtest.handlers.StringUtils;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.Model.Client;
import com.bradania.android.sdk.Public.Model.Location;
import com.bradania.android.sdk.Public.Model.UserObject;
import com.bradania.android.sdk.Public.Model.UserObjectWrapper;
import com.bradania.android.sdk.Public.Server;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Запрос списка серверов для SpeedTest и выбор лучшего из них.
 *
 * {@link #findBestServer} запрашивает список серверов и выбирает сервер с минимальным
 * пингом.
 *
 * {@link #requestServerList} возвращает сырой ответ со списком серверов.
 */
public abstract class ServerSelector {

    /**
     * Из списка кандидатов выбирает сервер с минимальным пингом. Если кандидат единственный — сразу его.
     */
    public static Server pickFastest(Context context, List<Server> servers) {
        // A single candidate is returned without pinging; an empty list leaves best null, so every
        // step below is skipped and null is returned.
        Server best = servers.size() == 1 ? servers.get(0) : null;
        if (servers.size() != 1) {
            // Ceiling for an acceptable ping: only results strictly between 0 and 100000 compete,
            // and the first server with the lowest value wins ties.
            long minPing = 100000L;
            for (Server server : servers) {
                // The minimum is truncated to int, so a sub-millisecond result such as 0.6 becomes
                // 0 and is rejected along with failed pings.
                int pr = (int) SdkUtils.runPingCommand(server.Domain, 3, 2).min;
                if (pr > 0 && pr < minPing) {
                    best = server;
                    minPing = pr;
                }
            }
        }

        // Вне Wi-Fi подставляем имя оператора как ISP.
        if (best != null && !NetworkUtils.isWifiConnected(context)) {
            TelephonyManager telMgr = PhoneUtils.getInstance().getTelephonyManager(context);
            if (telMgr != null) {
                // Overwrites UserISP on the chosen Server object itself.
                best.UserISP = telMgr.getNetworkOperatorName();
            }
        }

        // Для серверов loadingtest.com уточняем город и страну через /cdn-cgi/trace.
        if (best != null && best.Domain.contains("loadingtest.com")) {
            try {
                String domain = best.Domain;
                String body = ApiClient.getInstance().service
                        .fetchUrl("https://" + domain + "/cdn-cgi/trace").execute().body();
                HashMap<String, String> trace = new HashMap<>();
                // Parses the trace body as key=value lines. A line whose value contains "=" splits
                // into more than two parts and is dropped; for example "colo=ABC" stores colo ->
                // ABC.
                String[] lines = body.split("\\r?\\n");
                for (String line : lines) {
                    String[] parts = line.split("=");
                    if (parts.length == 2) trace.put(parts[0], parts[1]);
                }
                String colo = trace.get("colo");
                String loc = trace.get("loc");
                // Without a colo entry nothing changes. A missing loc falls back to the country
                // mapped from the colo code. City is set first, so a failure in the country steps
                // still leaves City updated.
                if (colo != null) {
                    String city = CityNames.cityByColo.get(colo);
                    if (loc == null) loc = CityNames.countryByColo.get(colo);
                    best.Location_2.City = city;
                    Locale locale = new Locale("", loc);
                    // The country name is rendered in English from the region code, whatever the
                    // device locale.
                    String country = locale.getDisplayCountry(new Locale("en"));
                    best.Location_2.Country = country;
                    best.Location_2.CountryCode = loc;
                }
            } catch (Exception e) {
                // оставляем дефолтную мету из ответа
            }
        }

        return best;
    }

    /**
     * Отправляет userId/clientId/location и возвращает сырой Response со списком
     * серверов (без выбора), либо null при ошибке.
     */
    public static Response requestServerList(Context context) {
        // The settings URL is the default; a non-null servers URL from the config replaces it.
        String api = AppConfig.getSettings(context).serversUrl;
        Config config = ConfigUtils.getConfig2(context, null);
        if (config != null && config.getServersUrl(context) != null) {
            api = config.getServersUrl(context);
        }

        String userId = SdkPreferences.getInstance(context).getUserIdString();
        Client client = new Client(AppConfig.clientId);
        Location location = new Location(context);
        UserObject userObject = new UserObject(userId, client, location);
        UserObjectWrapper wrapper = new UserObjectWrapper(userObject);

        // Query-параметры: packageName + mnc + activeConnection
        String string = StringUtils.builderWith(api, "?packageName=").append(context.getPackageName()).toString();
        TelephonyManager telephonyManager = PhoneUtils.getInstance().getTelephonyManager(context);
        // Without a telephony manager the URL carries only packageName; mnc is added only for a
        // non-empty operator code.
        if (telephonyManager != null) {
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null && !networkOperator.isEmpty()) {
                string = StringUtils.withParam(string, "&mnc=", networkOperator);
            }
            string = StringUtils.builderWith(string, "&activeConnection=")
                    .append(NetworkUtils.getNetworkGeneration(context, telephonyManager)).toString();
        }

        try {
            // Returns the response whatever its status; only an exception while building or
            // executing the call yields null.
            Call<List<Server>> call = ApiClient.getInstance().service.postRequest(string, wrapper);
            Response<List<Server>> response = call.execute();
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Возвращает лучший сервер для SpeedTest (минимальный пинг), либо null.
     * Если ответ с ошибкой содержит "ISP mismatch" — возвращает пустой Server.
     */
    public static Server findBestServer(Context context) {
        // Builds the same URL and body as requestServerList.
        String api = AppConfig.getSettings(context).serversUrl;
        Config config = ConfigUtils.getConfig2(context, null);
        if (config != null && config.getServersUrl(context) != null) {
            api = config.getServersUrl(context);
        }

        String userId = SdkPreferences.getInstance(context).getUserIdString();
        Client client = new Client(AppConfig.clientId);
        Location location = new Location(context);
        UserObject userObject = new UserObject(userId, client, location);
        UserObjectWrapper wrapper = new UserObjectWrapper(userObject);

        // Query-параметры: packageName + mnc + activeConnection
        String string = StringUtils.builderWith(api, "?packageName=")
                .append(context.getPackageName()).toString();
        TelephonyManager telephonyManager = PhoneUtils.getInstance().getTelephonyManager(context);
        if (telephonyManager != null) {
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null && !networkOperator.isEmpty()) {
                string = StringUtils.withParam(string, "&mnc=", networkOperator);
            }
            string = StringUtils.builderWith(string, "&activeConnection=")
                    .append(NetworkUtils.getNetworkGeneration(context, telephonyManager)).toString();
        }

        try {
            Call<List<Server>> call = ApiClient.getInstance().service.postRequest(string, wrapper);
            Response<List<Server>> response = call.execute();
            // A successful body goes straight to pickFastest; an empty list there gives null.
            if (response.isSuccessful()) {
                return pickFastest(context, response.body());
            }
            // Error response — check message for "ISP mismatch"
            String errStr = response.errorBody().string();
            if (errStr.contains("ISP mismatch")) {
                // Returned only for an error response that contains this text; any other error
                // text falls through to null.
                return new Server();   // empty server signals ISP mismatch
            }
        } catch (Exception ignored) {}
        return null;
    }
}
