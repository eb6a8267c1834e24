/*
 * Gathers per-subscription counters for GSM, WCDMA, LTE and NR and writes the non-zero ones into a
 * JSON object. startCollecting makes sure a background HandlerThread is running, keeps a copy of
 * the location and posts a TaskRunner that receives this collector and the given states. The
 * subscriptions map and lastLocation are the state that isEnabled and fillJson read. finish
 * empties the map, and reset stops the thread so that the next start builds a new one. The two
 * static helpers test and prune the timestamp lists of a CallBlockRecord.
 */
package app.metrics;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;

import app.tasks2.TaskRunner;
import passive.measure.PassiveModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class CallBlockCollector implements PassiveModule {

  /**
   * Keyed by subscription id; each key becomes a "subId_<id>" object in fillJson's output.
   */
  public final HashMap<Integer, CallBlockRecord> subscriptions = new HashMap<>();

  /**
   * -1 means no timestamp; both finish and fillJson set it back to -1.
   */
  public volatile long lastTimestampMs = -1;

  public HandlerThread handlerThread = null;

  public Location lastLocation = null;

  public CallBlockCollector(Context context) {
    context.getApplicationContext();
    // Starts from the same empty state that finish leaves behind.
    finish();
  }

  @Override
  public void startCollecting(Location location, PState... pstates) {
    // A null varargs array stops the start before any thread or location is touched.
    if (pstates == null) {
      EDebug.l("@ CallBlock::start(): pState == null");
      return;
    }

    // A quit HandlerThread cannot be started again, so a fresh one is made when none exists or the
    // old one has terminated.
    if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
      handlerThread = new HandlerThread("CallBlock");
      handlerThread.start();
    }

    if (location != null) {
      // Copying means later changes to the caller's Location do not reach the stored one; a null
      // argument keeps the previous location.
      lastLocation = new Location(location);
    }

    Handler handler = new Handler(handlerThread.getLooper());
    handler.post(new TaskRunner(20, this, pstates));
  }

  @Override
  public void reset() {
    if (handlerThread != null) {
      handlerThread.quit();
      handlerThread = null;
    }
  }

  @Override
  public boolean isEnabled() {
    // The result is true only when some record has data and a location is known. For example,
    // records {1: all zero, 2: lteCount 3} give true with a location and false without one.
    for (Integer subscriptionId : subscriptions.keySet()) {
      CallBlockRecord record = subscriptions.get(subscriptionId);
      if (record == null) continue;
      if (record.hasData()) {
        if (lastLocation != null) {
          return true;
        }
        break;
      }
    }
    return false;
  }

  @Override
  public String getName() {
    return "CallBlock";
  }

  @Override
  public void finish() {
    subscriptions.clear();
    lastTimestampMs = -1;
  }

  @Override
  public void fillJson(JSONObject json) {
    EDebug.l("CallBlock::getJsonResult()");
    if (!isEnabled()) {
      EDebug.l("CallBlock::getJsonResult: INVALID result");
      return;
    }

    System.currentTimeMillis();
    try {
      for (Integer subscriptionId : subscriptions.keySet()) {
        CallBlockRecord record = subscriptions.get(subscriptionId);
        if (record == null) continue;
        // An object already under this key is reused, so any entries it holds are kept next to the
        // new counts.
        if (!json.has("subId_" + subscriptionId)) {
          json.put("subId_" + subscriptionId, new JSONObject());
        }
        JSONObject result = (JSONObject) json.get("subId_" + subscriptionId);
        // Zero counts are left out; with gsmCount 0 and lteCount 2 the output is
        // {"subId_1":{"CallBlockLTE":2}}.
        if (record.gsmCount != 0) result.put("CallBlockGSM", record.gsmCount);
        if (record.wcdmaCount != 0) result.put("CallBlock3G", record.wcdmaCount);
        if (record.lteCount != 0) result.put("CallBlockLTE", record.lteCount);
        if (record.nrCount != 0) result.put("CallBlockNR", record.nrCount);
      }
    } catch (Exception e) {
      // Entries written before the exception stay in json.
      EDebug.l(e);
    }
    // This runs after a failed write too.
    lastTimestampMs = -1l;
  }

  public static boolean hasEnoughSamples(
      CallBlockCollector collector, String simpleName, CallBlockRecord subscription) {
    // Needs at least two timestamps in the named list. The names must match "Gsm", "Wcdma", "Lte"
    // or "Nr" exactly, so "gsm" or any other name gives false.
    boolean retVal = false;
    if (simpleName.contentEquals("Gsm")) {
      retVal = subscription.gsmTimestamps.size() >= 2;
    } else if (simpleName.contentEquals("Wcdma")) {
      retVal = subscription.wcdmaTimestamps.size() >= 2;
    } else if (simpleName.contentEquals("Lte")) {
      retVal = subscription.lteTimestamps.size() >= 2;
    } else if (simpleName.contentEquals("Nr")) {
      retVal = subscription.nrTimestamps.size() >= 2;
    }
    return retVal;
  }

  // Keeps only the timestamps of the last 6 seconds.
  public static void trimOldTimestamps(
      CallBlockCollector collector, CallBlockRecord subscription) {
    // Each list is replaced by a new filtered list, and a timestamp exactly 6000 ms old is kept.
    // With now = 10000 and [3000, 4000, 9000], the list becomes [4000, 9000]; future timestamps
    // pass because their difference is negative.
    ArrayList<Long> trimTimestamps = new ArrayList<>();
    for (Long timestamp : subscription.gsmTimestamps) {
      if (System.currentTimeMillis() - timestamp <= 6000) {
        trimTimestamps.add(timestamp);
      }
    }
    subscription.gsmTimestamps = new ArrayList<>(trimTimestamps);
    trimTimestamps.clear();
    for (Long timestamp : subscription.wcdmaTimestamps) {
      if (System.currentTimeMillis() - timestamp <= 6000) {
        trimTimestamps.add(timestamp);
      }
    }
    subscription.wcdmaTimestamps = new ArrayList<>(trimTimestamps);
    trimTimestamps.clear();
    for (Long timestamp : subscription.lteTimestamps) {
      if (System.currentTimeMillis() - timestamp <= 6000) {
        trimTimestamps.add(timestamp);
      }
    }
    subscription.lteTimestamps = new ArrayList<>(trimTimestamps);
    trimTimestamps.clear();
    for (Long timestamp : subscription.nrTimestamps) {
      if (System.currentTimeMillis() - timestamp <= 6000) {
        trimTimestamps.add(timestamp);
      }
    }
    subscription.nrTimestamps = new ArrayList<>(trimTimestamps);
  }
}
