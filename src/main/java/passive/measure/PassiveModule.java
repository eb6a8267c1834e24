/*
 * Contract for one passive collector. The measurement thread checks isEnabled, has fillJson write
 * output into a JSONObject, then calls finish. getName decides whether that output goes top-level
 * or under the per-SIM subscriptions object.
 */
package passive.measure;

import android.location.Location;

import com.bradania.android.sdk.Models.Passive.PState;

import org.json.JSONObject;

public interface PassiveModule {

  boolean isEnabled();

  String getName();

  void startCollecting(Location location, PState... states);

  void finish();

  void reset();

  void fillJson(JSONObject json);
}
