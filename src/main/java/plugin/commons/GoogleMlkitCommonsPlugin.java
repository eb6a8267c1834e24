/*
 * A Flutter plugin that registers a method channel named "google_mlkit_commons" on attach and
 * clears its handler on detach. Every incoming call is answered with notImplemented, so the
 * channel exists but serves no methods.
 */
package plugin.commons;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class GoogleMlkitCommonsPlugin implements FlutterPlugin, MethodCallHandler {
  public MethodChannel channel;

  @Override
  public final void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "google_mlkit_commons");
    channel.setMethodCallHandler(this);
  }

  @Override
  public final void onMethodCall(MethodCall call, Result rawResult) {
    Result result = rawResult;
    result.notImplemented();
  }

  @Override
  public final void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only the handler is removed; a later attach creates a new channel.
    channel.setMethodCallHandler(null);
  }
}
