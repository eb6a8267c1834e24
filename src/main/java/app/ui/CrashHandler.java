package app.ui;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * The SDK's process-wide handler of uncaught exceptions (kind 1, set by its workers and the
 * passive service): logs the exception, then hands it to the handler that was set before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final int kind;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, int kind) {
        this.context = context;
        this.kind = kind;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A handler set again by the next worker replaces this one rather than wrapping it
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.l(throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
