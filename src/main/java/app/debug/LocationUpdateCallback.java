/*
 * Collects fused location updates into an array shared with LocationFinder: slot 0 gets a fix
 * within minAccuracy, slot 1 a fix within fallbackAccuracy.
 */
package app.debug;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class LocationUpdateCallback extends LocationCallback {
    public final int minAccuracy;
    public final Location[] results;
    public final int fallbackAccuracy;

    public LocationUpdateCallback(int minAccuracy, Location[] minLocations, int fallbackAccuracy) {
        this.minAccuracy = minAccuracy;
        this.results = minLocations;
        this.fallbackAccuracy = fallbackAccuracy;
    }

    @Override
    public final void onLocationResult(@NonNull LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // Each qualifying fix overwrites its slot, so the last fix in a batch wins rather than the
        // most accurate one. One fix can fill both slots.
        for (Location location : locationResult.getLocations()) {
            if (location.getAccuracy() <= (float) minAccuracy) {
                results[0] = location;
            }

            if (location.getAccuracy() <= (float) fallbackAccuracy) {
                results[1] = location;
            }
        }

    }
}
