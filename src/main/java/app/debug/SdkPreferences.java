/*
 * Stores and reads the SDK's settings, identifiers, counters and cached objects as key/value pairs
 * in the app's default SharedPreferences. Typed get/put helpers sit under higher-level accessors
 * that add defaults, generate missing values, migrate stored types or decode JSON with Gson. One
 * process-wide instance comes from getInstance and holds the application context that every
 * accessor reads. A static filter reduces a measurement JSON object to allowed per-subscription
 * fields. sendIssueReport posts a JSON string to the configured server and retries on failure.
 */
package app.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;

import app.config.AppConfig;

import java.io.DataOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the SDK's settings in the default SharedPreferences. Every accessor goes
 * through the context field, so that field must be set before any of them is called.
 */
public final class SdkPreferences {
    /**
     * Assigned once, inside the class-locked getInstance; volatile so a write made there is seen
     * by threads that read the field directly.
     */
    public static volatile SdkPreferences instance;
    public static SdkPreferences cachedInstance;
    /**
     * Public and mutable. The no-argument constructor leaves it null, so a caller must assign it
     * before using any accessor.
     */
    public Context context;

    /**
     * getInstance uses this constructor and assigns the application context right after.
     */
    public SdkPreferences() {
    }

    /**
     * Keeps the exact context passed in. If it is an Activity, this object holds a reference to it
     * for as long as the object lives.
     */
    public SdkPreferences(Context context) {
        this.context = context;
    }

    public SdkPreferences(Context context, int mode) {
        // Mode 2 keeps the given context, every other mode uses the application context.
        if (mode != 2) {
            // The application context lives for the whole process, so holding it does not tie this
            // object to a shorter-lived component.
            this.context = context.getApplicationContext();
            return;
        }
        this.context = context;
    }

    public static Context getContext(SdkPreferences sdkPreferences) {
        return sdkPreferences.context;
    }

