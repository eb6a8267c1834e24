// Stand-in for Flutter's DartExecutor (the engine's messenger, see BinaryMessenger). No Dart code
// runs here: a test or the start plays Dart's part through callPlatform and setDartHandler. Calls
// in either direction are answered on the main thread; a channel with no handler on the other
// side answers "not implemented", as Flutter does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> platform = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dart = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null)
            platform.remove(channel);
        else
            platform.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dart.get(channel), "platform -> Dart", channel, call, result);
    }

    /** Dart's side: answers the platform's calls on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dart.put(channel, handler);
    }

    /** Dart's side: calls a platform method. */
    public void callPlatform(String channel, String method, Object arguments, MethodChannel.Result result) {
        deliver(platform.get(channel), "Dart -> platform", channel, new MethodCall(method, arguments), result);
    }

    private void deliver(MethodChannel.MethodCallHandler handler, String way, String channel, MethodCall call, MethodChannel.Result result) {
        main.post(() -> {
            Log.i("FlutterHost", way + " " + channel + "." + call.method + "(" + call.arguments + ")");
            if (handler == null)
                result.notImplemented();
            else
                handler.onMethodCall(call, result);
        });
    }
}
