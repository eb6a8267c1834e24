package com.pelmenix.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.pelmenix.cloud.model.WifiNetwork;
import com.pelmenix.cloud.profile.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user and the session's flags, kept in the "cloud_session" preferences. All the
 * names the screens and services use for one thing reach the same state.
 */
public class CloudSession {
    private static CloudSession instance;
    private final Context context;
    private final SharedPreferences prefs;
    private WifiNetwork currentNetwork;

    private CloudSession(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE);
    }

    public static synchronized CloudSession getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new CloudSession(app);
        return instance;
    }

    public static CloudSession get(Context context) {
        return getInstance(context);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public UserAccount getCurrentUser() {
        String json = prefs.getString("user", null);
        try {
            return json == null ? null : UserAccount.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public UserAccount getUserAccount() { return getCurrentUser(); }
    public UserAccount getAccount() { return getCurrentUser(); }
    public UserAccount getmUser() { return getCurrentUser(); }
    public UserAccount currentUser() { return getCurrentUser(); }

    public void saveUser(UserAccount user) {
        prefs.edit().putString("user", user.toJson().toString()).apply();
    }

    public void setUser(UserAccount user) { saveUser(user); }

    /** Signs the user out. */
    public void clear() {
        prefs.edit().remove("user").apply();
    }

    /** KB used: the charge last read for the user plus what the tracker metered since. */
    public long getUsedData() {
        UsageTracker tracker = UsageTracker.getInstance();
        return prefs.getLong("charge", 0) + tracker.getDownloaded() + tracker.getUploaded();
    }

    public Long usage() { return getUsedData(); }

    public void setCharge(Long charge) {
        prefs.edit().putLong("charge", charge).apply();
    }

    /** The Wi-Fi network the phone is connected to, as WifiMonitor last saw it. */
    public WifiNetwork getCurrentNetwork() { return currentNetwork; }

    public void setCurrentNetwork(WifiNetwork network) { currentNetwork = network; }

    public boolean isHotspotActive() { return prefs.getBoolean("hotspotActive", false); }

    public void setHotspotSessionActive(boolean active) {
        prefs.edit().putBoolean("hotspotActive", active).apply();
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    /** True when the last known location comes from a mock provider. */
    public boolean isMockLocation() {
        Location location = CloudRepository.lastKnownLocation(context);
        return location != null && location.isFromMockProvider();
    }

    /** Buying is locked while the location is mocked. */
    public boolean isSecurityLocked() { return isMockLocation(); }
}
