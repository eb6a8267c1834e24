package geo;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;

import com.bradania.android.sdk.BradaniaSDK;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.debug.SdkPreferences;
import app.location.LegacyLocationHelper;
import gps.GpsUtils;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * The SDK's location helpers: country and city of a location, the last saved location, the
 * location permission and switch, and a location's JSON form.
 */
public final class LocationUtils {
    private LocationUtils() {
    }

    /**
     * The country of the location by the platform geocoder, else the country of the mobile
     * network; upper case, or null when neither is known.
     */
    public static String getCountryCode(Context context, Location location) {
        try {
            if (location != null && Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(context, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                    return addresses.get(0).getCountryCode().toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        return iso == null || iso.isEmpty() ? null : iso.toUpperCase(Locale.US);
    }

    public static void saveLocation(Context context, Location location) {
        SdkPreferences.getInstance(context).saveLocation(location);
    }

    /** The location SdkPreferences.saveLocation stored last, or null. */
    public static Location getSavedLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String lat = prefs.getString("SPROBE_LOCATION_LAT_KEY", null);
        String lon = prefs.getString("SPROBE_LOCATION_LON_KEY", null);
        if (lat == null || lon == null) return null;
        try {
            Location location = new Location(prefs.getString("SPROBE_LOCATION_PROVIDER_KEY", "saved"));
            location.setLatitude(Double.parseDouble(lat));
            location.setLongitude(Double.parseDouble(lon));
            location.setAccuracy(Float.parseFloat(prefs.getString("SPROBE_LOCATION_ACC_KEY", "0")));
            location.setTime(Long.parseLong(prefs.getString("SPROBE_LOCATION_TIME_KEY", "0")));
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The city (locality) of the location by the platform geocoder, or null. */
    public static String getCityName(Context context, Location location) {
        try {
            if (location != null && Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(context, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) return addresses.get(0).getLocality();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Location getLastLocation(Context context) {
        return getSavedLocation(context);
    }

    /** A new fix from a location helper becomes the saved location. */
    public static void deliverLocation(Context context, Location location) {
        saveLocation(context, location);
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        return GpsUtils.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static boolean isLocationServiceEnabled(Context context) {
        return isLocationEnabled(context);
    }

    public static boolean isLocationValid(Location location, int maxAccuracy, long maxLocationAge) {
        return LegacyLocationHelper.isLocationValid(location, maxAccuracy, maxLocationAge);
    }

    /** Adds the location access of a result: "LocationPermission" (none, foreground, background) and "LocationEnabled". */
    public static void addLocationFields(Context context, JSONObject json) {
        try {
            String permission = !hasLocationPermission(context) ? "none"
                    : Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED ? "background" : "foreground";
            json.put("LocationPermission", permission);
            json.put("LocationEnabled", isLocationEnabled(context));
        } catch (JSONException ignored) {
        }
    }

    public static void addLocationDetails(Context context, JSONObject json) {
        addLocationFields(context, json);
    }

    /** The location as JSON, with the time it was taken at. */
    public static JSONObject toJson(Location location, long timestamp) {
        JSONObject json = new JSONObject();
        if (location == null) return json;
        try {
            json.put("Latitude", location.getLatitude());
            json.put("Longitude", location.getLongitude());
            json.put("Accuracy", location.getAccuracy());
            json.put("Provider", location.getProvider());
            json.put("Timestamp", timestamp);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * The passive thread's sending state after it stored a sample: 10 (sending allowed, on Wi-Fi or
     * under the mobile limit) sends the stored logs now through a one-time BackupWorker.
     */
    public static void setState(Context context, int state) {
        if (state == 10) {
            BradaniaSDK.Probe.startBackupWorkerOnce(context);
        }
    }
}
