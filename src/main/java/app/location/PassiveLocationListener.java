/*
 * Bridges LocationManager callbacks to an owner chosen by kind. Only kind 0 is handled: the owner
 * is treated as a PassiveLocationHelper, and fixes that pass isLocationValid go to
 * notifySubscriber2.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;


public final class PassiveLocationListener implements LocationListener {
    /**
     * Any value other than 0 makes this listener ignore every update.
     */
    public final int kind;
    /**
     * For kind 0 this must be a PassiveLocationHelper, or the cast in onLocationChanged throws
     * ClassCastException.
     */
    public final Object owner;

    public PassiveLocationListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location) {
        Object owner = this.owner;
        switch (kind) {
            case 0:
                if (location == null) {
                    EDebug.l("! PassiveLocationHelper::useLocationManager: Location == NULL");
                } else {
                    final PassiveLocationHelper manager = (PassiveLocationHelper) owner;
                    // The fix is checked here and again inside notifySubscriber2, against the same
                    // limits.
                    if (LegacyLocationHelper.isLocationValid(location, manager.maxAccuracy, manager.maxLocationAge)) {
                        PassiveLocationHelper.notifySubscriber2(manager, location);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Status and provider changes are ignored; these bodies only satisfy the LocationListener
     * interface.
     */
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
