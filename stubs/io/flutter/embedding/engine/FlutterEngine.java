// Stand-in for Flutter's FlutterEngine (the engine is the host and is not served): it holds the
// messenger and the plugins, attaches each plugin as it is added and detaches them all on destroy.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(dartExecutor);
    private final ActivityPluginBinding activityBinding;

    public FlutterEngine(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugin -> {
            Log.i("FlutterHost", "Registering plugin " + plugin.getClass().getName());
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware)
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        };
    }

    /** Stand-in only: the plugins added so far. */
    public List<FlutterPlugin> pluginList() {
        return plugins;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware)
                ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
