package com.pelmenix.cloud;

import android.content.Context;
import android.net.TrafficStats;

import com.pelmenix.cloud.profile.UserAccount;

/**
 * Meters the Wi-Fi connection into the UsageTracker (all traffic but the mobile network's) and
 * books what it meters as the signed-in user's usage of the day.
 */
public class WifiWatcher implements UsageTracker.Source, UsageTracker.Listener {
    private final Context context;

    public WifiWatcher(Context context) {
        this.context = context.getApplicationContext();
        UsageTracker.getInstance().setSource(this, this);
    }

    @Override
    public long rxBytes() {
        return Math.max(0, TrafficStats.getTotalRxBytes()) - Math.max(0, TrafficStats.getMobileRxBytes());
    }

    @Override
    public long txBytes() {
        return Math.max(0, TrafficStats.getTotalTxBytes()) - Math.max(0, TrafficStats.getMobileTxBytes());
    }

    @Override
    public void onUsage(long bytes) {
        UserAccount user = CloudSession.getInstance(context).getCurrentUser();
        if (user != null) CloudRepository.getInstance(context).addUsedData(bytes, user.getId());
    }

    public void stop() {
        UsageTracker.getInstance().setSource(null, null);
    }
}
