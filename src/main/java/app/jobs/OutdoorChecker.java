package app.jobs;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import geo.LocationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Whether the unique id must be withheld ("NONE"): the app declared its user a GDPR user
 * (BradaniaSDK.isGDPR), or the device is in the EU/EEA, by the given country code or else by its
 * location or network.
 */
public final class OutdoorChecker {
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    private OutdoorChecker() {
    }

    public static boolean isRestricted(Context context, String countryCode) {
        if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("SPROBE_IS_GDPR", false)) {
            return true;
        }
        String country = countryCode != null ? countryCode : LocationUtils.getCountryCode(context, null);
        return country != null && GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    public static boolean isOutdoor(Context context, Location location) {
        return isRestricted(context, location != null ? LocationUtils.getCountryCode(context, location) : null);
    }

    // The other names the SDK's files call the check by.
    public static boolean isOutdoorCountry(Context context, String countryCode) {
        return isRestricted(context, countryCode);
    }

    public static boolean isUniqueIdRestricted(Context context, String countryCode) {
        return isRestricted(context, countryCode);
    }

    public static boolean isOutdoor(Context context, String countryCode) {
        return isRestricted(context, countryCode);
    }
}
