package plugin.commons;

import plugins.FlutterPlugin;
import plugins.FlutterPluginBinding;

import engine.ResultReporterImpl;

import channels.JsCallback;
import channels.MethodCallHandler;
import channels.MethodCallMessage;
import channels.MethodChannelSpec;

public class GoogleMlkitCommonsPlugin implements FlutterPlugin, MethodCallHandler {
  public MethodChannelSpec channel;

  @Override
  public final void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannelSpec(flutterPluginBinding.binaryMessenger, "google_mlkit_commons");
    channel.setMethodCallHandler(this);
  }

  @Override
  public final void onMethodCall(MethodCallMessage call, JsCallback rawResult) {
    ResultReporterImpl result = (ResultReporterImpl) rawResult;
    result.report();
  }

  @Override
  public final void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }
}
