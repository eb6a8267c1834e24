/*
 * Wraps an EventLoggerImpl and forwards event logging to it, but only after SdkInitialization
 * reports the SDK initialized; before that, both logging calls do nothing. logEvent also returns
 * early when HandlerSafetyUtils has disabled the wrapped logger, and routes any Throwable to
 * HandlerSafetyUtils.handleException. logBundleEvent forwards with neither guard.
 */
package app.events;

import android.content.Context;
import android.os.Bundle;

import sdk.DefaultArgs;
import sdk.EventsInternal;
import sdk.SdkInitialization;

import time.TimeUtils;

import safety.HandlerSafetyUtils;

public final class AppEventLogger {
    public static final DefaultArgs companion = new DefaultArgs(15, 0);
    public final EventLoggerImpl logger;

    public AppEventLogger(Context context) {
        // Passes null as the second argument; the two-argument constructor passes the caller's
        // applicationId in that slot instead.
        this.logger = new EventLoggerImpl(context, null);
    }

    public AppEventLogger(Context context, String applicationId) {
        this.logger = new EventLoggerImpl(context, applicationId);
    }

    public AppEventLogger(EventLoggerImpl eventLoggerImpl) {
        this.logger = eventLoggerImpl;
    }

    public final void logEvent(String eventName, double valueToSum, Bundle bundle) {
        EventsInternal eventsInternal = EventsInternal.instance;
        if (SdkInitialization.isInitialized()) {
            EventLoggerImpl eventLoggerImpl = this.logger;
            if (HandlerSafetyUtils.isDisabled(eventLoggerImpl)) {
                return;
            }
            try {
                // The last two arguments are false and the current TimeUtils.now() reading, taken
                // at call time.
                eventLoggerImpl.logEventInternal(eventName, valueToSum, bundle, false, TimeUtils.now());
            } catch (Throwable error) {
                HandlerSafetyUtils.handleException(eventLoggerImpl, error);
            }
        }
    }

    public final void logBundleEvent(Bundle bundle, String eventName) {
        EventsInternal eventsInternal = EventsInternal.instance;
        if (SdkInitialization.isInitialized()) {
            // Nothing here catches errors, so an exception from logBundleEventInternal reaches the
            // caller.
            this.logger.logBundleEventInternal(eventName, bundle);
        }
    }
}
