package app.jobs;

import com.google.android.gms.tasks.OnFailureListener;
import com.bradania.android.sdk.Public.EDebug;

/**
 * The failure listener of GeofenceHelper's geofence registrations: it logs the failure.
 */
public final class DelegateCallbacks implements OnFailureListener {

    public Object target;

    public DelegateCallbacks(Object target) {
        this.target = target;
    }

    @Override
    public final void onFailure(Exception error) {
        // This only logs the failure. GeofenceHelper attaches this as the failure listener for the
        // main area and big area geofences.
        EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
        EDebug.l(error);
    }
}
