/*
 * Runnable that moves a SystemForegroundService into the foreground with the notification id and
 * notification it was built with.
 */
package app.support;

import android.app.Notification;
import android.os.Build;
import android.os.Parcelable;

import androidx.work.impl.foreground.SystemForegroundService;

public final class ForegroundStartRunnable implements Runnable {

    public final Object service;

    public final int notificationId;

    public final Parcelable notification;

    public final int foregroundServiceType;

    public ForegroundStartRunnable(SystemForegroundService systemForegroundService, int notificationId, Notification notification, int foregroundServiceType) {
        this.service = systemForegroundService;
        this.notificationId = notificationId;
        this.notification = notification;
        this.foregroundServiceType = foregroundServiceType;
    }

    @Override
    public final void run() {
        int i = Build.VERSION.SDK_INT;
        Object service = this.service;
        Parcelable notification = this.notification;
        int id = this.notificationId;
        // The startForeground overload that takes a foreground service type only exists from API
        // level 29, so on older levels the type is dropped and the two-argument form is used.
        if (i >= 29) {
            ((SystemForegroundService) service).startForeground(id, (Notification) notification, foregroundServiceType);
        } else {
            ((SystemForegroundService) service).startForeground(id, (Notification) notification);
        }
    }
}
