package com.bradania.android.sdk.Models.Config;

import java.util.List;

/** Per-app switches: the listed apps run no config or passive work. */
public class General {
    private List<String> configDisabledAppIds;
    private List<String> passiveDisabledAppIds;
    private List<AlarmWakeupIntervalPerApp> alarmWakeupIntervals;

    public boolean isConfigDisabled(String packageName) {
        return AppIds.contains(configDisabledAppIds, packageName);
    }

    public boolean isPassiveDisabled(String packageName) {
        return AppIds.contains(passiveDisabledAppIds, packageName);
    }

    public AlarmWakeupIntervalPerApp getPackageAlarmWakeupInterval(String packageName) {
        if (alarmWakeupIntervals != null) {
            for (AlarmWakeupIntervalPerApp interval : alarmWakeupIntervals) {
                if (packageName != null && packageName.equals(interval.appId)) return interval;
            }
        }
        return null;
    }
}
