/*
 * Holds one EventLoggerImpl built from a Context with a null second argument, exposed through the
 * final logger field.
 */
package app.events;

import android.content.Context;

import sdk.DefaultArgs;

public final class EventLoggerHolder {
    public static final DefaultArgs companion = new DefaultArgs(13, 0);
    public final EventLoggerImpl logger;

    public EventLoggerHolder(Context context) {
        this.logger = new EventLoggerImpl(context, null);
    }
}
