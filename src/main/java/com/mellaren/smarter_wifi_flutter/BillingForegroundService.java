/*
 * Runs a foreground service that keeps a notification on screen and, on request, starts a
 * UsageMonitor on its own thread. The monitor gets back-references to this service and a baseline
 * snapshot of the device-wide transmit and receive byte counters and the start time. Actions
 * arrive as intents in onStartCommand, and the monitor thread is stopped on ACTION_STOP_SERVICE or
 * in onDestroy. Each notification here is posted under id 1001, so showConnectedNotification
 * replaces the foreground notification rather than adding a second one.
 */
package com.mellaren.smarter_wifi_flutter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.IBinder;
import android.util.Log;

import app.platform.bridge.UsageMonitor;

import androidx.core.app.NotificationCompat;

public class BillingForegroundService extends Service {

    public NotificationManager notificationManager;
    /**
     * Holds the running monitor; null until ACTION_START_BILLING and again after a stop.
     */
    public UsageMonitor billingConnection;

    @Override
    public final void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications on "BillingServiceChannel" need this channel to exist first, so it is
        // created on every onCreate before any startForeground call.
        NotificationChannel serviceChannel = new NotificationChannel(
                "BillingServiceChannel",
                "Billing Service Channel",
                NotificationManager.IMPORTANCE_LOW
        );
        serviceChannel.setDescription("Channel for WiFi Billing service notifications");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }

        Log.d("BillingService", "Service onCreate");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service with intents, not bind to it.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BillingService", "Service onStartCommand");
        // After a restart triggered by START_STICKY the intent can be null, and then no action
        // runs.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "ACTION_START_BILLING":
                    Log.d("BillingService", "Starting foreground service");
                    // The foreground notification is posted before the monitor starts, so the
                    // service is promoted even if setting up the monitor fails.
                    startForeground(1001, buildForegroundNotification());
                    UsageMonitor monitor = new UsageMonitor();
                    monitor.billingService = this;
                    monitor.service = this;
                    // These counters cover all interfaces since boot, so the monitor gets a
                    // starting point to measure later usage from.
                    monitor.baseTxBytesKb = TrafficStats.getTotalTxBytes();
                    monitor.baseRxBytesKb = TrafficStats.getTotalRxBytes();
                    monitor.lastReportMillis = System.currentTimeMillis();
                    monitor.queryThread = new Thread(monitor);
                    // The field is assigned before start() so a stop request can reach this
                    // monitor as soon as its thread is running.
                    billingConnection = monitor;
                    monitor.queryThread.start();
                    break;

                case "ACTION_START_SERVICE":
                    Log.d("BillingService", "Starting foreground service with notification");
                    startForeground(1001, buildForegroundNotification());
                    break;

                case "ACTION_STOP_SERVICE":
                    Log.d("BillingService", "Stopping foreground service");
                    if (billingConnection != null) {
                        billingConnection.stopThread();
                        billingConnection = null;
                    }
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public final void onDestroy() {
        Log.d("BillingService", "Service onDestroy");
        super.onDestroy();
        // The monitor thread is stopped here as well, so it does not outlive the service.
        if (billingConnection != null) {
            billingConnection.stopThread();
            billingConnection = null;
        }
    }

    public final Notification buildForegroundNotification() {
        // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE stops receivers
        // of the intent from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE
        );

        int smallIconResId = getResources().getIdentifier("ic_stat_notification", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so the app's launcher icon is
        // used instead.
        if (smallIconResId == 0) {
            smallIconResId = getApplicationInfo().icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BillingServiceChannel");
        builder.setContentTitle("Smarter WiFi");
        builder.setContentText("Welcome to Smarter WiFi");
        builder.setSmallIcon(smallIconResId);
        builder.setContentIntent(pendingIntent);
        // Low priority
        builder.setPriority(-1);

        return builder.build();
    }

    public final void showConnectedNotification(String message) {
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE
        );

        int smallIconResId = getResources().getIdentifier("icon", "drawable", getPackageName());
        if (smallIconResId == 0) {
            smallIconResId = getApplicationInfo().icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BillingServiceChannel");
        builder.setContentTitle("Connected to Smarter WiFi");
        builder.setContentText(message);
        builder.setSmallIcon(smallIconResId);
        builder.setContentIntent(pendingIntent);
        // Low priority
        builder.setPriority(-1);

        Notification newNotification = builder.build();
        // Reusing id 1001 replaces the foreground notification's content instead of adding a
        // second notification.
        notificationManager.notify(1001, newNotification);
    }
}
