/*
 * Declares a coalesced camera-change subscription that returns a Cancelable handle for ending it.
 */
package maps.api;

import com.mapbox.common.Cancelable;
import com.mapbox.maps.CameraChangedCoalescedCallback;

public interface CameraChangeSubscriber {
   Cancelable subscribeCameraChangedCoalesced(CameraChangedCoalescedCallback callback);
}
