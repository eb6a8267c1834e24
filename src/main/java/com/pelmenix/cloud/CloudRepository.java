package com.pelmenix.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.NotificationSettings;
import com.pelmenix.cloud.profile.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Per-user settings and counters kept on the device ("cloud_repository" preferences), each under
 * "<user key>.<name>". Limits are bytes (1 MB = 1024 * 1000); the usage counters are per day.
 */
public class CloudRepository {
    /** 999 MB, the limit until the user sets one. */
    static final long DEFAULT_LIMIT = 1024 * 999L * 1000;
    private static CloudRepository instance;
    private final Context context;
    private final SharedPreferences prefs;

    private CloudRepository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cloud_repository", Context.MODE_PRIVATE);
    }

    public static synchronized CloudRepository getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new CloudRepository(app);
        return instance;
    }

    public static CloudRepository get(Context context) {
        return getInstance(context);
    }

    private static String key(String user, String name) {
        return user + "." + name;
    }

    private static String today(String user, String name) {
        return key(user, name) + "." + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private boolean flag(String user, String name, boolean fallback) {
        return prefs.getBoolean(key(user, name), fallback);
    }

    private void setFlag(String user, String name, boolean value) {
        prefs.edit().putBoolean(key(user, name), value).apply();
    }

    public Hotspot getHotspot(String user) {
        try {
            String json = prefs.getString(key(user, "hotspot"), null);
            return json == null ? null : Hotspot.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveHotspot(Hotspot hotspot, String user) {
        prefs.edit().putString(key(user, "hotspot"), hotspot.toJson().toString()).apply();
    }

    public boolean isZeroTouchEnabled(String user) { return flag(user, "zeroTouch", true); }
    public void setZeroTouchEnabled(boolean on, String user) { setFlag(user, "zeroTouch", on); }
    public boolean hasZeroTouchFlag(String user) { return isZeroTouchEnabled(user); }
    public void setZeroTouch(boolean on, String user) { setZeroTouchEnabled(on, user); }
    public boolean isZeroTouchDefault(String user) { return flag(user, "zeroTouchDefault", true); }
    public void setZeroTouchDefault(boolean on, String user) { setFlag(user, "zeroTouchDefault", on); }
    /** Whether the zero-touch notice may still be shown. */
    public boolean hasSkipFlag(String user) { return flag(user, "zeroTouchNotice", true); }
    public void setSkipFlag(boolean on, String user) { setFlag(user, "zeroTouchNotice", on); }
    public boolean isAutoConnectEnabled(String user) { return flag(user, "autoConnect", false); }
    public void setAutoConnectEnabled(boolean on, String user) { setFlag(user, "autoConnect", on); }

    public long getDataUsageLimit(String user) { return prefs.getLong(key(user, "usageLimit"), DEFAULT_LIMIT); }
    public void setDataUsageLimit(long bytes, String user) { prefs.edit().putLong(key(user, "usageLimit"), bytes).apply(); }
    public long getUsageLimit(String user) { return getDataUsageLimit(user); }
    public void setUsageLimit(long bytes, String user) { setDataUsageLimit(bytes, user); }
    public long getDataSharingLimit(String user) { return prefs.getLong(key(user, "sharingLimit"), DEFAULT_LIMIT); }
    public void setDataSharingLimit(long bytes, String user) { prefs.edit().putLong(key(user, "sharingLimit"), bytes).apply(); }
    /** The sharing limit: the most the user sells in a day. */
    public long getSellingLimit(String user) { return getDataSharingLimit(user); }
    public void setBalance(long bytes, String user) { setDataSharingLimit(bytes, user); }
    /** True while the default limits stand, false once the user has set limits. */
    public boolean getDefaultUsage(String user) { return flag(user, "defaultLimits", true); }
    public void setLimitsApplied(String user, boolean defaults) { setFlag(user, "defaultLimits", defaults); }

    /** Adds bytes used on Simplify networks today. */
    public void addUsedData(long bytes, String user) {
        prefs.edit().putLong(today(user, "used"), getUsage(user) + bytes).apply();
    }

    /** Bytes used on Simplify networks today. */
    public long getUsage(String user) { return prefs.getLong(today(user, "used"), 0); }

    /** Adds KB shared through the user's hotspot today. */
    public void addUsage(long kb, String user) {
        prefs.edit().putLong(today(user, "sold"), prefs.getLong(today(user, "sold"), 0) + kb).apply();
    }

    /** Bytes shared through the user's hotspot today. */
    public long getUsedAmount(String user) { return prefs.getLong(today(user, "sold"), 0) * 1024; }

    public NotificationSettings getNotificationSettings(String user) {
        return new NotificationSettings(flag(user, "notifyNewDevice", true), flag(user, "notifyDisconnected", true),
                flag(user, "notifySellerNearby", true));
    }

    public void saveNotificationSettings(String user, boolean newDevice, boolean disconnected, boolean sellerNearby) {
        prefs.edit().putBoolean(key(user, "notifyNewDevice"), newDevice).putBoolean(key(user, "notifyDisconnected"), disconnected)
                .putBoolean(key(user, "notifySellerNearby"), sellerNearby).apply();
    }

    /** Writes the settings as they read, defaults included, so that each one is kept. */
    public void syncNotificationSettings(String user) {
        NotificationSettings s = getNotificationSettings(user);
        saveNotificationSettings(user, s.getNewConnectedDevice(), s.getDeviceDisconnected(), s.getSimplifySellerNearby());
    }

    public void saveProfile(Profile profile, String user) {
        prefs.edit().putString(key(user, "merchantId"), profile.getMerchantId()).apply();
    }

    /** The user's merchant record, or null when the backend named none. */
    public Profile findMerchant(String user) {
        String merchantId = prefs.getString(key(user, "merchantId"), null);
        return merchantId == null ? null : new Profile(merchantId);
    }

    public void setCurrentUser(String user) { prefs.edit().putString("currentUser", user).apply(); }
    public void setCurrentUserId(String user) { setCurrentUser(user); }
    public void saveUserId(String user) { setCurrentUser(user); }

    public void saveCredentials(String token, String user) {
        prefs.edit().putString(key(user, "token"), token).apply();
    }

    public void saveContacts(List<ContactEntry> contacts, String user) {
        CloudCache cache = CloudCache.getInstance(context);
        for (ContactEntry entry : contacts) cache.saveContact(entry, user);
    }

    /**
     * Where the user is: the newest fix the phone has, kept for the user; a mocked fix reads as
     * 0.001, 0.001. Without any fix, the user's last kept place, or 0, 0.
     */
    public Location findLocation(String user) {
        Location fix = lastKnownLocation(context);
        if (fix != null) {
            double lat = fix.isFromMockProvider() ? 0.001 : fix.getLatitude();
            double lng = fix.isFromMockProvider() ? 0.001 : fix.getLongitude();
            prefs.edit().putString(key(user, "location"), lat + "," + lng).apply();
        }
        String[] kept = prefs.getString(key(user, "location"), "0,0").split(",");
        Location location = new Location("kept");
        location.setLatitude(Double.parseDouble(kept[0]));
        location.setLongitude(Double.parseDouble(kept[1]));
        return location;
    }

    static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(false)) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return best;
    }
}