    /**
     * Builds a new object and leaves the input unchanged. For example,
     * {"StartTimestamp":1,"Subscriptions":{"subId_1":{"MCC":250,"Foo":3},"slot0":{}}} becomes
     * {"StartTimestamp":1,"Subscriptions":{"subId_1":{"MCC":250}}}. The result is an empty object
     * when no subscription keeps any field, or when any exception occurs. The call dereferences
     * sdkPreferences before the try block, so a null first argument throws instead of returning an
     * empty object.
     */
    public static JSONObject filterSubscriptions(SdkPreferences sdkPreferences, JSONObject jSONObject) {
        sdkPreferences.getClass();
        JSONObject jSONObject2 = new JSONObject();
        try {
            // Without a Subscriptions key, nothing is collected, so the method returns an empty
            // object below.
            if (jSONObject.has("Subscriptions")) {
                JSONObject jSONObjectSubscriptions = jSONObject.getJSONObject("Subscriptions");
                // With org.json, names() returns null for an empty Subscriptions object. The loop
                // then throws, the catch block handles it, and the result is the same empty object
                // as when nothing matches.
                JSONArray jSONArrayNames = jSONObjectSubscriptions.names();
                for (int i = 0; i < jSONArrayNames.length(); i++) {
                    String string = jSONArrayNames.getString(i);
                    // Only entries whose key starts with subId_ are read. Every other key under
                    // Subscriptions is skipped and never copied.
                    if (string.startsWith("subId_")) {
                        JSONObject jSONObject3 = jSONObjectSubscriptions.getJSONObject(string);
                        JSONObject jSONObject4 = new JSONObject();
                        // Each allowed field is copied only if present, using the typed getter for
                        // that field. A value the getter cannot convert throws, and the catch
                        // block then discards the whole result, not just that field.
                        if (jSONObject3.has("MCC")) {
                            jSONObject4.put("MCC", jSONObject3.getInt("MCC"));
                        }
                        if (jSONObject3.has("MNC")) {
                            jSONObject4.put("MNC", jSONObject3.getInt("MNC"));
                        }
                        if (jSONObject3.has("LAC")) {
                            jSONObject4.put("LAC", jSONObject3.getInt("LAC"));
                        }
                        if (jSONObject3.has("TAC")) {
                            jSONObject4.put("TAC", jSONObject3.getInt("TAC"));
                        }
                        if (jSONObject3.has("CellID")) {
                            jSONObject4.put("CellID", jSONObject3.getInt("CellID"));
                        }
                        if (jSONObject3.has("NetworkType")) {
                            jSONObject4.put("NetworkType", jSONObject3.getString("NetworkType"));
                        }
                        if (jSONObject3.has("CellBandwidths")) {
                            jSONObject4.put("CellBandwidths", jSONObject3.getString("CellBandwidths"));
                        }
                        if (jSONObject3.has("ActiveConnType")) {
                            jSONObject4.put("ActiveConnType", jSONObject3.getString("ActiveConnType"));
                        }
                        if (jSONObject3.has("ChNumber")) {
                            jSONObject4.put("ChNumber", jSONObject3.getInt("ChNumber"));
                        }
                        if (jSONObject3.has("NetworkOperator")) {
                            jSONObject4.put("NetworkOperator", jSONObject3.getString("NetworkOperator"));
                        }
                        if (jSONObject3.has("NetworkOperatorName")) {
                            jSONObject4.put("NetworkOperatorName", jSONObject3.getString("NetworkOperatorName"));
                        }
                        if (jSONObject3.has("SimOperator")) {
                            jSONObject4.put("SimOperator", jSONObject3.getString("SimOperator"));
                        }
                        if (jSONObject3.has("NetworkCountryIso")) {
                            jSONObject4.put("NetworkCountryIso", jSONObject3.getString("NetworkCountryIso"));
                        }
                        if (jSONObject3.has("SimCountryIso")) {
                            jSONObject4.put("SimCountryIso", jSONObject3.getString("SimCountryIso"));
                        }
                        if (jSONObject3.has("PhoneType")) {
                            jSONObject4.put("PhoneType", jSONObject3.getString("PhoneType"));
                        }
                        if (jSONObject3.has("Roaming")) {
                            jSONObject4.put("Roaming", jSONObject3.getBoolean("Roaming"));
                        }
                        if (jSONObject3.has("PS_Connected")) {
                            jSONObject4.put("PS_Connected", jSONObject3.getInt("PS_Connected"));
                        }
                        if (jSONObject3.has("PS_Connecting")) {
                            jSONObject4.put("PS_Connecting", jSONObject3.getInt("PS_Connecting"));
                        }
                        if (jSONObject3.has("PS_Disconnected")) {
                            jSONObject4.put("PS_Disconnected", jSONObject3.getInt("PS_Disconnected"));
                        }
                        if (jSONObject3.has("PS_Suspended")) {
                            jSONObject4.put("PS_Suspended", jSONObject3.getInt("PS_Suspended"));
                        }
                        if (jSONObject3.has("PS_Unknown")) {
                            jSONObject4.put("PS_Unknown", jSONObject3.getInt("PS_Unknown"));
                        }
                        if (jSONObject3.has("CellList")) {
                            // CellList is copied as a whole nested object. Unlike the other
                            // fields, its contents are not filtered.
                            jSONObject4.put("CellList", jSONObject3.getJSONObject("CellList"));
                        }
                        if (jSONObject3.has("out_of_serv_state_num")) {
                            jSONObject4.put("out_of_serv_state_num", jSONObject3.getInt("out_of_serv_state_num"));
                        }
                        if (jSONObject3.has("out_of_serv_state_tim")) {
                            jSONObject4.put("out_of_serv_state_tim", jSONObject3.getInt("out_of_serv_state_tim"));
                        }
                        if (jSONObject3.has("in_serv_state_tim")) {
                            jSONObject4.put("in_serv_state_tim", jSONObject3.getInt("in_serv_state_tim"));
                        }
                        if (jSONObject3.has("emerg_only_state_tim")) {
                            jSONObject4.put("emerg_only_state_tim", jSONObject3.getInt("emerg_only_state_tim"));
                        }
                        if (jSONObject3.has("power_off_state_tim")) {
                            jSONObject4.put("power_off_state_tim", jSONObject3.getInt("power_off_state_tim"));
                        }
                        if (jSONObject3.has("MTC_Num")) {
                            jSONObject4.put("MTC_Num", jSONObject3.getInt("MTC_Num"));
                        }
                        if (jSONObject3.has("MOC_Num")) {
                            jSONObject4.put("MOC_Num", jSONObject3.getInt("MOC_Num"));
                        }
                        if (jSONObject3.has("MTC_Dur")) {
                            jSONObject4.put("MTC_Dur", jSONObject3.getInt("MTC_Dur"));
                        }
                        if (jSONObject3.has("MOC_Dur")) {
                            jSONObject4.put("MOC_Dur", jSONObject3.getInt("MOC_Dur"));
                        }
                        if (jSONObject3.has("Volte_ava")) {
                            jSONObject4.put("Volte_ava", jSONObject3.getInt("Volte_ava"));
                        }
                        if (jSONObject3.has("Camped_lte_tot")) {
                            jSONObject4.put("Camped_lte_tot", jSONObject3.getInt("Camped_lte_tot"));
                        }
                        if (jSONObject3.has("CDr_Num_gsm")) {
                            jSONObject4.put("CDr_Num_gsm", jSONObject3.getInt("CDr_Num_gsm"));
                        }
                        if (jSONObject3.has("CDr_Num_3g")) {
                            jSONObject4.put("CDr_Num_3g", jSONObject3.getInt("CDr_Num_3g"));
                        }
                        if (jSONObject3.has("CDr_Num_lte")) {
                            jSONObject4.put("CDr_Num_lte", jSONObject3.getInt("CDr_Num_lte"));
                        }
                        if (jSONObject3.has("BadMos_Num_gsm")) {
                            jSONObject4.put("BadMos_Num_gsm", jSONObject3.getInt("BadMos_Num_gsm"));
                        }
                        if (jSONObject3.has("BadMos_Num_3g")) {
                            jSONObject4.put("BadMos_Num_3g", jSONObject3.getInt("BadMos_Num_3g"));
                        }
                        if (jSONObject3.has("BadMos_Num_Lte")) {
                            jSONObject4.put("BadMos_Num_Lte", jSONObject3.getInt("BadMos_Num_Lte"));
                        }
                        if (jSONObject3.has("CallBlockGSM")) {
                            jSONObject4.put("CallBlockGSM", jSONObject3.getInt("CallBlockGSM"));
                        }
                        if (jSONObject3.has("CallBlock3G")) {
                            jSONObject4.put("CallBlock3G", jSONObject3.getInt("CallBlock3G"));
                        }
                        if (jSONObject3.has("CallBlockLTE")) {
                            jSONObject4.put("CallBlockLTE", jSONObject3.getInt("CallBlockLTE"));
                        }
                        if (jSONObject3.has("CallBlockNR")) {
                            jSONObject4.put("CallBlockNR", jSONObject3.getInt("CallBlockNR"));
                        }
                        // A subId_ entry that has none of the allowed fields is left out entirely
                        // instead of being added as an empty object.
                        if (jSONObject4.length() > 0) {
                            jSONObject2.put(string, jSONObject4);
                        }
                    }
                }
            }
            JSONObject jSONObject5 = new JSONObject();
            // The timestamps are attached only when at least one subscription survived. Otherwise
            // they are dropped along with everything else.
            if (jSONObject2.length() > 0) {
                if (jSONObject.has("StartTimestamp")) {
                    jSONObject5.put("StartTimestamp", jSONObject.getLong("StartTimestamp"));
                }
                if (jSONObject.has("FinishTimestamp")) {
                    jSONObject5.put("FinishTimestamp", jSONObject.getLong("FinishTimestamp"));
                }
                jSONObject5.put("Subscriptions", jSONObject2);
            }
            return jSONObject5;
        } catch (Exception e) {
            // Any parse or type failure is logged and turned into an empty object, so callers
            // never receive a partly built result.
            EDebug.l(e);
            return new JSONObject();
        }
    }

