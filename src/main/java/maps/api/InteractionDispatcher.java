/*
 * Declares dispatching platform events to the map and registering interactions, each registration
 * returning a Cancelable.
 */
package maps.api;

import com.mapbox.common.Cancelable;
import com.mapbox.maps.MapInteraction;
import com.mapbox.maps.PlatformEventInfo;

public interface InteractionDispatcher {
   void dispatch(PlatformEventInfo eventInfo);

   Cancelable addInteraction(MapInteraction interaction);
}
