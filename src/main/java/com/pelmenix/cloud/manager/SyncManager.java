package com.pelmenix.cloud.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelmenix.cloud.task.BalanceSyncTask;

/** Syncs the GIGA balance once a minute while the main screen is shown. */
public class SyncManager {
    private static SyncManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sync = new Runnable() {
        @Override
        public void run() {
            new BalanceSyncTask(context).execute();
            handler.postDelayed(this, 60000);
        }
    };

    private SyncManager(Context context) {
        this.context = context;
    }

    public static synchronized SyncManager get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new SyncManager(app);
        return instance;
    }

    public void start() {
        handler.removeCallbacks(sync);
        handler.post(sync);
    }

    public void stop() {
        handler.removeCallbacks(sync);
    }
}
