/*
 * Flutter plugin that answers calls on the "network_usage" channel with Android TrafficStats byte
 * counters: bytes sent and received over mobile networks or over all interfaces. Attaching to the
 * engine creates the channel and registers this object as its handler, and detaching unregisters
 * it. The activity callbacks do nothing, since no call needs an activity.
 */
package app.platform.bridge;

import android.net.TrafficStats;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class NetworkUsagePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    public MethodChannel channel;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "network_usage");
        // Calls arrive only after this registration, and onDetachedFromEngine relies on channel
        // having been set here.
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding _unused) {
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, Result result) {
        switch (methodCall.method) {
            case "getMobileTxBytes": {
                // TrafficStats counts from device boot and returns TrafficStats.UNSUPPORTED (-1)
                // where a counter is unavailable; the boxed Long reaches Dart as an int.
                Long getMobileTxBytes = TrafficStats.getMobileTxBytes();
                Result reply = result;
                reply.success(getMobileTxBytes);
                return;
            }
            case "getTotalRxBytes": {
                Long getTotalRxBytes = TrafficStats.getTotalRxBytes();
                Result reply = result;
                reply.success(getTotalRxBytes);
                return;
            }
            case "getMobileRxBytes": {
                Long getMobileRxBytes = TrafficStats.getMobileRxBytes();
                Result reply = result;
                reply.success(getMobileRxBytes);
                return;
            }
            case "getTotalTxBytes": {
                Long getTotalTxBytes = TrafficStats.getTotalTxBytes();
                Result reply = result;
                reply.success(getTotalTxBytes);
                return;
            }
            // Any other method name tells Dart the call is not implemented rather than leaving it
            // unanswered.
            default:
                result.notImplemented();
                return;
        }
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding _unused) {
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding _unused) {
    }

    @Override
    public final void onDetachedFromActivity() {
    }
}
