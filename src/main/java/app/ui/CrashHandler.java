package app.ui;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * The default uncaught-exception handler that the SDK's workers and passive service set for their
 * process: logs the crash with the kind of its setter and hands it on to the handler it replaced.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final int kind;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, int kind) {
        this.context = context;
        this.kind = kind;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each run sets a new handler: keep the first outside one, not a chain of ours
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.l(throwable, "### CRASH (" + kind + ") in thread " + thread.getName());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
