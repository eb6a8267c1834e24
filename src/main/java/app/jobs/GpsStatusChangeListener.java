/*
 * Forwards each GPS status event to IndoorOutdoorDetector.processGpsStatus with a fresh status
 * snapshot, using the owner's context and locationManager, and does nothing without fine location
 * permission.
 */
package app.jobs;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;
import android.location.GpsStatus;

import androidx.core.content.ContextCompat;

public final class GpsStatusChangeListener implements GpsStatus.Listener {
    public final IndoorOutdoorDetector owner;

    public GpsStatusChangeListener(IndoorOutdoorDetector outerInstance) {
        this.owner = outerInstance;
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        // Checked on every event, because the permission can be revoked while the listener is
        // registered.
        if (ContextCompat.checkSelfPermission(owner.context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passing null makes the manager allocate a new status each time. The event code itself is
        // not used.
        GpsStatus status = owner.locationManager.getGpsStatus(null);
        IndoorOutdoorDetector.processGpsStatus(owner, status);
    }
}
