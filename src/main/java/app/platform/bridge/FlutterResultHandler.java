/*
 * Receives the outcome of one Flutter channel call, stores it in results[0] and releases one latch
 * count. error and notImplemented store defaultValue instead of a reply.
 */
package app.platform.bridge;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

import io.flutter.plugin.common.MethodChannel.Result;

public final class FlutterResultHandler implements Result {

    public final String method;
    public final Object[] results;
    public final CountDownLatch latch;
    public final Object defaultValue;

    public FlutterResultHandler(String method, Object[] results, CountDownLatch latch, Object defaultValue) {
        this.method = method;
        this.results = results;
        this.latch = latch;
        this.defaultValue = defaultValue;
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        Log.e("FlutterUserThreadAccess", "Error " + this.method + ": " + errorCode + " - " + errorMessage);
        // results needs at least one slot; each outcome writes it before counting down, so a
        // waiter sees the value once await returns.
        this.results[0] = this.defaultValue;
        this.latch.countDown();
    }

    @Override
    public final void success(Object result) {
        Log.d("FlutterUserThreadAccess", "Success for " + this.method + ": " + result);
        this.results[0] = result;
        this.latch.countDown();
    }

    @Override
    public final void notImplemented() {
        Log.e("FlutterUserThreadAccess", "Not implemented: " + this.method);
        this.results[0] = this.defaultValue;
        this.latch.countDown();
    }
}
