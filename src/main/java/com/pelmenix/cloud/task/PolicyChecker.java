package com.pelmenix.cloud.task;

import android.content.Context;

/** The services' name of the one usage policy, {@link com.pelmenix.cloud.manager.PolicyChecker}. */
public class PolicyChecker extends com.pelmenix.cloud.manager.PolicyChecker {
    private static PolicyChecker instance;

    private PolicyChecker(Context context) {
        super(context);
    }

    public static synchronized PolicyChecker getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PolicyChecker(app);
        return instance;
    }
}
