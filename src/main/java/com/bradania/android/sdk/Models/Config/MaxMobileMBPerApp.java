package com.bradania.android.sdk.Models.Config;

/** The mobile-data budget (MB) of one app. */
public class MaxMobileMBPerApp {
    private String appId;
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }
}
