/*
 * Holds the passive-measurement settings read from JSON by Gson and resolves each value for the
 * running app. Most getters first scan appSettings and return the first non-null value from an
 * entry whose allowForAppId accepts the context. If no entry gives one, they fall back to this
 * object's own field, but only when the app's package name is listed in appIds; otherwise they
 * return a fixed default. getActiveLocationTime has no top-level fallback and returns null.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {
    /**
     * The initializer survives Gson parsing when the key is absent, but an explicit JSON null sets
     * the field to null, which the getter then treats as unset and replaces with 30.
     */
    @SerializedName("maxValidLocationTime")
    @Expose
    private Integer maxValidLocationTime = 30;

    @SerializedName("maxWorkerSessionTime")
    @Expose
    private Integer maxWorkerSessionTime = 540;

    @SerializedName("maxSendLimitMB")
    @Expose
    public Integer maxSendLimitMB = 100;

    @SerializedName("isEnablePingModule")
    @Expose
    public Boolean isEnablePingModule = Boolean.FALSE;

    @SerializedName("pingHost")
    @Expose
    public String pingHost = null;

    @SerializedName("pingTimeout")
    @Expose
    public Long pingTimeout = 0L;

    @SerializedName("pingCount")
    @Expose
    public Integer pingCount = 0;

    @SerializedName("maxWorkerSessionTimeInCharging")
    @Expose
    private Integer maxWorkerSessionTimeInCharging = 540;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    @SerializedName("throughputPercentLimitForActiveTests")
    @Expose
    private Integer throughputPercentLimitForActiveTests = 30;

    @SerializedName("throughputPercentLimitForNonActiveTests")
    @Expose
    private Integer throughputPercentLimitForNonActiveTests = 30;

    @SerializedName("sendThroughputDetailResults")
    @Expose
    private Integer sendThroughputDetailResults = 1;

    /**
     * Has no initializer, so when the key is absent the matching getter can only return an
     * appSettings value or null.
     */
    @SerializedName("expectedCollectionTimeSec")
    @Expose
    private Integer expectedCollectionTimeSec;

    @SerializedName("maxCollectionTimeSec")
    @Expose
    private Integer maxCollectionTimeSec;

    @SerializedName("appSettings")
    @Expose
    private List<AppSettings> appSettings;


    /**
     * Compares the application package name exactly and case-sensitively against each appIds
     * entry, skipping null entries. A null or empty appIds matches no app, so every top-level
     * fallback below yields its hard default.
     */
    private boolean allowForAppId(Context context) {
        if (getAppIds() == null || getAppIds().isEmpty()) return false;
        final String packageName = context.getApplicationContext().getPackageName();

        for (String appId : getAppIds()) {
            if (appId != null && appId.contentEquals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Example: if the first matching entry has a null maxValidLocationTime and a later matching
     * entry has 60, the result is 60. With no such entry, appIds ["a.b"] and package "c.d", the
     * result is 30 even if the field holds another value.
     */
    public int getMaxValidLocationTime(Context context) {
        if (appSettings != null) {
            for (AppSettings setting : appSettings) {
                if (setting.allowForAppId(context)) {
                    if (setting.maxValidLocationTime != null) {
                        return setting.maxValidLocationTime;
                    }
                }
            }
        }
        return maxValidLocationTime != null && allowForAppId(context) ? maxValidLocationTime : 30;
    }


    /**
     * Declared as Integer but never returns null, because both the override and the fallback paths
     * are null-checked.
     */
    public Integer getMaxWorkerSessionTime(Context context) {
        if (appSettings != null) {
            for (AppSettings setting : appSettings) {
                if (setting.allowForAppId(context)) {
                    if (setting.maxWorkerSessionTime != null) {
                        return setting.maxWorkerSessionTime;
                    }
                }
            }
        }
        return maxWorkerSessionTime != null && allowForAppId(context) ? maxWorkerSessionTime : 540;
    }

    /**
     * Unlike the location and session-time getters, this one and the next three have no
     * appSettings override and read only the top-level field.
     */
    public int getMaxWorkerSessionTimeInCharging(Context context) {
        return maxWorkerSessionTimeInCharging != null && allowForAppId(context) ? maxWorkerSessionTimeInCharging : 540;
    }

    public int getThroughputPercentLimitForActiveTests(Context context) {
        return throughputPercentLimitForActiveTests != null && allowForAppId(context) ? throughputPercentLimitForActiveTests : 30;
    }

    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        return throughputPercentLimitForNonActiveTests != null && allowForAppId(context) ? throughputPercentLimitForNonActiveTests : 30;
    }

    public int getSendThroughputDetailResults(Context context) {
        return sendThroughputDetailResults != null && allowForAppId(context) ? sendThroughputDetailResults : 1;
    }

    /**
     * Multiplies the matched entry's fusedLocationRequestInterval by 1000 as a long, so 15 becomes
     * 15000. It returns null when appSettings is null or no matching entry sets the interval.
     */
    public Long getActiveLocationTime(Context context) {
        if (appSettings != null) {
            for (AppSettings setting : appSettings) {
                if (setting.allowForAppId(context)) {
                    if (setting.fusedLocationRequestInterval != null) {
                        return setting.fusedLocationRequestInterval * 1000L;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null result means neither a matching entry nor an allowed top-level field supplies a
     * value; there is no numeric default.
     */
    public Integer getExpectedCollectionTimeSec(Context context) {
        if (appSettings != null) {
            for (AppSettings setting : appSettings) {
                if (setting.allowForAppId(context)) {
                    if (setting.expectedCollectionTimeSec != null) {
                        return setting.expectedCollectionTimeSec;
                    }
                }
            }
        }
        return expectedCollectionTimeSec != null && allowForAppId(context) ? expectedCollectionTimeSec : null;

    }

    public Integer getMaxCollectionTimeSec(Context context) {
        if (appSettings != null) {
            for (AppSettings setting : appSettings) {
                if (setting.allowForAppId(context)) {
                    if (setting.maxCollectionTimeSec != null) {
                        return setting.maxCollectionTimeSec;
                    }
                }
            }
        }
        return maxCollectionTimeSec != null && allowForAppId(context) ? maxCollectionTimeSec : null;
    }
}
