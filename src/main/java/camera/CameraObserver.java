/*
 * Starts and stops camera updates and observes data through a filter, returning a Cancelable.
 */
package camera;

import com.mapbox.common.Cancelable;

public interface CameraObserver {

    void startUpdatingCamera();

    void stopUpdatingCamera();

    Cancelable observeDataSource(CameraFilter filter);
}
