package app.platform.bridge;

import android.net.TrafficStats;

import app.channel.JsCallback;
import app.channel.MethodCallHandler;
import app.channel.MethodCallMessage;
import app.channel.MethodChannelSpec;
import app.plugin.FlutterPlugin;
import app.plugin.FlutterPluginBinding;
import app.reporting.ResultReporterImpl;
import app.testing.ActivityAware;
import app.testing.TestTaskListener;

public class NetworkUsagePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    public MethodChannelSpec channel;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        this.channel = new MethodChannelSpec(flutterPluginBinding.messenger, "network_usage");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding _unused) {
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCallMessage methodCall, JsCallback result) {
        switch (methodCall.method) {
            case "getMobileTxBytes": {
                Long getMobileTxBytes = TrafficStats.getMobileTxBytes();
                ResultReporterImpl reply = (ResultReporterImpl) result;
                reply.success(getMobileTxBytes);
                return;
            }
            case "getTotalRxBytes": {
                Long getTotalRxBytes = TrafficStats.getTotalRxBytes();
                ResultReporterImpl reply = (ResultReporterImpl) result;
                reply.success(getTotalRxBytes);
                return;
            }
            case "getMobileRxBytes": {
                Long getMobileRxBytes = TrafficStats.getMobileRxBytes();
                ResultReporterImpl reply = (ResultReporterImpl) result;
                reply.success(getMobileRxBytes);
                return;
            }
            case "getTotalTxBytes": {
                Long getTotalTxBytes = TrafficStats.getTotalTxBytes();
                ResultReporterImpl reply = (ResultReporterImpl) result;
                reply.success(getTotalTxBytes);
                return;
            }
            default:
                ((ResultReporterImpl) result).notImplemented();
                return;
        }
    }

    @Override
    public final void onAttachedToActivity(TestTaskListener _unused) {
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(TestTaskListener _unused) {
    }

    @Override
    public final void onDetachedFromActivity() {
    }
}
