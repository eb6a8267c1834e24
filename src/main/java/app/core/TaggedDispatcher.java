package app.core;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.platform.bridge.FlutterInvokeTask;
import app.location.LocationResultListener;
import app.location.LocationProvider;
import io.flutter.plugin.common.MethodChannel;

// Multi-purpose implementation; the behaviour of each instance is selected by kind.
public final class TaggedDispatcher
        implements LocationResultListener {

    /**
     * Created on the first getInstance call with kind 19, so its secondary is a Handler on the
     * main looper and its primary starts as null.
     */
    public static TaggedDispatcher sharedInstance;

    /**
     * Selects the branch each method takes, and so the types held in primary and secondary. For
     * example, kind 19 holds the Flutter channel and a main-thread Handler, kind 21 a Location
     * holder, and kind 22 a wrapped listener with its location provider.
     */
    public int kind;
    public Object secondary;
    public Object primary;

    /**
     * Kinds 20 and 21 only log the failure. Other kinds notify the wrapped listener before
     * stopping passive updates.
     */
    @Override
    public final void onError(String location) {
        switch (this.kind) {
            case 20:
                EDebug.l("@ AkamaiTest::requestPeriodicLocation:onFailed(): " + location);
                break;
            case 21:
                EDebug.l("@ AkamaiTest::SendToLogA:requestOneTimeLocation:onFailed: " + location);
                break;
            default:
                ((LocationResultListener) primary).onError(location);
                ((LocationProvider) secondary).stopLocationUpdates2();
        }
    }

    @Override
    public final void onLocation(Location location) {
        switch (this.kind) {
            case 21:
                ((Location[]) this.primary)[0] = location;
                break;
            default:
                ((LocationResultListener) this.primary).onLocation(location);
                ((LocationProvider) this.secondary).stopLocationUpdates2();
        }
    }

    /**
     * The second argument is never read.
     */
    public TaggedDispatcher(int kind, Object ignored) {
        this.kind = kind;
        switch (this.kind) {
            case 19:
                this.secondary = new Handler(Looper.getMainLooper());
                break;
        }
    }

    public TaggedDispatcher(int kind, Object primary, Object secondary) {
        this.kind      = kind;
        this.primary   = primary;
        this.secondary = secondary;
    }

    public TaggedDispatcher(Object secondary, Object primary, int kind) {
        this.kind      = kind;
        this.secondary = secondary;
        this.primary   = primary;
    }

    public final void sendFirstRound() {
        invokeOnMainThread(Boolean.TRUE, "setFirstRound");
    }

    // Posts the call to the main thread and waits up to two seconds for it.
    public final void invokeOnMainThread(Object value, String method) {
        // With no channel in primary the call returns at once, without posting or waiting.
        if ((MethodChannel) this.primary == null) {
            Log.e("FlutterUserThreadAccess", "Channel not initialized");
            return;
        }
        Object[] result = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        Log.d("FlutterUserThreadAccess", "Current thread before invoke: " + Thread.currentThread().getName());
        ((Handler) this.secondary).post(new FlutterInvokeTask(this, method, value, result, latch));
        try {
            // Whether the wait timed out is not checked, so this returns after two seconds at most
            // even if the task never ran.
            latch.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("FlutterUserThreadAccess", "Interrupted waiting for ".concat(method), e);
        }
    }

    public static TaggedDispatcher getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TaggedDispatcher(19, null);
        }
        return sharedInstance;
    }
}
