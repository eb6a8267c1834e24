/*
 * Declares lookup of a Plugin by its string id.
 */
package maps.api;

import plugins.Plugin;

public interface PluginProvider {
   Plugin getPlugin(String pluginId);
}
