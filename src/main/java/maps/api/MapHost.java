/*
 * Declares map host controls: flags for user animation and gesture progress, a camera animation
 * hint, and reads of size and options.
 */
package maps.api;

import com.mapbox.maps.CameraAnimationHint;
import com.mapbox.maps.MapOptions;
import com.mapbox.maps.Size;

public interface MapHost {
   void setUserAnimationInProgress(boolean inProgress);

   void setGestureInProgress(boolean inProgress);

   void setCameraAnimationHint(CameraAnimationHint hint);

   Size getSize();

   MapOptions getMapOptions();
}
