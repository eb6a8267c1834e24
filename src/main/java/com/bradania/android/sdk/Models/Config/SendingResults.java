/*
 * Holds the result-upload settings read by Gson, and gives out the upload url only when the
 * running app's package name is listed in appIds.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {

    @SerializedName("wifiOnly")
    @Expose
    public Boolean wifiOnly = null;

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    /**
     * Same exact package-name match as in PassiveMeasurement: a null or empty appIds denies every
     * app.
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

    /**
     * Leaves wifiOnly out of the text.
     */
    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Returns null both when no url is configured and when the app is not listed, so callers
     * cannot tell the two cases apart.
     */
    public String getUrl(Context context) {
        return allowForAppId(context) ? url : null;
    }

}
