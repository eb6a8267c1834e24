package com.bradania.android.sdk.Models;

import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signal strengths seen during a test and their summary ("SignalStrengthsSummary" in the
 * results): how many, and the lowest, highest and mean level (0..4) and dBm.
 */
public class SignalStrengthValues {
    private final List<Integer> levels = new ArrayList<>();
    private final List<Integer> dbms = new ArrayList<>();

    public synchronized void insertSignalStrengthValue(SignalStrength signalStrength) {
        if (signalStrength == null) return;
        levels.add(signalStrength.getLevel());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
        if (!strengths.isEmpty() && strengths.get(0).getDbm() != Integer.MAX_VALUE) dbms.add(strengths.get(0).getDbm());
    }

    public synchronized JSONObject getJsonValue() {
        JSONObject summary = new JSONObject();
        try {
            summary.put("Count", levels.size());
            put(summary, "Level", levels);
            put(summary, "Dbm", dbms);
        } catch (Exception e) {
            EDebug.l(e);
        }
        return summary;
    }

    private static void put(JSONObject summary, String name, List<Integer> values) throws Exception {
        if (values.isEmpty()) return;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        double sum = 0;
        for (int value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }
        summary.put(name + "Min", min);
        summary.put(name + "Max", max);
        summary.put(name + "Avg", sum / values.size());
    }
}
