package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import android.preference.PreferenceManager;

import java.util.List;

/** One debug command: it applies to the listed apps and, when uniqueIds is given, to those devices only. */
public class DebugCmd {
    private List<String> appIds;
    private List<String> uniqueIds;

    public boolean allowForAppId(Context context) {
        return AppIds.contains(appIds, context.getPackageName());
    }

    public boolean allowForUniqueId(Context context) {
        return uniqueIds == null || uniqueIds.isEmpty()
                || uniqueIds.contains(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("SPROBE_UniqueID", ""));
    }
}
