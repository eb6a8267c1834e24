/*
 * Holds a list of cell info entries and a JSON result; it has data only when the list is non-null
 * and non-empty.
 */
package app.metrics;

import com.bradania.android.sdk.Models.Passive.PCellInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public final class JsonBlockData implements BlockData {
  public volatile ArrayList<PCellInfo> entries;
  public JSONObject result;

  @Override
  public boolean hasData() {
    return entries != null && !entries.isEmpty();
  }
}
