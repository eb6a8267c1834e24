/*
 * Finds a device location through a lazily created singleton that holds the application context.
 * requestLocation uses the fused provider through getLocationGMS when Google Play services is
 * available, else getLastKnownLocation. getLocationGMS first tries a recent cached fix from
 * getRecentLocation. It then requests live updates into a two-slot array filled by
 * LocationUpdateCallback and polls that array, blocking the calling thread for up to the timeout.
 * On Wi-Fi, a found location is saved, and a missing one is replaced by the saved one.
 */
package app.debug;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.bradania.android.sdk.Public.EDebug;
import geo.LocationUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class LocationFinder {
    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built finder.
     */
    public static volatile LocationFinder instance;
    public Context context;

    /**
     * Only the first caller's application context is kept; contexts passed later are ignored.
     */
    public static LocationFinder getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LocationFinder.class) {
                if (instance == null) {
                    LocationFinder finder = new LocationFinder();
                    finder.context = context.getApplicationContext();
                    instance = finder;
                }
            }
        }

        return instance;
    }

    /**
     * Returns null without fine or coarse permission. On Wi-Fi a saved location wins. Otherwise it
     * takes each provider's last known fix and keeps the youngest by getLocationAgeSeconds,
     * ignoring accuracy. On a tie the earlier provider's fix stays, because the comparison is
     * strict.
     */
    @Nullable
    public final Location getLastKnownLocation() {

        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            return null;
        }

        if (NetworkUtils.isWifiConnected(context)) {
            Location location = LocationUtils.getSavedLocation(context);
            if (location != null) {
                return location;
            }
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = locationManager.getAllProviders();
            List<Location> locations = new ArrayList<>();

            for (String provider : providers) {
                @SuppressLint("MissingPermission") Location providerLocation = locationManager.getLastKnownLocation(provider);
                locations.add(providerLocation);
            }

            Location location = null;
            for (Location lastLocation : locations) {
                if (lastLocation != null && (location == null ? true : getLocationAgeSeconds(location) > getLocationAgeSeconds(lastLocation))) {
                    location = lastLocation;
                }
            }

            // A fused fix is treated as current
            if (location != null) {
                if ("fused".equals(location.getProvider())) {
                    // Setting the time to now and the elapsed-realtime value to 0 makes
                    // getLocationAgeSeconds use getTime and report age 0. The returned object
                    // itself is changed.
                    location.setTime(System.currentTimeMillis());
                    location.setElapsedRealtimeNanos(0);
                }
            }

            return location;
        }

        return null;
    }

    /**
     * Returns null without location permission. Without Play services it uses last known fixes
     * only, and the accuracy and age arguments are ignored.
     */
    @Nullable
    public final Location requestLocation(int minLocationAccuracy, int fallbackMinLocationAccuracy, long locationTimeoutMs, long maxValidLocationAgeMs) {
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            return null;
        }

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS ?
                getLastKnownLocation() : getLocationGMS(minLocationAccuracy, fallbackMinLocationAccuracy, locationTimeoutMs, maxValidLocationAgeMs);
    }

    /**
     * The result is taken in this order: an accurate live fix (slot 0), then a fallback-accurate
     * live fix (slot 1), then a cached fix within the fallback accuracy. Exceptions are logged and
     * fall through to these fallbacks.
     */
    @Nullable
    private Location getLocationGMS(int minLocationAccuracy, int fallbackMinLocationAccuracy, long locationTimeoutMs, long maxValidLocationAgeMs) {
        // The callback writes both slots on the handler thread, and this method reads them after
        // polling.
        Location[] results = new Location[]{null, null};

        try {
            Location currentLocation = getRecentLocation(minLocationAccuracy, maxValidLocationAgeMs);
            if (currentLocation != null) {
                return currentLocation;
            }

            int intervalTimeMillis = 2000;

            // High accuracy; updates come every 2 s and stop after the timeout.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(intervalTimeMillis)
                    .setExpirationDuration(locationTimeoutMs);

            LocationUpdateCallback locationUpdateCallback = new LocationUpdateCallback(minLocationAccuracy, results, fallbackMinLocationAccuracy);

            // Updates arrive on this thread's looper, so polling on the calling thread does not
            // block their delivery.
            HandlerThread thread = new HandlerThread( "LocationManager" );
            @SuppressLint("MissingPermission") FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            thread.start();
            try {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationUpdateCallback, thread.getLooper() );
            } catch (Exception e) {
                // If registration fails, the new thread is stopped and the exception is rethrown
                // to the outer catch.
                thread.quit();
                throw e;
            }

            // Poll every 100 ms until an accurate fix arrives or the timeout runs out
            for(int i=0; i < locationTimeoutMs/100L; i++) {
                // Only slot 0 ends the wait early; a fallback fix alone waits the full timeout.
                // Example: 10,000 ms gives 100 checks of 100 ms, and a timeout under 100 ms gives
                // no wait.
                if (results[0] != null) {
                    break;
                }
                NetworkUtils.sleepSafely(100L);
            }

            thread.quit();
            fusedLocationClient.removeLocationUpdates(locationUpdateCallback);

        } catch (Exception exception) {
            EDebug.l(exception);
        }

        Location location = results[0];

        if (location == null) {
            location = results[1];
            if (location == null) {
                location = getRecentLocation(fallbackMinLocationAccuracy, maxValidLocationAgeMs);
            }
        }

        if (NetworkUtils.isWifiConnected(context)) {
            if(location != null) {
                LocationUtils.saveLocation(context, location);
            } else {
                location = LocationUtils.getSavedLocation(context);
            }
        }


        return location;
    }

    /**
     * Among the providers' last known fixes, picks the most accurate one within
     * minAccuracyThreshold metres whose age is below specificFixTime ms. Returns null without
     * permission or when no fix qualifies.
     */
    @Nullable
    public final Location getRecentLocation(int minAccuracyThreshold, long specificFixTime) {
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location bestResult = null;

        if (locationManager != null) {
            List<String> providers = locationManager.getAllProviders();
            List<Location> locations = new ArrayList<>();

            for (String provider : providers) {
                @SuppressLint("MissingPermission") Location providerLocation = locationManager.getLastKnownLocation(provider);
                locations.add(providerLocation);
            }

            for (Location location : locations) {
                if (location != null) {
                    long elapsedMillis = 0L;
                    // Elapsed-realtime age is used when present; a zero value falls back to the
                    // wall-clock fix time.
                    if (location.getElapsedRealtimeNanos() != 0L) {
                        elapsedMillis = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
                    } else {
                        elapsedMillis = System.currentTimeMillis() - location.getTime();

                    }
                    if (location.getAccuracy() <= minAccuracyThreshold && elapsedMillis < specificFixTime) {
                        if(bestResult == null) {
                            bestResult = location;
                        } else {
                            // Only a strictly smaller accuracy replaces the best result, so on
                            // equal accuracy the first fix stays.
                            if (bestResult.getAccuracy() > location.getAccuracy()) {
                                bestResult = location;
                            }
                        }
                    }
                }
            }
        }

        return bestResult;
    }

    /**
     * Age in whole seconds, truncated. Example: 1,999 ms gives 1. Uses elapsed realtime when set,
     * else the wall-clock fix time.
     */
    public static long getLocationAgeSeconds(Location location) {
        long ageMillis;
        if (location.getElapsedRealtimeNanos() != 0L) {
            ageMillis = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        } else {
            ageMillis = System.currentTimeMillis() - location.getTime();

        }
        return ageMillis/1000l;
    }
}
