package io.flutter.plugins;

import app.platform.bridge.NetworkUsagePlugin;
import io.flutter.embedding.engine.FlutterEngine;
import plugin.commons.GoogleMlkitCommonsPlugin;

/**
 * The app's plugin registrant, as Flutter's tool generates it: registers each plugin with the
 * engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new NetworkUsagePlugin());
        flutterEngine.getPlugins().add(new GoogleMlkitCommonsPlugin());
    }
}
