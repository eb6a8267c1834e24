package app.ui;

import android.location.Location;
import android.os.Message;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import app.debug.LocationFinder;
import app.location.LocationResultListener;
import passive.measure.PassiveMeasurementThread;

/**
 * Location results of the passive service (kind 27): each fix becomes the measurement thread's
 * location, and sampling starts if it is not running yet.
 */
public final class LocationResultHandler implements LocationResultListener {
    public final Object owner;
    public final int kind;

    public LocationResultHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onError(String error) {
        EDebug.l("PassiveMeasurementsService: location error -> " + error);
    }

    @Override
    public void onLocation(Location location) {
        PassiveMeasurementThread thread = ((PassiveMeasurementsService) owner).messageHandler;
        if (location == null || thread == null || thread.handler == null) {
            return;
        }
        thread.lastLocation = location;
        thread.locationTimestamp = LocationFinder.getLocationAgeSeconds(location);
        thread.handler.sendMessage(Message.obtain(null, 0));
    }
}