    /**
     * Creates the instance lazily under the class lock. Only the first caller's context is used,
     * through its application context. Later calls ignore their argument and return the same
     * object.
     */
    public static synchronized SdkPreferences getInstance(Context context) {
        if (instance == null) {
            SdkPreferences sdkPreferences = new SdkPreferences();
            sdkPreferences.context = context.getApplicationContext();
            instance = sdkPreferences;
        }
        return instance;
    }

    /**
     * Logs the throwable together with its message.
     */
    public static void logError(Throwable th) {
        EDebug.l(th, "@ PreferencesUtils -> " + th.getMessage());
    }

    /**
     * Returns the persisted ID, or creates one the first time. When the key is missing or empty,
     * it generates a random UUID, stores it, and later calls read the stored value back. If an
     * exception occurs, the method returns whatever the string held at that point: empty if the
     * read failed, or the new UUID if only the write failed.
     */
    public final String getUniqueId() {
        String string = "";
        try {
            string = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SPROBE_UniqueID", "");
            if (string.isEmpty()) {
                string = UUID.randomUUID().toString();
                EDebug.l("setUniqueID:%s", string);
                putStringPref("SPROBE_UniqueID", string);
                EDebug.l("PREF:UniqueID:%s", string);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return string;
    }

    public final boolean getBackgroundNetworkTests() {
        // Defaults to true when the key has never been written.
        boolean z = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("SPROBE_BACKGROUND_NETWORK_TESTS_KEY", true);
        EDebug.l("PREF:getSettingsBackgroundNetworkTesting: %b", Boolean.valueOf(z));
        return z;
    }

    /**
     * Returns null in two cases: nothing is stored, or the stored JSON cannot be parsed. Callers
     * must handle null. Gson builds the map according to the Type returned by
     * StartPointsTypeToken.
     */
    public final HashMap getMapOfStartLocationPoints() {
        try {
            String string = getStringPref("SPROBE_GRID_START_LOCATION_POINT_KEY", "");
            if (string.isEmpty()) {
                EDebug.l("PREF:getMapOfStartLocationPoints:jsonStr.isEmpty()");
                return null;
            }
            Type type = new StartPointsTypeToken().getType();
            return (HashMap) new Gson().fromJson(string, type);
        } catch (Throwable th) {
            logError(th);
            return null;
        }
    }

    /**
     * Uses the same pattern as the start-points reader: null when the string is empty or Gson
     * cannot decode it into Config.
     */
    public final Config getGeofenceConfig() {
        try {
            String string = getStringPref("SPROBE_GEOFENCE_CONFIG_KEY", "");
            if (string.isEmpty()) {
                EDebug.l("PREF:getGeofenceConfig:jsonStr.isEmpty()");
                return null;
            }
            return (Config) new Gson().fromJson(string, Config.class);
        } catch (Throwable th) {
            logError(th);
            return null;
        }
    }

    public final int getMinValidAccuracy() {
        // Returns 300 until a value is stored under this key.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getInt("LOCATION_HELPER_MIN_VALID_ACCURACY", 300);
    }

    /**
     * Defaults to 0.0f, which is why the usage counters start from zero before their first write.
     */
    public final float getFloatPref(String str) {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getFloat(str, 0.0f);
    }

    /**
     * The default value comes first and the key second, the reverse of getStringPref's
     * key-then-default order.
     */
    public final long getLongPref(long defaultValue, String str) {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getLong(str, defaultValue);
    }

    public final String getStringPref(String str, String str2) {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString(str, str2);
    }

    // Either replaces or adds to the stored internal or external usage counter.
    public final void addUsedMb(float mb, boolean internal, boolean replace) {
        // Example: with 1.5 stored under USED_MB_INTERNAL, addUsedMb(2.0f, true, false) stores
        // 3.5. addUsedMb(2.0f, true, true) stores 2.0 whatever was there before.
        if (internal) {
            if (replace) {
                putFloatPref("USED_MB_INTERNAL", mb);
            } else {
                putFloatPref("USED_MB_INTERNAL", getFloatPref("USED_MB_INTERNAL") + mb);
            }
        } else if (replace) {
            putFloatPref("USED_MB_EXTERNAL", mb);
        } else {
            putFloatPref("USED_MB_EXTERNAL", getFloatPref("USED_MB_EXTERNAL") + mb);
        }
    }

    /**
     * A null location is ignored. Each field is stored as a string under its own key through a
     * separate apply(), and a failure is logged instead of thrown.
     */
    public final void saveLocation(Location location) {
        if (location == null) {
            return;
        }
        try {
            putStringPref("SPROBE_LOCATION_LAT_KEY", String.valueOf(location.getLatitude()));
            putStringPref("SPROBE_LOCATION_LON_KEY", String.valueOf(location.getLongitude()));
            putStringPref("SPROBE_LOCATION_ACC_KEY", String.valueOf(location.getAccuracy()));
            putStringPref("SPROBE_LOCATION_PROVIDER_KEY", location.getProvider());
            putStringPref("SPROBE_LOCATION_TIME_KEY", String.valueOf(location.getTime()));
        } catch (Throwable th) {
            logError(th);
        }
    }

    /**
     * Sends str as a JSON POST body to the server URL plus /logCI and returns true only on HTTP
     * 200. The parameter i counts attempts. Failures call the method again right away with i+1,
     * with no delay, until i reaches 3. A first call with i = 0 therefore makes up to four
     * attempts. The network I/O runs on the calling thread, which Android forbids on the main
     * thread.
     */
    public final boolean sendIssueReport(int i, String str) {
        HttpURLConnection httpURLConnection = null;
        int responseCode = -1;
        String strReplace = str;
        try {
            // The server URL from AppConfig is the default. A non-null result from
            // ConfigUtils.getSendingResultsUrl replaces it.
            String serverUrl = AppConfig.getInstance(this.context).serverUrl;
            EDebug.l("ReportIssueHelper:send: URL by SDK -> " + serverUrl);
            String sendingResultsUrl = ConfigUtils.getSendingResultsUrl(this.context);
            if (sendingResultsUrl != null) {
                serverUrl = sendingResultsUrl;
            }
            EDebug.l("ReportIssueHelper:send: final URL -> " + serverUrl + "/logCI");
            httpURLConnection = (HttpURLConnection) new URL(serverUrl + "/logCI").openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            httpURLConnection.setChunkedStreamingMode(0);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            // The connect and read timeouts are each 5000 ms, so a stalled server fails an attempt
            // and leads to a retry instead of blocking indefinitely.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            strReplace = str.replace("\\\\u", "\\u");
            EDebug.l("ReportIssueHelper:! -> send: Prepared data -> " + strReplace);
            dataOutputStream.writeBytes(strReplace);
            dataOutputStream.flush();
            dataOutputStream.close();
            // If any earlier step throws, responseCode stays -1, which counts as a failed attempt
            // below.
            responseCode = httpURLConnection.getResponseCode();
            EDebug.l("ReportIssueHelper:send:Response:" + httpURLConnection.getResponseMessage());
            EDebug.l("ReportIssueHelper:send:Retry:" + i + ":" + responseCode);
        } catch (Exception e) {
            EDebug.l(e, "ReportIssueHelper:send: %d", Integer.valueOf(i));
        } finally {
            // Disconnects on both success and failure, so no attempt keeps its connection open.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        if (responseCode == 200) {
            return true;
        }
        // Retries until the attempt counter reaches 3.
        if (i < 3) {
            int nextAttempt = i + 1;
            EDebug.l("ReportIssueHelper:send:Retry:" + nextAttempt + ":" + responseCode);
            // The replaced body is passed on. Applying the replacement again changes nothing,
            // because no double-backslash sequences remain.
            return sendIssueReport(nextAttempt, strReplace);
        }
        return false;
    }

    public final String getLicenseKey() {
        // Returns an empty string when no license key has been stored.
        return getStringPref("key_license_key", "");
    }

    /**
     * The int and long writers take the value first and the key second, while the float, string
     * and boolean writers take the key first. apply() updates the in-memory map at once and writes
     * to disk in the background.
     */
    public final void putIntPref(int i, String str) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt(str, i).apply();
    }

    public final void putLongPref(long j, String str) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putLong(str, j).apply();
    }

