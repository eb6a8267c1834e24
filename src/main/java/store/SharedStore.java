package store;

import android.content.Context;

/**
 * The process-wide store the billing meter opens before its first report: the application
 * context and the mode it was opened with.
 */
public final class SharedStore {

    public static SharedStore instance;

    public final Context context;
    public final int mode;

    public SharedStore(Context context, int mode) {
        this.context = context.getApplicationContext();
        this.mode = mode;
    }
}
