package app.events;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import app.debug.SdkPreferences;
import app.fused.FusedLocationCallback;
import app.location.FusedLocationHelper;
import app.location.LegacyLocationHelper;
import app.location.LegacyLocationListener;
import app.location.LocationProvider;
import app.location.PassiveLocationHelper;
import app.location.PassiveLocationListener;

/**
 * Shared SDK helpers: the range rules for radio values (a value outside its valid range is
 * reported as null, "not available"), log compression, the factory of location helpers, the
 * system ping, and the bit and byte fields of RTP headers.
 */
public final class SdkUtils {
    private SdkUtils() {
    }

    private static Integer boxIfIn(int value, int min, int max) {
        return value >= min && value <= max ? Integer.valueOf(value) : null;
    }

    /** LTE RSRP, dBm. */
    public static Integer boxIfNeg140ToNeg44(int value) {
        return boxIfIn(value, -140, -44);
    }

    /** LTE RSRP from its ASU code 0..97, dBm (code - 140). */
    public static Integer convertCode0To97(int asu) {
        return asu >= 0 && asu <= 97 ? Integer.valueOf(asu - 140) : null;
    }

    /** LTE RSRQ, dB. */
    public static Integer boxIfNeg20ToNeg3(int value) {
        return boxIfIn(value, -20, -3);
    }

    /** LTE RSSNR, dB. */
    public static Integer boxIfNeg10To40(int value) {
        return boxIfIn(value, -10, 40);
    }

    /** LTE CQI. */
    public static Integer boxIf0To15(int value) {
        return boxIfIn(value, 0, 15);
    }

    /** LTE RSSI, dBm. */
    public static Integer boxIfNeg113ToNeg51(int value) {
        return boxIfIn(value, -113, -51);
    }

    /** Signal level 0..4. */
    public static Integer boxIfOrdinal0To4(int value) {
        return boxIfIn(value, 0, 4);
    }

    /** LTE timing advance. */
    public static Integer boxIf0To1282(int value) {
        return boxIfIn(value, 0, 1282);
    }

    /** WCDMA RSCP, dBm. */
    public static Integer boxIfNeg120ToNeg24(int value) {
        return boxIfIn(value, -120, -24);
    }

    /** WCDMA RSCP from its ASU code 0..96, dBm (code - 120). */
    public static Integer mapRange0To96(int asu) {
        return asu >= 0 && asu <= 96 ? Integer.valueOf(asu - 120) : null;
    }

    /** GZIP of the UTF-8 text, as Base64 without line breaks; null when compression fails. */
    public static String compressString(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * The location helper of the config's type: "SC_PASSIVE" the passive one, "SC_LEGACY" the
     * LocationManager one, any other the fused one. Its limits are the config's location-helper
     * values that ConfigUtils keeps in the preferences.
     */
    public static LocationProvider createLocationHelper(Context context, String type) {
        Context appContext = context.getApplicationContext();
        SdkPreferences prefs = SdkPreferences.getInstance(appContext);
        int maxAccuracy = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("LOCATION_HELPER_MAX_VALID_ACCURACY", 500);
        long maxAge = prefs.getLongPref(15000L, "LOCATION_HELPER_VALID_TIME_MS");
        if ("SC_PASSIVE".equals(type)) {
            PassiveLocationHelper helper = new PassiveLocationHelper();
            helper.context = appContext;
            helper.maxAccuracy = maxAccuracy;
            helper.maxLocationAge = maxAge;
            helper.fusedCallback = new FusedLocationCallback(helper);
            helper.passiveListener = new PassiveLocationListener(helper, 0);
            return helper;
        }
        if ("SC_LEGACY".equals(type)) {
            LegacyLocationHelper helper = new LegacyLocationHelper();
            helper.context = appContext;
            helper.maxAccuracy = maxAccuracy;
            helper.maxLocationAge = maxAge;
            helper.legacyListener = new LegacyLocationListener(helper);
            return helper;
        }
        FusedLocationHelper helper = new FusedLocationHelper();
        helper.context = appContext;
        helper.maxAccuracy = maxAccuracy;
        helper.maxLocationAge = maxAge;
        helper.fusedCallback = new FusedLocationCallback(helper);
        return helper;
    }

    private static final Pattern PING_REPLY = Pattern.compile("icmp_seq=(\\d+).*time=([0-9.]+)");
    private static final Pattern PING_SUMMARY = Pattern.compile("(\\d+) packets transmitted, (\\d+) (packets )?received");

    /** Runs the system ping: count packets, waiting up to timeoutSeconds for each answer. */
    public static PingResult runPingCommand(String host, int count, int timeoutSeconds) {
        PingResult result = new PingResult();
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSeconds), host)
                    .redirectErrorStream(true).start();
            int lastSeq = -1;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher reply = PING_REPLY.matcher(line);
                    if (reply.find()) {
                        int seq = Integer.parseInt(reply.group(1));
                        if (seq < lastSeq) result.packetsOutOfOrder++;
                        lastSeq = Math.max(lastSeq, seq);
                        float time = Float.parseFloat(reply.group(2));
                        result.array.add(time);
                        if (result.min < 0 || time < result.min) result.min = time;
                    }
                    Matcher summary = PING_SUMMARY.matcher(line);
                    if (summary.find()) {
                        result.packetsTransmitted = Integer.parseInt(summary.group(1));
                        result.packetsReceived = Integer.parseInt(summary.group(2));
                    }
                }
            }
            process.waitFor();
        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /** Pings up to retries times until a run gets an answer; the last run when none does. */
    public static PingResult pingWithRetries(String host, int count, int retries) {
        PingResult result = runPingCommand(host, count, 1);
        for (int attempt = 1; attempt < retries && result.array.isEmpty(); attempt++) {
            result = runPingCommand(host, count, 1);
        }
        return result;
    }

    /** The byte with bit index (0 = lowest) set or cleared. */
    public static byte setBitInByte(byte value, int bit, boolean on) {
        return (byte) (on ? value | (1 << bit) : value & ~(1 << bit));
    }

    /** The byte with its lowest bits (count of them) replaced by those of bits. */
    public static byte setBitsInByte(byte value, int count, int bits) {
        int mask = (1 << count) - 1;
        return (byte) ((value & ~mask) | (bits & mask));
    }

    /** The number held in bytes from..to (both included) in the given order. */
    public static long readLongBytes(byte[] data, int from, int to, ByteOrder order) {
        long value = 0;
        for (int i = 0; i <= to - from; i++) {
            int index = order == ByteOrder.BIG_ENDIAN ? from + i : to - i;
            value = (value << 8) | (data[index] & 0xFF);
        }
        return value;
    }

    /** Writes value into bytes from..to (both included) in the given order. */
    public static void writeLongBytes(byte[] data, int from, int to, long value, ByteOrder order) {
        for (int i = 0; i <= to - from; i++) {
            int index = order == ByteOrder.BIG_ENDIAN ? to - i : from + i;
            data[index] = (byte) (value >>> (8 * i));
        }
    }
}
