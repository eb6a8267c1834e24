package foreground;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bradania.android.sdk.Workers.AlarmReceiver;

/**
 * The foreground mode: shows an ongoing notification and, every 15 minutes (the periodic workers'
 * period) until its thread is interrupted, has AlarmReceiver start the SDK's due work; the
 * notification goes when it stops.
 */
public final class ForegroundModeTask implements Runnable {
    public static final int NOTIFICATION_ID = 9877;
    public static final long INTERVAL_MS = 900000L;
    private static final String CHANNEL_ID = "bradania_foreground";

    public final Context context;

    public ForegroundModeTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Network measurements", NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Network measurements")
                .setOngoing(true)
                .build());
        try {
            while (!Thread.currentThread().isInterrupted()) {
                context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction("com.bradania.android.action.ALARM"));
                Thread.sleep(INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // stopForegroundMode, or a new start replacing this one
        } finally {
            if (ForegroundModeHelper.getInstance().thread == Thread.currentThread()) {
                manager.cancel(NOTIFICATION_ID);
            }
        }
    }
}
