package com.bradania.android.sdk.Models;

import org.json.JSONObject;

/** The signal-strength summary of a subscription ("SignalStrengthsSummary" in the results). */
public class SignalStrengthValues {
    private final JSONObject summary = new JSONObject();

    public JSONObject getJsonValue() {
        return summary;
    }
}
