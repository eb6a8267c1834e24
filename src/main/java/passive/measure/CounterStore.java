package passive.measure;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.PassiveMeasurement;
import com.bradania.android.sdk.Public.EDebug;

import app.debug.SdkPreferences;

import org.json.JSONObject;

/**
 * Keeps the passive collecting time of the current day (seconds, key "counter", which TimerModule
 * adds to) and derives from it, with the cached config, whether more samples are wanted
 * (expectedCollectionTimeSec not reached yet) and whether maxCollectionTimeSec is reached.
 */
public final class CounterStore {

  private static final CounterStore INSTANCE = new CounterStore();
  private static final String KEY = "PM_COLLECTING_COUNTERS";

  private final PassiveMode state = new PassiveMode();

  public static CounterStore getInstance() {
    return INSTANCE;
  }

  /** The stored counters; a new day starts from an empty object. */
  public synchronized JSONObject readCounters(Context context) {
    String day = String.valueOf(System.currentTimeMillis() / 86400000L);
    try {
      JSONObject counters = new JSONObject(SdkPreferences.getInstance(context).getStringPref(KEY, "{}"));
      if (day.equals(counters.optString("day"))) {
        return counters;
      }
    } catch (Exception e) {
      EDebug.l(e);
    }
    JSONObject counters = new JSONObject();
    try {
      counters.put("day", day);
    } catch (Exception e) {
      EDebug.l(e);
    }
    return counters;
  }

  public synchronized void saveCounters(Context context, JSONObject counters) {
    SdkPreferences.getInstance(context).putStringPref(KEY, counters.toString());
  }

  /** Sets the state from the counters and the passive-measurement limits of the cached config. */
  public synchronized void updateCounters(Context context, JSONObject counters) {
    long collected = counters.optLong("counter", 0L);
    Integer expected = null;
    Integer max = null;
    try {
      Config config = SdkPreferences.getInstance(context).getGeofenceConfig();
      PassiveMeasurement settings = config != null && config.getSettings() != null ? config.getSettings().getPassiveMeasurement() : null;
      if (settings != null) {
        expected = settings.getExpectedCollectionTimeSec(context);
        max = settings.getMaxCollectionTimeSec(context);
      }
    } catch (Exception e) {
      EDebug.l(e);
    }
    state.isAggressiveLocationRequest = expected == null || collected < expected;
    state.reachMaxCollectionTime = max != null && collected >= max;
  }

  public synchronized PassiveMode getCounterState(Context context) {
    updateCounters(context, readCounters(context));
    return state;
  }
}
