package app.fused;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import app.location.FusedLocationHelper;
import app.location.PassiveLocationHelper;

/**
 * Hands each fused fix to the helper that requested it: FusedLocationHelper (until it is
 * stopped) or PassiveLocationHelper.
 */
public final class FusedLocationCallback extends LocationCallback {
    private final Object helper;

    public FusedLocationCallback(Object helper) {
        this.helper = helper;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        if (location == null) return;
        if (helper instanceof FusedLocationHelper) {
            FusedLocationHelper fused = (FusedLocationHelper) helper;
            if (fused.stopped) {
                fused.stopLocationUpdates2();
            } else {
                FusedLocationHelper.onNewLocation(fused, location);
            }
        } else {
            PassiveLocationHelper.notifySubscriber2((PassiveLocationHelper) helper, location);
        }
    }
}
