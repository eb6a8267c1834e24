/*
 * Keeps a foreground notification showing data used on the current network and raises low-balance
 * and usage-limit warnings. onCreate sets up the notification channel, a one-second
 * TrafficUpdateTask timer and a WifiMonitor that reports back through onWifiStateChanged, which
 * resets UsageTracker and recreates the Wi-Fi and mobile-data watchers. The start action in
 * onStartCommand builds the shared notificationBuilder and calls startForeground; the timer
 * rewrites the notification only once that builder exists. The prev and stopforeground actions,
 * and onDestroy, tear down the timer and monitors. Warnings use notification id 104 and the
 * ongoing notification uses 101, so a warning never replaces it.
 */
package com.pelmenix.cloud.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.MobileDataWatcher;
import com.pelmenix.cloud.UsageTracker;
import com.pelmenix.cloud.WifiWatcher;
import com.pelmenix.cloud.model.NetworkType;
import com.pelmenix.cloud.model.UserAccount;
import com.pelmenix.cloud.model.WifiEvent;
import com.pelmenix.cloud.model.WifiNetwork;
import com.pelmenix.cloud.task.BalanceSyncTask;
import com.pelmenix.cloud.util.WifiEventListener;
import com.pelmenix.cloud.util.WifiMonitor;
import com.pelmenix.cloud.util.WifiScanManager;
import com.pelmenix.simplify.SplashActivity;
import com.mellaren.R;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class UserMonitorService extends Service implements WifiEventListener {

    private WifiMonitor wifiMonitor = null;
    private Timer trafficTimer = null;
    /**
     * Null until onStartCommand handles the start action. TrafficUpdateTask checks it, so usage is
     * still updated before then but nothing is posted.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Obtained in onCreate and used later by the timer thread and onStartCommand, so those depend
     * on onCreate having run first.
     */
    private NotificationManager notificationManager = null;
    private NotificationChannel notificationChannel = null;
    /**
     * Stopped and recreated on each qualifying Wi-Fi event and stopped in stopMonitors; null means
     * no watcher is running.
     */
    private WifiWatcher wifiWatcher;
    private MobileDataWatcher mobileWatcher;
    /**
     * Assumes onCreate has created wifiMonitor. The watchers are null-checked because no Wi-Fi
     * event may have created them yet.
     */
    public void stopMonitors()
    {
        this.wifiMonitor.stopScanning();
        this.wifiMonitor.unregisterReceivers();

        if(wifiWatcher != null)
        {
            wifiWatcher.stop();
            wifiWatcher = null;
        }

        if(mobileWatcher != null)
        {
            mobileWatcher.stop();
            mobileWatcher = null;
        }
    }

    @Override
    public void onWifiStateChanged(WifiEvent event) {
        // From Android 10, events with no readable Wi-Fi name or of another network type are
        // ignored before anything is reset, so the current watchers and counters keep running
        // through them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            if(event.getSsid().isEmpty()
                    || event.getSsid().contains("unknown ssid")
                    || event.getNetworkType() != NetworkType.Wifi)
                return;
            // Resets UsageTracker before new watchers are created for the new Wi-Fi connection.
            UsageTracker.getInstance().reset();
            if(wifiWatcher != null)
            {
                wifiWatcher.stop();
                wifiWatcher = null;
            }

            if(mobileWatcher != null)
            {
                mobileWatcher.stop();
                mobileWatcher = null;
            }

            wifiWatcher = new WifiWatcher(this);
            mobileWatcher = new MobileDataWatcher(this);
        }
        else
        {
            // Before Android 10, every event first resets the counters and stops both watchers,
            // and only a Wi-Fi event creates new ones. Leaving Wi-Fi therefore stops watching
            // until the next Wi-Fi event.
            UsageTracker.getInstance().reset();
            if(wifiWatcher != null)
            {
                wifiWatcher.stop();
                wifiWatcher = null;
            }

            if(mobileWatcher != null)
            {
                mobileWatcher.stop();
                mobileWatcher = null;
            }

            if(event == null || event.getNetworkType() != NetworkType.Wifi)
                return;

            wifiWatcher = new WifiWatcher(this);
            mobileWatcher = new MobileDataWatcher(this);
        }
    }

    @Override
    public void onScanResults(List<WifiNetwork> results) {

    }

    @Override
    public void onConnectionChanged(boolean connected) {

    }

    /**
     * Runs every second on the timer thread. It updates UsageTracker with the current time, then,
     * once the notification exists, checks the balance and the limit and rewrites the ongoing
     * notification text.
     */
    class TrafficUpdateTask extends TimerTask {
        @Override
        public void run() {
            long timestamp = System.currentTimeMillis();
            UsageTracker.getInstance().update(timestamp);
            if (notificationBuilder != null) {
                UsageTracker tracker = UsageTracker.getInstance();
                CloudSession session = CloudSession.getInstance(UserMonitorService.this);
                UserAccount account = session.getUserAccount();
                CloudRepository cloudRepository = CloudRepository.getInstance(UserMonitorService.this);
                // uploadLimit holds the account's stored usage and threshold its stored limit; the
                // two are compared below.
                long uploadLimit = cloudRepository.getUsage(account.getId());
                long threshold = cloudRepository.getUsageLimit(account.getId());

                long totalUsage = (tracker.getDownloaded()+tracker.getUploaded());

                SharedPreferences sharedPref = getSharedPreferences("GIGA", Context.MODE_PRIVATE);
                double lenGiga = sharedPref.getFloat("GIGAamount", 0f);
                // Remaining balance is the stored GIGAamount minus the session's used data divided
                // by 1024 and by 1000. For example, 2.0 minus 1,536,000/1024/1000 = 1.5 leaves
                // 0.5.
                lenGiga = (lenGiga - (CloudSession.getInstance(UserMonitorService.this).getUsedData() / 1024.0 / 1000.0));
                long totalUsageMb = totalUsage / 1024;

                // Balance warnings are checked only while the tracker rate is non-zero.
                if (tracker.getRate() != 0) {

                    // Bands: 0.5 falls in (0.1, 0.5] and shows the first warning; 0.05 falls in
                    // [0.001, 0.1] and shows the second; at or below 0 the service stops before
                    // Android 10; values between 0 and 0.001 match no band.
                    if(lenGiga <= 0.5 && lenGiga > 0.1) {
                        if(!lowGigaWarningShown) {
                            lowGigaWarningShown = true;
                            showNotification(getString(R.string.low_giga_balance_title),
                                    getString(R.string.low_giga_balance), false);
                        }
                    }
                    else if (lenGiga <= 0.1 && lenGiga >= 0.001) {
                        if(!lowMbWarningShown) {
                            lowMbWarningShown = true;
                            showNotification(getString(R.string.low_giga_balance_title),
                                    getString(R.string.low_100mb_giga_balance), false);
                        }
                    } else if (lenGiga <= 0) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                            stopSelf();
                    }
                }

                // Once stored usage reaches the limit, the limit notification is posted on every
                // tick and the ongoing text is not updated. Before Android 10, showNotification
                // also stops the service.
                if (uploadLimit >= threshold) {
                    String title = getString(R.string.exceed_usage_limit_title);
                    String content = getString(R.string.exceed_usage_limit_content);
                    showNotification(title, content, true);
                } else {
                    // Each text pairs a size with the same amount in GIGA units (usage divided by
                    // 1024, then by 1000). 51,200 shows 50.00 MB / GIGA 0.050, 2,048,000 shows
                    // 2.00 GB / GIGA 2.000, and amounts up to 1024 show the raw value with KB and
                    // GIGA 0.000.
                    if(tracker.getRate() == 0) {
                        if (totalUsage <= 1024) {
                            notificationBuilder.setContentText((CharSequence) (String.valueOf(totalUsage) + " KB" + " / " + "GIGA 0.000"));
                        } else if (totalUsage > 1024 && totalUsage < 1024000) {
                            double totalToMB = ((double) totalUsage / 1024f);

                            if (totalUsage < 102400) {

                                notificationBuilder.setContentText((CharSequence) (String.format(Locale.US, "%.2f", totalToMB) + " MB" + " / " + "GIGA " + String.format(Locale.US, "%.3f", (totalToMB / 1000))));
                            } else {

                                notificationBuilder.setContentText((CharSequence) (String.format(Locale.US, "%.2f", totalToMB) + " MB" + " / " + "GIGA " + String.format(Locale.US, "%.3f", (totalToMB / 1000))));
                            }
                        } else {
                            notificationBuilder.setContentText((CharSequence) (String.format(Locale.US, "%.2f", (Double.valueOf(totalUsage) / (1024 * 1000))) + " GB" + " / " + "GIGA " + String.format(Locale.US, "%.3f", (Double.valueOf(totalUsage) / (1024 * 1000)))));
                        }
                    }
                    else {
                        if (totalUsage <= 1024) {
                            notificationBuilder.setContentText((CharSequence) (String.valueOf(totalUsage) + " KB" + " / " + "GIGA 0.000"));
                        } else if (totalUsage > 1024 && totalUsage < 1024000) {
                            double totalToMB = ((double) totalUsage / 1024f);
                            double totalToGiga = ((double) totalToMB / 1000f);
                            if (totalUsage < 102400) {
                                notificationBuilder.setContentText((CharSequence) (String.format(Locale.US, "%.2f", totalToMB) + " MB" + " / " + "GIGA " + String.format(Locale.US, "%.3f", totalToGiga)));
                            } else {
                                // With a non-zero rate, totals from 102,400 up show whole
                                // megabytes by integer division, so 153,700 shows 150 MB alongside
                                // GIGA 0.150.
                                notificationBuilder.setContentText((CharSequence) (String.valueOf(totalUsageMb) + " MB" + " / " + "GIGA " + String.format(Locale.US, "%.3f", totalToGiga)));
                            }
                        } else {
                            double totalToMB = ((double) totalUsage / 1024f);
                            notificationBuilder.setContentText((CharSequence) (String.format(Locale.US, "%.2f", (Double.valueOf(totalUsage) / (1024 * 1000))) + " GB" + " / " + "GIGA " + String.format(Locale.US, "%.3f", (totalToMB / 1000))));
                        }
                    }
                    // Uses the same id as startForeground, so it replaces the ongoing notification
                    // instead of adding another.
                    notificationManager.notify(101, notificationBuilder.build());
                }
            }
        }
    }

    /**
     * These flags are set but never cleared while the service runs, so each warning appears at
     * most once per service instance; a recreated service can show them again.
     */
    private boolean lowGigaWarningShown = false;
    private boolean lowMbWarningShown = false;

    /**
     * Posts a warning under id 104, so each new warning replaces the previous one. On Android 8
     * and later, every call creates a new channel with a random five-character id. Before Android
     * 10, a true stop_service also stops the service after posting.
     */
    public void showNotification(String Title, String desc, boolean stop_service) {


        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_round);
        String ch_id = generateChannelId();
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //add notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ch_id,
                    "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            mNM.createNotificationChannel(channel);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ch_id);
        notificationBuilder.setContentTitle(Title);
        notificationBuilder.setSubText("");
        notificationBuilder.setContentText((CharSequence) desc);

        notificationBuilder.setSmallIcon(R.drawable.profile_generic_2);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setPriority(1);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(desc);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.sim_register_dark));

        mNM.notify(104, notificationBuilder.build());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            if (stop_service)
                stopSelf();
        }

    }

    /**
     * Picks five characters from the 36-character alphabet. nextFloat is below 1, so the index
     * stays between 0 and 35; for example, 0.5 gives index 18, which is S.
     */
    public String generateChannelId()
    {
        StringBuilder builder = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random rn = new Random();
        int randomIndex;
        while(builder.length() < 5)
        {
            randomIndex = (int)(rn.nextFloat() * chars.length());
            builder.append(chars.charAt(randomIndex));
        }

        return builder.toString();
    }

    /**
     * Saves the session's current network through WifiScanManager and does nothing when the
     * session has none.
     */
    public void recordCurrentNetwork()
    {
        WifiScanManager wsm = WifiScanManager.getInstance(UserMonitorService.this);
        WifiNetwork wifiNetwork = CloudSession.getInstance(this).getCurrentNetwork();

        if(wifiNetwork == null)
            return;

        wsm.recordNetwork(wifiNetwork);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The M_CH_ID channel, with low importance, carries the ongoing usage notification built
        // in onStartCommand. On Android 8 and later it has to exist before startForeground posts
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel("M_CH_ID",
                    "My Notifications", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        trafficTimer = new Timer();
        // The first update runs after 2 seconds, then one runs every second.
        trafficTimer.scheduleAtFixedRate(new TrafficUpdateTask(), 2000, 1000);

        WifiScanManager.getInstance(UserMonitorService.this);
        this.wifiMonitor = new WifiMonitor(this);
        this.wifiMonitor.addListener(this);
        this.wifiMonitor.registerReceivers();
        this.wifiMonitor.startScanning();

        long timestamp = System.currentTimeMillis();
        UsageTracker.getInstance().setStartTime(timestamp);
    }

    @Override
    public void onDestroy() {
        // A stop action may already have cancelled the timer; Timer.cancel has no further effect
        // when called again.
        this.trafficTimer.cancel();
        // Records the current network before stopMonitors tears down the Wi-Fi monitor and
        // watchers.
        recordCurrentNetwork();
        this.stopMonitors();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A sticky restart delivers a null intent, which is treated like a start request so the
            // notification is posted again.
            if (intent == null || Objects.equals(intent.getAction(), "com.pelmenix.backend.userservice.action.startforeground")) {
                // Tapping the notification opens SplashActivity as a fresh task, and its Stop
                // action sends the prev action back to this service.
                Intent notificationIntent = new Intent(this, SplashActivity.class);
                notificationIntent.setAction("com.pelmenix.backend.userservice.action.main");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                Intent previousIntent = new Intent(this, UserMonitorService.class);
                previousIntent.setAction("com.pelmenix.backend.userservice.action.prev");
                PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, PendingIntent.FLAG_MUTABLE);
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_round);


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "M_CH_ID");
                notificationBuilder.setContentTitle(getString(R.string.total_used));
                notificationBuilder.setSubText("");
                notificationBuilder.setContentText((CharSequence) "");
                notificationBuilder.setPriority(1);
                notificationBuilder.setSmallIcon(R.drawable.group_22);
                notificationBuilder.setLargeIcon(largeIcon);
                notificationBuilder.setContentIntent(pendingIntent);

                notificationBuilder.setOngoing(true);
                notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", ppreviousIntent);
                notificationBuilder.setColor( androidx.core.content.ContextCompat.getColor(this, R.color.sim_register_dark));

                // Stored in the field only after it is fully set up; from then on
                // TrafficUpdateTask updates it.
                this.notificationBuilder = notificationBuilder;

                // Promotes the service to the foreground under id 101, the id the timer keeps
                // reusing.
                startForeground(101, notificationBuilder.build());
                new BalanceSyncTask(this).execute();
            } else if (Objects.equals(intent.getAction(), "com.pelmenix.backend.userservice.action.prev")) {
                notificationManager.cancel(101);
                trafficTimer.cancel();
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals("com.pelmenix.backend.userservice.stopforeground")) {
                notificationManager.cancel(101);
                trafficTimer.cancel();
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return START_STICKY;
    }
}
