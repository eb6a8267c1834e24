/*
 * Calls a Dart method over the dispatcher's MethodChannel and routes the reply into a one-slot
 * array and a latch, so a thread waiting on the latch can read arguments[0] once the call
 * finishes.
 */
package app.platform.bridge;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

import io.flutter.plugin.common.MethodChannel;
import app.core.TaggedDispatcher;

public final class FlutterInvokeTask implements Runnable {

    public final Object[] arguments;
    public final String method;
    public final Object argument;
    public final CountDownLatch latch;
    public final TaggedDispatcher bridge;
    public final Object defaultValue;

    public FlutterInvokeTask(TaggedDispatcher bridge, String method, Object argument, Object[] arguments, CountDownLatch latch) {
        this.bridge = bridge;
        this.method = method;
        this.argument = argument;
        this.arguments = arguments;
        this.latch = latch;
        // Always null here, so a Dart error or missing handler leaves null in the result slot.
        this.defaultValue = null;
    }

    @Override
    public final void run() {
        TaggedDispatcher dispatcher = this.bridge;
        Log.d("FlutterUserThreadAccess", "Main thread before invokeMethod: " + Thread.currentThread().getName());
        ((MethodChannel) dispatcher.primary).invokeMethod(
                method,
                this.argument,
                new FlutterResultHandler(this.method, this.arguments, this.latch, this.defaultValue)
        );
    }
}
