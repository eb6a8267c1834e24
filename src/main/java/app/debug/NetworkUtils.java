package app.debug;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.config.AppConfig;
import app.probe.ProbeCommandsManager;
import speedtest.handlers.StringUtils;
import app.task.TaskRunner;

public abstract class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conMgr != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (conMgr.getActiveNetwork() == null) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        boolean isWifiEnabled = wifiManager.isWifiEnabled();
                        if (isWifiEnabled) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            SupplicantState supplicantState = wifiInfo.getSupplicantState();
                            if (wifiInfo.getNetworkId() != -1) {
                                return true;
                            } else {
                                switch (supplicantState) {
                                    case AUTHENTICATING:
                                    case ASSOCIATING:
                                    case ASSOCIATED:
                                    case FOUR_WAY_HANDSHAKE:
                                    case GROUP_HANDSHAKE:
                                    case COMPLETED:
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        }
                        return false;
                    }
                    NetworkCapabilities nc = conMgr.getNetworkCapabilities(conMgr.getActiveNetwork());
                    return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                } else {
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (activeNetwork == null) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        boolean isWifiEnabled = wifiManager.isWifiEnabled();
                        if (isWifiEnabled) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            SupplicantState supplicantState = wifiInfo.getSupplicantState();
                            if (wifiInfo.getNetworkId() != -1) {
                                return true;
                            } else {
                                switch (supplicantState) {
                                    case AUTHENTICATING:
                                    case ASSOCIATING:
                                    case ASSOCIATED:
                                    case FOUR_WAY_HANDSHAKE:
                                    case GROUP_HANDSHAKE:
                                    case COMPLETED:
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        }
                        return false;
                    }
                    return (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
                }
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        return false;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    public static boolean isRoaming(Context context, TelephonyManager telephonyManager) {
        boolean isRomingNet = false, isRomingTel = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    if (nc != null) {
                        if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
                            isRomingNet = true;
                        }
                    }
                } else {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        if (networkInfo.isRoaming()) {
                            isRomingNet = true;
                        }
                    }
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }

        if (AppConfig.code == 130) return false;
        if (telephonyManager != null && telephonyManager.isNetworkRoaming()) {
            isRomingTel = true;
        }
        return (isRomingNet || isRomingTel);
    }

    public static boolean isCellular2G(Context context, TelephonyManager telephonyManager) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Integer networkID = getNetworkTypeId(context, telephonyManager);

                    return networkID != null && is2G(networkID);
                }
                return false;
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && is2G(activeNetwork.getSubtype());
            }
        }
        return false;
    }

    public static boolean is2G(int networkType) {
        return ((networkType == TelephonyManager.NETWORK_TYPE_GPRS)
                || (networkType == TelephonyManager.NETWORK_TYPE_EDGE)
                || (networkType == TelephonyManager.NETWORK_TYPE_CDMA)
                || (networkType == TelephonyManager.NETWORK_TYPE_1xRTT)
                || (networkType == TelephonyManager.NETWORK_TYPE_IDEN)
                || (networkType == TelephonyManager.NETWORK_TYPE_GSM));
    }

    public static boolean is4G(int networkType) {
        // 19 is LTE with carrier aggregation
        return ((networkType == TelephonyManager.NETWORK_TYPE_LTE)
                || (networkType == 19));
    }

    public static boolean is5G(int networkType) {
        return ((networkType == TelephonyManager.NETWORK_TYPE_NR)
                || networkType == 100
                || networkType == 101);
    }

    public static boolean is3G(int networkType) {
        return ((networkType == TelephonyManager.NETWORK_TYPE_UMTS)
                || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0)
                || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A)
                || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                || (networkType == TelephonyManager.NETWORK_TYPE_HSPA)
                || (networkType == TelephonyManager.NETWORK_TYPE_HSDPA)
                || (networkType == TelephonyManager.NETWORK_TYPE_HSPAP)
                || (networkType == TelephonyManager.NETWORK_TYPE_HSUPA)
                || (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA)
                || (networkType == TelephonyManager.NETWORK_TYPE_EHRPD));


    }

    public static String getGenerationName(int networkNamberID) {
        String genName = StringUtils.concat("UNKNOWN_", networkNamberID);
        if (is2G(networkNamberID)) {
            genName = "2G";
        } else if (is3G(networkNamberID)) {
            genName = "3G";
        } else if (is4G(networkNamberID)) {
            genName = "4G";
        } else if (is5G(networkNamberID)) {
            genName = "5G";
        } else if (networkNamberID == TelephonyManager.NETWORK_TYPE_IWLAN) {
            genName = "IWLAN";
        }
        return genName;
    }

    /**
     * Get network type name by network ID
     *
     * @param networkType network ID
     * @return Network type name
     */
    public static String getNetworkTypeName(int networkType) {
        if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
            return "GPRS";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
            return "EDGE";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
            return "CDMA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
            return "1xRTT";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IDEN) {
            return "IDEN";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_GSM) {
            return "GSM";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            return "UMTS";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            return "EVDO_0";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            return "EVDO_A";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
            return "HSUPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            return "HSDPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            return "EVDO_B";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            return "EHRPD";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
            return "HSPAP";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA) {
            return "HSPA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
            return "TD_SCDMA";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            return "LTE";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            return "IWLAN";
        } else if (networkType == 19) {
            return "LTE_CA";
        } else if ((networkType == TelephonyManager.NETWORK_TYPE_NR)
                || networkType == 100
                || networkType == 101) {
            return "NR";
        }
        return StringUtils.concat("UNKNOWN_", networkType);
    }

    /**
     * Get network type ID
     *
     * @param telephonyManager TelephonyManager
     * @return network type ID
     */
    public static Integer getNetworkTypeSync(TelephonyManager telephonyManager) {
        final Integer[] outType = new Integer[1];
        outType[0] = null;

        Thread thread = new Thread(new TelephonyListenerTask(telephonyManager, outType, 0));
        thread.start();

        // Waits till the value will be connected
        int timeAmount = 0;
        while (timeAmount < 30) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                EDebug.logThrowable(e);
                break;
            }

            if (outType[0] != null) break;
            timeAmount++;
        }
        return outType[0];

    }

    /**
     * Get network type ID
     *
     * @param telephonyManager TelephonyManager
     * @return network type ID
     */
    public static Integer getNetworkTypeId(Context context, TelephonyManager telephonyManager) {
        final Integer[] outType = new Integer[1];
        outType[0] = null;

        Thread thread = new Thread(new TelephonyListenerTask(telephonyManager, outType, 1));
        thread.start();

        // Waits till the value will be connected
        int timeAmount = 0;
        while (timeAmount < 30) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                EDebug.logThrowable(e);
                break;
            }

            if (outType[0] == null) timeAmount++;
            else break;
        }

        if (outType[0] != null && outType[0] == Integer.MAX_VALUE) {
            outType[0] = null;
        }

        if (outType[0] != null && (outType[0] == TelephonyManager.NETWORK_TYPE_LTE || outType[0] == 19)) {
            Integer nrType = getNrType(context, telephonyManager);
            if (nrType != null) return nrType;
        }

        return outType[0];
    }

    /**
     * Reads the network type through a listener running on its own looper thread,
     * waiting up to two seconds for a value.
     *
     * @param telephonyManager TelephonyManager
     * @return network type, or null if none was received
     */
    public static Integer getNrType(Context context, TelephonyManager telephonyManager) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        final Integer[] outType = new Integer[1];
        outType[0] = null;

        Looper[] loopers = new Looper[1];
        loopers[0] = null;
        Thread thread = new Thread(new TaskRunner(loopers, telephonyManager, outType, 11, 0));
        thread.start();
        // Waits till the value will be connected
        int timeAmount = 0;
        while (timeAmount < 200) {
            try {
                Thread.sleep(10);
                if (outType[0] == null) timeAmount++;
                else break;
            } catch (Exception e) {
                EDebug.logThrowable(e);
                break;
            } catch (Throwable t) {
                try {
                    loopers[0].quit();
                    thread.interrupt();
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
                throw t;
            }

        }
        try {
            loopers[0].quit();
            thread.interrupt();
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        if (outType[0] != null && outType[0] == Integer.MAX_VALUE) {
            outType[0] = null;
        }
        return outType[0];
    }

    public static String getRouterMac(Context context) {
        try {
            // Check if WiFi is connected
            if (!isWifiConnected(context)) {
                return null;
            }

            try {
                // Get the gateway IP of the currently connected router
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int routerIp = wifiManager.getDhcpInfo().gateway;
                String gateway = Formatter.formatIpAddress(routerIp);
                if (gateway == null || gateway.isEmpty()) {
                    return null;
                }
                Process p = Runtime.getRuntime().exec("ip neigh");
                long t = System.currentTimeMillis();
                long timeout = t + (2000);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = "";

                while ((line = reader.readLine()) != null) {
                    if (System.currentTimeMillis() < timeout) {
                        try {
                            if (line.contains(gateway)) {
                                String regex = "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})";
                                Pattern pattern = Pattern.compile(regex);
                                Matcher matcher = pattern.matcher(line);
                                while (matcher.find()) {
                                    return matcher.group();
                                }
                            }
                        } catch (Exception e) {
                            EDebug.logThrowable(e);
                        }
                    } else {
                        break;
                    }

                }
                } finally {
                    p.destroy();
                }

            } catch (Exception e) {
                EDebug.logThrowable(e);

            }

            WifiInfo wifiInfo = getWifiInfo(context);
            if (wifiInfo != null
                    && wifiInfo.getBSSID() != null
                    && !wifiInfo.getBSSID().isEmpty()
                    && !wifiInfo.getBSSID().toUpperCase().contentEquals("02:00:00:00:00:00")) {
                return wifiInfo.getBSSID();
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }


        return null;
    }

    public static boolean isVpnConnected() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp()
                        && intf.getInterfaceAddresses().size() != 0
                        && (intf.getName().contains("tun0") || intf.getName().contains("ppp0"))) {
                    return true;
                }
            }
            return false;
        } catch (SocketException e) {
            EDebug.logThrowable(e);
            return false;
        }
    }


    public static double calculatePercentDeviation(ArrayList<? extends Number> samplesList) {

        double errorValue = 0;
        if (samplesList != null && !samplesList.isEmpty()) {
            try {

                List<Number> listFromOneToTheLast = new ArrayList<>(samplesList);
                listFromOneToTheLast.remove(0);
                EDebug.log("! calculatePercentDeviation::removed first sample");

                if (!listFromOneToTheLast.isEmpty()) {
                    int counter = listFromOneToTheLast.size();
                    double sum = 0;

                    // Calculation average of all samples
                    for (Number d : listFromOneToTheLast) {
                        sum += Double.parseDouble("" + d);
                    }
                    double average = sum / (double) counter;

                    // Calculation errors (deviations from average)
                    sum = 0;
                    for (Number d : listFromOneToTheLast) {
                        sum += Math.abs(Double.parseDouble("" + d) - average);
                    }
                    double averageError = (sum / (double) counter);

                    // Calculation of errors percent from average
                    errorValue = (averageError / average) * 100;

                    if (Double.isInfinite(errorValue) || Double.isNaN(errorValue)) {
                        errorValue = 0;
                    }
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }
        return errorValue;
    }

    public static String getNetworkGeneration(Context context, TelephonyManager telephonyManager) {
        if (context == null || telephonyManager == null) {
            return "-";
        }

        if (isWifiConnected(context)) {
            return "WIFI";
        }

        Integer networkType = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkType = NetworkUtils.getNetworkTypeId(context, telephonyManager);
        } else {

            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "-";
            }

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return "-";
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = networkInfo.getSubtype();
            }


            if (networkType == null || networkType == 0) {
                networkType = NetworkUtils.getNetworkTypeId(context, telephonyManager);
            }


        }
        if (networkType == null) {
            return "-";
        }

        if (networkType == TelephonyManager.NETWORK_TYPE_LTE
                || networkType == 19) {
            Integer nrType = getNrType(context, telephonyManager);
            if (nrType != null && (nrType == 100
                    || nrType == 101)) {
                return "5G";
            }
        }

        if (NetworkUtils.is2G(networkType)) {
            return "2G";
        } else if (NetworkUtils.is3G(networkType)) {
            return "3G";
        } else if (NetworkUtils.is4G(networkType)) {
            return "4G";
        } else if (NetworkUtils.is5G(networkType)) {
            return "5G";
        } else if (TelephonyManager.NETWORK_TYPE_IWLAN == networkType) {
            return "IWLAN";
        }
        return "?";
    }

    /**
     * Escapes all non-ASCII characters
     *
     * @param utfString String for escaping
     * @return escaped String
     */
    public static String escapeUnicode(String utfString) {
        try {
            if (utfString == null || utfString.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < utfString.length(); i++) {
                char c = utfString.charAt(i);
                if (c < 128) sb.append(c);
                else {
                    if (c < 0x10) sb.append("\\u000");
                    else if (c < 0x100) sb.append("\\u00");
                    else if (c < 0x1000) sb.append("\\u0");
                    else sb.append("\\u");
                    sb.append(Integer.toHexString(c));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            EDebug.logThrowable(e);
            return "";
        }

    }

    /**
     * Removes the given characters from both ends of a string
     *
     * @param str        string to strip, may be null
     * @param stripChars characters to remove
     * @return stripped string
     */
    public static String strip(String str, String stripChars) {
        int length = str == null ? 0 : str.length();
        if (length != 0 && !stripChars.isEmpty()) {
            int start = 0;
            while (start != length && stripChars.indexOf(str.charAt(start)) != -1) {
                start++;
            }
            str = str.substring(start);
        }
        int end = str == null ? 0 : str.length();
        if (end != 0 && !stripChars.isEmpty()) {
            while (end != 0 && stripChars.indexOf(str.charAt(end - 1)) != -1) {
                end--;
            }
            str = str.substring(0, end);
        }
        return str;
    }

    /**
     * Get MD5 hash from String with suffix "[DEFAULT]"
     *
     * @param value String value
     * @return MD5 hash of string
     */
    public static String md5WithSuffix(String value) {
        String hashedPassword = "";

        value = value + "[DEFAULT]";
        try {
            // Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            //Add value bytes to digest
            md.update(value.getBytes());

            //Get the hash's bytes
            byte[] bytes = md.digest();

            //Convert it to hexadecimal format
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }

            //Get complete hashed value in hex format
            hashedPassword = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            EDebug.logThrowable(e);
        }
        return hashedPassword;
    }

    public static String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        if (Build.ID.startsWith("HUAWEI")) {
            return "HarmonyOS";
        }
        return StringUtils.builderWith(release, "-").append(Build.VERSION.SECURITY_PATCH).toString();
    }

    public static boolean isTimeAllowed(ArrayList<Command.DateRangeString> dateRanges, Integer hours, Integer minutes) {
        if (dateRanges == null || dateRanges.isEmpty()) {
            return true;
        }
        for (Command.DateRangeString dateRange : dateRanges) {
            String[] splittedFrom = dateRange.from.split(":");
            String[] splittedTo = dateRange.to.split(":");

            Integer hoursFrom = Integer.parseInt(splittedFrom[0]);
            Integer minutesFrom = Integer.parseInt(splittedFrom[1]);

            Integer hoursTo = Integer.parseInt(splittedTo[0]);
            Integer minutesTo = Integer.parseInt(splittedTo[1]);

            int minutesFromFull = hoursFrom * 60 + minutesFrom;
            int minutesToFull = hoursTo * 60 + minutesTo;
            int minutesCurrentFull = hours * 60 + minutes;

            EDebug.log("ConfigJobHelper::prepareGridTest()::User time: " + hours + ":" + minutes + ", Excluded range: " + hoursFrom + ":" + minutesFrom + " to " + hoursTo + ":" + minutesTo);
            if (minutesToFull < minutesFromFull) {
                // The excluded range passes midnight
                if ((minutesCurrentFull >= minutesFromFull) || (minutesCurrentFull < minutesToFull)) {
                    EDebug.log("ConfigJobHelper::prepareGridTest()::Command skipped by hour range");
                    return false;
                }
            } else {
                if ((minutesCurrentFull >= minutesFromFull) && (minutesCurrentFull < minutesToFull)) {
                    EDebug.log("ConfigJobHelper::prepareGridTest()::Command skipped by hour range");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param time          "h:m"
     * @param dateRangeList excluded time ranges
     * @return false if the time lies in one of the ranges
     */
    public static boolean isTimeInRanges(String time, ArrayList<Command.DateRangeString> dateRangeList) {
        try {
            String[] split = time.split(":");
            return isTimeAllowed(dateRangeList, Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean canSendResults(Context context) {
        Config config = ConfigUtils.getConfig2(context, null);

        try {
            if (config.getSettings().getSendingResults().wifiOnly) {
                if (!NetworkUtils.isWifiConnected(context)) {
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static JSONObject escapeJsonStrings(JSONObject document) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (document == null) return null;
            Iterator<String> keys = document.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (document.get(key) instanceof String) {

                    String string = document.getString(key);
                    jsonObject.put(key, NetworkUtils.escapeUnicode(string));
                } else {
                    jsonObject.put(key, document.get(key));
                }
            }
            return jsonObject;

        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        return document;
    }

    public static JSONObject mapToJson(HashMap<?, ?> values) {
        JSONObject jsonObject = new JSONObject();

        for (Object keyValue : values.keySet()) {
            Object value = values.get(keyValue);

            try {
                jsonObject.put(String.valueOf(keyValue), value);
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }

        return jsonObject;
    }

    public static JSONObject sparseArrayToJson(SparseIntArray values) {
        JSONObject jsonObject = new JSONObject();

        for (int i = 0; i < values.size(); i++) {
            int keyValue = values.keyAt(i);
            int value = values.get(keyValue);

            try {
                jsonObject.put(String.valueOf(keyValue), value);
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }

        return jsonObject;
    }

    /**
     * @param seconds sleep time in milliseconds
     */
    public static void sleepSafely(long seconds) {
        try {
            Thread.sleep(seconds);
        } catch (InterruptedException e) {
            EDebug.logThrowableWithMessage(e, "Sleep");
        }
    }

    public static void sendStateBroadcast(Context context, Bundle bundle) {
        Intent intent = new Intent("com.bradania.android.sdk.STATE");
        intent.putExtras(bundle);
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * @param seconds wake lock timeout in milliseconds
     */
    public static void acquireWakeLock(Context context, long seconds) {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
                wl.acquire(seconds);
            }

        } catch (Throwable t) {
            EDebug.logThrowable(new Exception(t));
        }
    }

    public static void putClientName(Context context, JSONObject json) throws JSONException {
        SdkPreferences prefs = SdkPreferences.getInstance(context);
        String clientName = prefs.getStringPref("key_client_name", "");
        if (!clientName.isEmpty()) {
            json.put("ClientName", clientName);
        }
    }

    public static void sendTestStateMessage(Context context, boolean active_test_status) {
        String action;
        if (active_test_status) {
            action = "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION";
        } else {
            action = "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION";
        }
        Bundle data = new Bundle();
        if (context != null) {
            context = context.getApplicationContext();
            try {
                Intent serviceIntent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");

                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> resolveInfoList = pm.queryIntentServices(serviceIntent, PackageManager.GET_META_DATA);

                ResolveInfo selectedResolveInfo = null;

                // Picks the service declaring the highest "version" meta-data
                if (!resolveInfoList.isEmpty()) {
                    int version = 0;
                    for (ResolveInfo resolveInfo : resolveInfoList) {
                        // as PassiveWorker: only this app or one signed with its key
                        if (!context.getPackageName().equals(resolveInfo.serviceInfo.packageName)
                                && pm.checkSignatures(context.getPackageName(), resolveInfo.serviceInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
                            continue;
                        }
                        if (resolveInfo.serviceInfo.metaData != null && resolveInfo.serviceInfo.metaData.containsKey("version")) {
                            if (resolveInfo.serviceInfo.metaData.getInt("version") > version) {
                                version = resolveInfo.serviceInfo.metaData.getInt("version");
                                selectedResolveInfo = resolveInfo;
                            }
                        }
                    }
                }


                if (selectedResolveInfo != null) {

                    Intent intent = new Intent(action);
                    intent.setPackage(selectedResolveInfo.serviceInfo.packageName);
                    intent.putExtras(data);
                    context.sendBroadcast(intent);
                } else {
                    EDebug.log("@ sendMessageToPMService(): FAILED");
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }
    }

    public static int calculateAverageDelta(List<Float> pingFloat) {
        float previous = -1;
        ArrayList<Float> deltas = new ArrayList<>();
        for (float f : pingFloat) {
            if (previous != -1) {
                deltas.add(Math.abs(f - previous));
            }
            previous = f;
        }
        Collections.sort(deltas);
        int end = deltas.size() / 20;
        if (end >= 1) {
            deltas.subList(deltas.size() - end, deltas.size()).clear();
        }

        float sum = 0;
        for (float f : deltas) {
            sum += f;
        }
        int result = -1;
        if (!deltas.isEmpty()) {
            result = (int) (sum / (float) deltas.size());
        }
        return result;
    }

    public static float roundFloat(final float floatVal, final int scale) {
        String pattern = "#.";
        try {
            for (int i = 0; i < scale; i++) {
                pattern += "#";
            }
            return Float.parseFloat(new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(floatVal));
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        return floatVal;
    }

    public static double roundDouble(final double doubleVal, final int scale) {
        String pattern = "#.";
        try {
            for (int i = 0; i < scale; i++) {
                pattern += "#";
            }
            return Double.parseDouble(new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(doubleVal));
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        return doubleVal;
    }

    public static int getBatteryCapacity(Context context) {
        BatteryManager mBatteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static Boolean isCharging2(Context context) {
        Boolean isCharging = null;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, filter, Context.RECEIVER_EXPORTED);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            boolean fastCharging = status == BatteryManager.BATTERY_STATUS_FULL;
            isCharging = charging || fastCharging;
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        if (isCharging == null) {
            try {
                BatteryManager mBattery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                isCharging = mBattery.isCharging();
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }
        return isCharging;
    }

    public static boolean isWorkRunning(Context context, String tag) {
        try {
            List<WorkInfo> statuses = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            boolean running = false;
            for (WorkInfo workInfo : statuses) {
                running |= workInfo.getState() == WorkInfo.State.RUNNING;
                EDebug.log("CommonUtils::isWorkRunning: " + tag + " -> RUNNING = " + (workInfo.getState() == WorkInfo.State.RUNNING) + " |  ENQUEUED = " + (workInfo.getState() == WorkInfo.State.ENQUEUED));
            }

            return running;
        } catch (Exception e) {
            EDebug.logThrowable(e);
            return false;
        }
    }

    public static String hashSha256(String value) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
        return null;
    }

    public static String formatTwoDecimals(double measureFrequentlyStr) {
        return String.format(Locale.US, "%.2f", measureFrequentlyStr);
    }

    public static String getCellNetworkType(PCellInfo info, Context context, TelephonyManager telephonyManager) {
        if (info == null || info.getType() == null) {
            if (telephonyManager == null) {
                return null;
            }
            try {
                if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    return null;
                }
            } catch (Exception e) {
                // ignore
            }

            Integer networkId = getNetworkTypeId(context, telephonyManager);

            if (networkId != null && (networkId == TelephonyManager.NETWORK_TYPE_NR || networkId == 100 || networkId == 101)) {
                networkId = TelephonyManager.NETWORK_TYPE_NR;
            }

            return NetworkUtils.getGenerationName(networkId != null ? networkId : TelephonyManager.NETWORK_TYPE_UNKNOWN);
        }

        String cellNetTypeStr = info.getType();
        int cellNetType;
        if (cellNetTypeStr.contentEquals("Gsm")) {
            cellNetType = TelephonyManager.NETWORK_TYPE_GPRS;
        } else if (cellNetTypeStr.contentEquals("Cdma")) {
            cellNetType = TelephonyManager.NETWORK_TYPE_CDMA;
        } else if (cellNetTypeStr.contentEquals("Tdscdma")) {
            cellNetType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
        } else if (cellNetTypeStr.contentEquals("Wcdma")) {
            cellNetType = TelephonyManager.NETWORK_TYPE_UMTS;
        } else if (cellNetTypeStr.contentEquals("Lte")) {
            cellNetType = getNrType(context, telephonyManager) == null ? TelephonyManager.NETWORK_TYPE_LTE : TelephonyManager.NETWORK_TYPE_NR;
        } else if (cellNetTypeStr.contentEquals("Nr")) {
            cellNetType = TelephonyManager.NETWORK_TYPE_NR;
        } else {
            cellNetType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        String netType = NetworkUtils.getGenerationName(cellNetType);
        return netType;
    }

    public static <T extends Comparable<? super T>> ArrayList<T> trimOutliers(ArrayList<T> errorList) {

        ArrayList<T> errorListTrimmed = new ArrayList<>(errorList);
        Collections.sort(errorListTrimmed);

        int start = Math.round(((float) errorListTrimmed.size()) / 6.6f);
        int end = errorListTrimmed.size() / 20;
        if (start >= 1)
            errorListTrimmed.subList(0, start).clear();
        if (end >= 1) {
            errorListTrimmed.subList(errorListTrimmed.size() - end, errorListTrimmed.size()).clear();
        }

        return errorListTrimmed;
    }

    public static boolean isProbeApiTestApp(Context context) {
        String name = ProbeCommandsManager.getAppPackageName(context);
        return name.contentEquals("com.bradania.android.probeapitestapp");
    }

    public static void trustAllCertificates(HttpURLConnection urlConnection) {
        try {
            if (!(urlConnection instanceof HttpsURLConnection)) {
                return;
            }
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;

            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);

            // Sets an SSL socket factory backed by the platform's default trust managers on this connection
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
    }

    // The other names the Workers and BradaniaSDK call these methods by.
    public static boolean isConnectedWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isSendingAllowed(Context context) {
        return canSendResults(context);
    }

    public static boolean isWorkScheduled(Context context, String tag) {
        return isWorkRunning(context, tag);
    }

    public static String hash(String value) {
        return hashSha256(value);
    }

    /** The STAT_* counters are kept while a debug command of the cached config applies to this app and device. */
    public static boolean isStatisticsEnabled(Context context) {
        Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
        if (config != null && config.getSettings() != null && config.getSettings().getDebug() != null
                && config.getSettings().getDebug().getDebugCmds() != null) {
            for (com.bradania.android.sdk.Models.Config.DebugCmd debugCmd : config.getSettings().getDebug().getDebugCmds()) {
                if (debugCmd.allowForAppId(context) && debugCmd.allowForUniqueId(context)) {
                    return true;
                }
            }
        }
        return false;
    }
}
