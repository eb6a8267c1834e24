package app.location;

import app.core.TaggedDispatcher;

/**
 * This is a wrapper around the supported location clients.
 * It sets up a listener and returns a location update whenever it's available.
 */
public interface LocationProvider {
    /**
     * The shown implementations route a one-time request through startLocationUpdates with a short
     * fixed interval.
     */
    void requestOneTimeLocation2(TaggedDispatcher dispatcher);

    void startLocationUpdates(long callbackInterval, LocationResultListener locationResultListener);

    void stopLocationUpdates2();
}
