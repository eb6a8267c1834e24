package geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import app.debug.SdkPreferences;

import java.util.List;
import java.util.Locale;

/** The SDK's location helpers: the country of a location and the last saved location. */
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
}
