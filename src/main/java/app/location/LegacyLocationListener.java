/*
 * Receives LocationManager fixes for one LegacyLocationHelper, stops its updates once the helper
 * is marked stopped, and forwards fixes that pass isLocationValid to notifyLocation.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

public final class LegacyLocationListener implements LocationListener {
    public final LegacyLocationHelper helper;

    public LegacyLocationListener(LegacyLocationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onLocationChanged(Location locationFromManager) {
        LegacyLocationHelper manager = this.helper;
        // A callback can still arrive after stopping; calling stop again unregisters this listener
        // from the manager.
        if (manager.stopped) {
            EDebug.l("SCOldLocationManagerHelper::onLocationChanged::onLocationResult(): STOP!");
            manager.stopLocationUpdates2();
            return;
        }
        // Fixes failing the accuracy or age test are dropped without any log.
        if (LegacyLocationHelper.isLocationValid(locationFromManager, manager.maxAccuracy, manager.maxLocationAge)) {
            LegacyLocationHelper.notifyLocation(manager, locationFromManager);
            // Reads back the lastLocation that notifyLocation just set, only to log it.
            Double latitude = manager.lastLocation.getLatitude();
            Double longitude = manager.lastLocation.getLongitude();
            Float accuracy = manager.lastLocation.getAccuracy();
            EDebug.l("SCOldLocationManagerHelper::locationCallback::onLocationResult(): %f %f acc = %f", latitude, longitude, accuracy);
        }
    }

    // Below Android 11 these have no default body, so a listener without them fails when called.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
