package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import java.util.List;

/**
 * The SDK configuration served by the config address (AppConfig.configUrl) and cached as Gson
 * JSON under SPROBE_GEOFENCE_CONFIG_KEY. Absent keys read as null.
 */
public class Config {
    private Long checkInterval;
    private List<Job> jobs;
    private Long maxMobileMB;
    private List<MaxMobileMBPerApp> maxMobileMBPerApp;
    public Long nonAppIspMb;
    public Long smTrafficMb;
    public Integer minBatteryPercent;
    public boolean sendSignalStrengthDetails;
    private List<LaunchJob> launchJobs;
    private List<String> locationOptionalAppIds;
    private List<String> optionalLocationCountries;
    private String serversUrl;
    private Settings settings;

    /** Seconds between two downloads of the config; one day when the server names none. */
    public long getCheckInterval() {
        return checkInterval != null ? checkInterval : 86400L;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public Long getMaxMobileMB() {
        return maxMobileMB;
    }

    public List<MaxMobileMBPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    /** The first launch job listed for this app, or null. */
    public LaunchJob getLaunchJob(Context context) {
        if (launchJobs != null) {
            for (LaunchJob launchJob : launchJobs) {
                if (AppIds.contains(launchJob.appIds, context.getPackageName())) return launchJob;
            }
        }
        return null;
    }

    public boolean isLocationOptional(String packageName) {
        return AppIds.contains(locationOptionalAppIds, packageName);
    }

    public boolean isOptionalLocationAllowedByCountry(String countryCode) {
        if (optionalLocationCountries == null || countryCode == null) return false;
        for (String country : optionalLocationCountries) {
            if (country.equalsIgnoreCase(countryCode)) return true;
        }
        return false;
    }

    public String getServersUrl(Context context) {
        return serversUrl;
    }

    public Settings getSettings() {
        return settings;
    }
}
