package com.bradania.android.sdk.Models.Config;

import java.util.List;

/** The app-id lists of the config: an entry names a package exactly. */
final class AppIds {
    private AppIds() {
    }

    static boolean contains(List<String> appIds, String packageName) {
        if (appIds == null || packageName == null) return false;
        for (String appId : appIds) {
            if (packageName.equals(appId)) return true;
        }
        return false;
    }
}
