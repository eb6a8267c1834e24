package com.bradania.android.sdk.Models.Config;

/** The alarm interval (minutes) for one app. */
public class AlarmWakeupIntervalPerApp {
    String appId;
    private Long value;

    public Long getValue() {
        return value;
    }
}