    public final void putFloatPref(String str, float f) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putFloat(str, f).apply();
    }

    public final void putStringPref(String str, String str2) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString(str, str2).apply();
    }

    public final void putBooleanPref(String str, boolean z) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean(str, z).apply();
    }

    public final boolean isPassiveMeasurementsDisabled() {
        // Defaults to true, so passive measurements count as disabled until false is explicitly
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("key_disable_passive_measurements", true);
    }

    public final boolean isSendResultsDisabled() {
        // Also defaults to true, so sending results counts as disabled unless false has been
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("key_disable_send_results", true);
    }

    public final String getCustomerTag() {
        EDebug.l("PREF:getCustomerTag");
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("SPROBE_CUSTOMER_TAG_KEY", "");
    }

    public final String getMsisdn() {
        // Each of these string getters returns an empty string, not null, when its key is absent.
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("SPROBE_MSISDN_KEY", "");
    }

    public final String getUserIdString() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("SPROBE_USERID_STRING_KEY", "");
    }

    public final String getCustomerId() {
        EDebug.l("PREF:getCustomerID");
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("SPROBE_CUSTOMER_ID_KEY", "");
    }

    /**
     * Returns -1 when no usable ID exists. An int stored under SPROBE_user_id is returned as is. A
     * string stored there, such as "42", is parsed, rewritten as an int and returned as 42. A
     * non-numeric string leaves -1 and is not rewritten. Without that key, the text ID is used
     * only if it has 1 to 9 digits: "123" gives 123, while ten digits never match.
     */
    public final Integer getUserId() {
        Integer i = -1;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (defaultSharedPreferences.contains("SPROBE_user_id")) {
            try {
                // SharedPreferences.getInt throws ClassCastException when the key holds a value of
                // another type. The catch block then takes the string path.
                i = defaultSharedPreferences.getInt("SPROBE_user_id", i);
            } catch (Exception e) {
                // Older versions stored the id as a string; migrate it to an int.
                EDebug.l(e, "getUserId");
                try {
                    String string = defaultSharedPreferences.getString("SPROBE_user_id", null);
                    if (string != null) {
                        i = Integer.parseInt(string);
                        EDebug.l("setUserId:%d", i);
                        // After this rewrite, later calls read the int directly and skip the
                        // parse.
                        putIntPref(i, "SPROBE_user_id");
                    }
                } catch (Exception e2) {
                    EDebug.l(e2, "getUserId");
                }
            }
        } else if (getUserIdString().matches("\\d{1,9}")) {
            // BradaniaSDK.setUserId stores the id as text under SPROBE_USERID_STRING_KEY.
            i = Integer.valueOf(getUserIdString());
        }
        EDebug.l("getUserId:%d", i);
        return i;
    }

    // The names the Workers and the geofence receiver call these methods by.
    public final float getFloat(String str) {
        // Returns 0.0f for a missing key, the same as getFloatPref.
        return getFloatPref(str);
    }

    public final long getLong(long defaultValue, String str) {
        // Keeps getLongPref's default-then-key argument order.
        return getLongPref(defaultValue, str);
    }

    public final String getString(String str, String str2) {
        return getStringPref(str, str2);
    }

    public final void putInt(int i, String str) {
        // Keeps putIntPref's value-then-key argument order.
        putIntPref(i, str);
    }

    public final void putLong(long j, String str) {
        // Keeps putLongPref's value-then-key argument order, unlike putString below, which takes
        // the key first.
        putLongPref(j, str);
    }

    public final void putString(String str, String str2) {
        // Passes the key first and the value second, matching putStringPref.
        putStringPref(str, str2);
    }
}
