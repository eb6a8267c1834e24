package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import java.util.List;

/** Passive-measurement values for the listed apps; null values fall back to the general ones. */
public class AppSettings {
    private List<String> appIds;
    public Integer maxValidLocationTime;
    public Integer maxWorkerSessionTime;
    public Integer fusedLocationRequestInterval;
    public Integer expectedCollectionTimeSec;
    public Integer maxCollectionTimeSec;

    public boolean allowForAppId(Context context) {
        return AppIds.contains(appIds, context.getApplicationContext().getPackageName());
    }
}
