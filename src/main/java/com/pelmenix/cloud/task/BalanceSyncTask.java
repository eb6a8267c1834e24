package com.pelmenix.cloud.task;

import android.content.Context;
import android.os.AsyncTask;

import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;

import java.io.IOException;

/**
 * Reads the signed-in user's GIGA balance and totals from the backend into the "GIGA"
 * preferences, where the screens and services read them (totals of KB as MB, GIGA as thousandths).
 */
public class BalanceSyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    public BalanceSyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        UserAccount user = CloudSession.getInstance(context).getCurrentUser();
        if (user == null) return false;
        try {
            ApiResponse r = new CloudApi(context).fetchBalance(user.accountKey(), user.phoneKey());
            if (!r.isSuccessful()) return false;
            context.getSharedPreferences("GIGA", Context.MODE_PRIVATE).edit()
                    .putFloat("GIGAamount", (float) r.gigaAmount())
                    .putInt("TotalUsage", (int) (r.totalUsage() / 1024))
                    .putInt("TotalSell", (int) (r.totalSell() / 1024))
                    .putInt("TotalUsageGIGA", (int) (r.totalUsageGiga() * 1000))
                    .apply();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
