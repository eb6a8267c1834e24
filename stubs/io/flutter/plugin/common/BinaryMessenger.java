// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host and is not served): the
// link between platform channels and Dart. Here a MethodCall passes as it is, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets (or with null clears) the platform handler of a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform to Dart's handler of the channel. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);
}
