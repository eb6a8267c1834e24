package com.bradania.android.sdk.Public.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Result of the YouTube test: the "|key=value" fields of the page-load command's result
 * (fullyLoaded, TTFB, loadEventEnd, ... in ms) and the cells of each SIM when it ended.
 */
public class YouTubeTestResult {
    private final Map<String, String> values = new LinkedHashMap<>();
    private ArrayList<SCellInfo> cellInfoList = new ArrayList<>();

    public YouTubeTestResult(String result) {
        for (String part : result.split(Pattern.quote("|"))) {
            int eq = part.indexOf('=');
            if (eq > 0) values.put(part.substring(0, eq), part.substring(eq + 1));
        }
    }

    /** A field of the result, such as "fullyLoaded"; null when absent. */
    public String getValue(String key) {
        return values.get(key);
    }

    public ArrayList<SCellInfo> getCellInfoList() {
        return cellInfoList;
    }

    public void setCellInfoList(ArrayList<SCellInfo> cellInfoList) {
        this.cellInfoList = cellInfoList;
    }

    @Override
    public String toString() {
        return "YouTubeTestResult{" + values + ", cellInfoList=" + cellInfoList + "}";
    }
}
