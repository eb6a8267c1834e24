package com.pelmenix.cloud.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.profile.ApiResponse;

import java.io.IOException;

/**
 * The backend's usage policy: whether priced networks need a positive GIGA balance. check()
 * fetches it in the background; until it has been fetched the balance is enforced.
 */
public class PolicyChecker {
    private static PolicyChecker instance;
    protected final Context context;
    private final SharedPreferences prefs;

    protected PolicyChecker(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("policy", Context.MODE_PRIVATE);
    }

    public static synchronized PolicyChecker get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PolicyChecker(app);
        return instance;
    }

    public void check() {
        new Thread(() -> {
            try {
                ApiResponse r = new CloudApi(context).post("policy");
                if (r.isSuccess()) prefs.edit().putBoolean("enforceBalance", r.json().optBoolean("enforceBalance", true)).apply();
            } catch (IOException ignored) {
            }
        }).start();
    }

    public boolean shouldEnforceBalance() {
        return prefs.getBoolean("enforceBalance", true);
    }
}
