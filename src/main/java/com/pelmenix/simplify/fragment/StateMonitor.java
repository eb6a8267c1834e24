package com.pelmenix.simplify.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.UserAccount;

/**
 * Checks every 5 s whether the user's hotspot session is active and tells the listener when that
 * changes: discovery of nearby devices runs while a session is on.
 */
public class StateMonitor {

    private static final long INTERVAL_MS = 5000;
    private final Context context;
    private final StateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Boolean active;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            boolean now = CloudSession.getInstance(context).isHotspotActive();
            if (active == null || now != active) {
                active = now;
                UserAccount user = CloudSession.getInstance(context).getCurrentUser();
                Hotspot hotspot = user == null ? null : CloudRepository.getInstance(context).getHotspot(user.getId());
                if (now) {
                    listener.onStartDiscovery(hotspot);
                } else {
                    listener.onStopDiscovery(hotspot);
                }
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public StateMonitor(Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        handler.post(check);
    }

    public void stop() {
        handler.removeCallbacks(check);
        active = null;
    }
}
