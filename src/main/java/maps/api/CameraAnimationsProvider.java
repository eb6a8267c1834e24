/*
 * Declares access to the camera animations plugin through a PluginFunction block.
 */
package maps.api;

import functions.PluginFunction;

public interface CameraAnimationsProvider {
   Object cameraAnimationsPlugin(PluginFunction block);
}
