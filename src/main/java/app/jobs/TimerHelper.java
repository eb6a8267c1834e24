package app.jobs;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.debug.SdkPreferences;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Active-time laps by name (such as "F_PM_TOTAL_ACTIVE_TIME"): the start of the running lap in
 * lapStarts, and the stored totals of finished laps (milliseconds) as a JSON object.
 */
public final class TimerHelper {

    private static final TimerHelper INSTANCE = new TimerHelper();
    private static final String KEY = "PM_ACTIVE_TIMES";

    public final HashMap<String, Long> lapStarts = new HashMap<>();

    public static TimerHelper getInstance() {
        return INSTANCE;
    }

    public synchronized JSONObject loadLaps(Context context) {
        try {
            return new JSONObject(SdkPreferences.getInstance(context).getStringPref(KEY, "{}"));
        } catch (Exception e) {
            EDebug.l(e);
            return new JSONObject();
        }
    }

    public synchronized void saveLaps(Context context, String laps) {
        SdkPreferences.getInstance(context).putStringPref(KEY, laps);
    }

    /** The passive active time: the stored total plus the running lap, or null if none is known. */
    public synchronized Long getActiveTime(Context context) {
        Long lapStart = lapStarts.get("F_PM_TOTAL_ACTIVE_TIME");
        JSONObject laps = loadLaps(context);
        if (lapStart == null && !laps.has("F_PM_TOTAL_ACTIVE_TIME")) {
            return null;
        }
        return laps.optLong("F_PM_TOTAL_ACTIVE_TIME", 0L) + (lapStart == null ? 0L : System.currentTimeMillis() - lapStart);
    }
}
