/*
 * Runs an ICMP ping measurement on a background HandlerThread and writes its results into JSON.
 * startCollecting posts a PassiveMeasurementRunnable bound to this collector unless a run
 * timestamp is still set. fillJson writes pingResult only when isEnabled accepts it, and then
 * clears it. finish clears lastRunMs once intervalMs has passed, which allows the next start to
 * run.
 */
package app.metrics;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import passive.measure.PassiveMeasurementRunnable;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import app.debug.NetworkUtils;
import passive.measure.PassiveModule;

import org.json.JSONObject;

public final class IcmpPingCollector implements PassiveModule {

  public PingResult pingResult;

  public volatile long lastRunMs;
  public Long intervalMs;

  public String domain;
  public Integer pingCount;

  public HandlerThread handlerThread = null;

  public IcmpPingCollector() {}

  @Override
  public void startCollecting(Location location, PState... pStates) {
    // While lastRunMs is positive, the start is skipped; finish is what sets it back to -1.
    if (lastRunMs > 0) {
      return;
    }

    // A terminated HandlerThread cannot be restarted, so a new one is created in its place.
    if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
      handlerThread = new HandlerThread("ICMPPingBlock");
      handlerThread.start();
    }
    if (location != null) {
      new Location(location);
    }
    try {
      Handler handler = new Handler(handlerThread.getLooper());
      handler.post(new PassiveMeasurementRunnable(this, 7));
    } catch (Exception ex) {
    }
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
    // A result is accepted when its min is above 0 and below 10000 and it received no more packets
    // than it sent; a min of 0 is rejected.
    if (pingResult != null
        && pingResult.min > 0
        && pingResult.min < 10000.0F
        && pingResult.packetsReceived <= pingResult.packetsTransmitted) {
      return true;
    }

    return false;
  }

  @Override
  public String getName() {
    return "ICMPPingBlock";
  }

  @Override
  public void finish() {
    // intervalMs must be set before this call, because unboxing a null Long throws. Example:
    // lastRunMs 1000, intervalMs 5000 and a current time of 7000 give 6000 > 5000, so lastRunMs
    // becomes -1.
    if (System.currentTimeMillis() - lastRunMs > intervalMs) {
      lastRunMs = -1;
    }
  }

  @Override
  public void fillJson(JSONObject json) {
    if (!isEnabled()) {
      return;
    }

    System.currentTimeMillis();
    try {
      json.put("PingSamples", pingResult.array);
      json.put("Ping", pingResult.min);
      json.put("Jitter", NetworkUtils.calculateAverageDelta(pingResult.array));
      json.put("Domain", domain);
      json.put("PacketDiscard", pingResult.getPacketDiscard());
      json.put("OutOfOrderCount", pingResult.packetsOutOfOrder);
      json.put("PacketLoss", pingResult.getPacketLoss());
      // pingResult is cleared only after every put succeeds; on an exception it stays, and keys
      // already written remain in json.
      pingResult = null;
    } catch (Exception e) {
      EDebug.l(e);
    }
  }
}
