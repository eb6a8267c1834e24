/*
 * Predicate that decides whether a Mapbox CameraOptions value is accepted.
 */
package camera;

import com.mapbox.maps.CameraOptions;

public interface CameraFilter {

    boolean accept(CameraOptions cameraOptions);
}
