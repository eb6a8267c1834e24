package app.maperror.listener;

import app.maperror.MapLoadingErrorEventData;

/**
 * Listener to observe map loading errors.
 */
public interface MapLoadErrorListener {

    void onMapLoadError(MapLoadingErrorEventData mapLoadingErrorEventData);

}
