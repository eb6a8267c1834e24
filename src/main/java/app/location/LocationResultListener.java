package app.location;

import android.location.Location;

/**
 * Receives the results of a location request.
 */
public interface LocationResultListener {

    /**
     * Called when the location request fails.
     *
     * @param error: The reason why the request failed.
     */
    void onError(String error);

    /**
     * Called after a location fix has been received.
     *
     * @param location: The received location.
     */
    void onLocation(Location location);

}
