// Stand-in for Flutter's engine PluginRegistry (see FlutterEngine).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
