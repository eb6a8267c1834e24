/*
 * Runs hotspot sharing as a started foreground service. onCreate schedules UsageMonitorTask on a
 * Timer and creates the HotspotManager, while a start action in onStartCommand builds notification
 * 102 and calls startForeground. Each tick reads the current clients and keeps per-client running
 * totals that survive counter restarts. It reports their growth to CloudRepository and rewrites
 * 102 with the client count, traffic and an estimated price. Reaching the selling limit, or a stop
 * action, stops sharing and the service, and onDestroy then cancels the timer and the
 * notification.
 */
package com.pelmenix.cloud.service;

import android.annotation.TargetApi;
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
import com.pelmenix.cloud.HotspotInfo;
import com.pelmenix.cloud.HotspotManager;
import com.pelmenix.cloud.UsageTracker;
import com.pelmenix.cloud.profile.ClientDevice;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.PriceParser;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.task.BalanceSyncTask;
import com.pelmenix.cloud.util.CurrencyUtil;
import com.pelmenix.cloud.util.HotspotUtils;
import com.pelmenix.simplify.SplashActivity;
import com.mellaren.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.content.ContextCompat;

public class HotspotMonitorService extends Service {
    /**
     * Static handle returned by getInstance. It is set in onCreate and cleared in onDestroy, so it
     * is null while no service instance is alive.
     */
    private static HotspotMonitorService instance;
    private HotspotManager hotspotManager = null;
    /**
     * Created and scheduled in onCreate, cancelled in onDestroy.
     */
    private Timer monitorTimer = null;
    /**
     * Builder of notification 102. It stays null until a start action reaches onStartCommand, and
     * each tick skips all work while it is null. showLimitExceededNotification swaps in its own
     * builder.
     */
    private NotificationCompat.Builder foregroundBuilder = null;
    private NotificationManager notificationManager = null;
    private NotificationChannel notificationChannel = null;
    /**
     * Sum of download and upload counters of the clients seen in the latest tick. It is reset to 0
     * at each tick's start, so it falls when clients leave or their counters restart.
     */
    private int totalUsage = 0;
    /**
     * Number of clients found in the latest tick; it picks the numbered small icon.
     */
    private int deviceCount = 0;
    /**
     * Sum of deviceUsages at the last addUsage call; only the amount above it is reported, so each
     * unit of growth is sent once.
     */
    private int lastReportedUsage = 0;
    /**
     * deviceIds, deviceUsages and usageBaselines are parallel lists: a client's position in
     * deviceIds is its index in the other two. Entries are only appended, never removed, so a
     * client that leaves keeps its total.
     */
    ArrayList<String> deviceIds = new ArrayList<>();
    /**
     * Running total per client, summed across counter restarts.
     */
    ArrayList<Long> deviceUsages = new ArrayList<>();
    /**
     * Combined counter of the client handled in the current loop step; it starts at 0 because
     * totalUsage is 0 when fields are initialised.
     */
    Long lastDeviceUsage = (long)totalUsage;
    /**
     * Counter value per client from the previous tick; the difference to the new value is what
     * gets added to deviceUsages.
     */
    ArrayList<Long> usageBaselines = new ArrayList<>();

    /**
     * Timer job that runs once a second on the Timer's own thread. Its field initialisers read the
     * "GIGA" preferences once, when onCreate constructs it, so later changes to those keys are not
     * seen by this task.
     */
    class UsageMonitorTask extends TimerTask {
        final SharedPreferences prefs = getSharedPreferences("GIGA", Context.MODE_PRIVATE);
        int savedTotalUsage = prefs.getInt("TotalUsage", 0);
        int savedTotalSell = prefs.getInt("TotalSell", 0);
        int savedTotalUsageGiga = prefs.getInt("TotalUsageGIGA", 0);
        int savedTotalDataUsage = prefs.getInt("TotalDataUsage", 0);
        /**
         * Starting total for the "TotalDataUsage" value written below. It is raised once to
         * savedTotalDataUsage if that is larger, and the raised value stays for the rest of the
         * task's life.
         */
        int savedCombinedUsage = savedTotalUsage + savedTotalSell + savedTotalUsageGiga;
        @Override
        public void run() {

            // Recorded on every tick, even before the notification exists.
            long nowTimeMillis = System.currentTimeMillis();
            UsageTracker.getInstance().setLastUpdateTime(nowTimeMillis);

            // Before a start action has built the notification, the tick records the time and ends
            // here.
            if (foregroundBuilder != null) {
                HotspotInfo info = getHotspotInfo();
                ArrayList<ClientDevice> devices = info.getClients();
                // Rebuilt from scratch every tick; only the per-client lists carry state from one
                // tick to the next.
                totalUsage = 0;
                deviceCount = 0;

                ArrayList<Long> devicesToUpdate = new ArrayList<>();


                    // Track per-client usage, also when a client's counter starts over
                    for (ClientDevice d : devices) {
                        deviceCount++;
                        totalUsage += d.getDownloadUsage();
                        totalUsage += d.getUploadUsage();
                        // Read before updateUsage is called on the client, so it holds the
                        // counters as HotspotManager reported them.
                        lastDeviceUsage = (d.getDownloadUsage()+d.getUploadUsage());
                        d.updateUsage();
                        // A new id is appended at the end, so its index equals the current size of
                        // deviceUsages.
                        if (!deviceIds.contains(d.getId())) {
                            deviceIds.add(d.getId());
                        }

                         if (deviceIds.contains(d.getId())) {
                             int index = deviceIds.indexOf(d.getId());
                             boolean isContained = true;
                             // For a new client, deviceUsages.get(index) throws
                             // IndexOutOfBoundsException because its id was just appended while
                             // the other lists are one shorter; that marks the first sighting.
                             try {
                                 Long tmp = deviceUsages.get(index);
                             } catch (Exception e) {
                                 isContained = false;
                             }
                             if (isContained) {
                                 // While the client's counter only grows, the stored value grows
                                 // by the same amount.
                                 if (lastDeviceUsage >= usageBaselines.get(index)) {
                                     // Example: baseline 1000 and counter 1500 add 500 to the
                                     // total, and the baseline becomes 1500.
                                     deviceUsages.set(index, deviceUsages.get(index) + (lastDeviceUsage - usageBaselines.get(index)));
                                     usageBaselines.set(index, lastDeviceUsage);
                                 } else {
                                     // The counter went down, so the client started counting again
                                     // from zero: the baseline is reset and the whole current
                                     // value is added. Example: baseline 5000 and counter 1200 add
                                     // 1200 to the total, and the baseline becomes 1200.
                                     if (usageBaselines.get(index) > lastDeviceUsage) usageBaselines.set(index, 0L);
                                    Long used = deviceUsages.get(index) + (lastDeviceUsage-usageBaselines.get(index));
                                    deviceUsages.set(index, used);
                                    usageBaselines.set(index, lastDeviceUsage);
                                 }
                             } else{
                                 // First sighting: the current counter becomes both the starting
                                 // total and the baseline, and both lists grow together so the
                                 // indices stay aligned.
                                 deviceUsages.add(lastDeviceUsage);
                                 usageBaselines.add(lastDeviceUsage);
                             }
                         }
                    }


                // Every client with usage counts for at least 30 KB
                int tempTotalDataUsage = 0;
                // Example with totals 0, 10000 and 50000: 0 adds nothing, 10000 is raised to 30720
                // and 50000 is added as is, giving 80720. Each Long is narrowed to int as it is
                // added.
                for (int i = 0; i < deviceUsages.size(); i++){
                    if (deviceUsages.get(i) <= 30 * 1024 && deviceUsages.get(i) > 0)
                        tempTotalDataUsage += 30 * 1024;
                    else
                        tempTotalDataUsage += deviceUsages.get(i);
                }
                // Integer division drops the remainder, so 80720 becomes 78; this is the amount
                // added to the stored total below.
                tempTotalDataUsage = tempTotalDataUsage / 1024;

                if (savedTotalDataUsage > savedCombinedUsage) {
                    savedCombinedUsage = savedTotalDataUsage;
                }

                // Account whose user id keys the usage report, the limit check and the hotspot
                // price below.
                UserAccount acc = CloudSession.getInstance(HotspotMonitorService.this).getAccount();

                // Only growth of the usage accumulated in deviceUsages since the last report is
                // sent. Example: reported 500, now 800, so 300 is added. That sum keeps clients
                // that have left and counter restarts, so it does not fall.
                long accumulatedUsage = 0;
                for (Long u : deviceUsages) accumulatedUsage += u;
                // Nothing is sent when the sum is equal or smaller.
                if (lastReportedUsage < accumulatedUsage) {
                    long usageDiff = accumulatedUsage - lastReportedUsage;
                    // Stored before the call, so the next tick measures growth from this sum.
                    lastReportedUsage = (int) accumulatedUsage;
                    CloudRepository.getInstance(HotspotMonitorService.this).addUsage(usageDiff, acc.getUserId());
                }

                // When the used amount is equal to or above the selling limit, the limit notice
                // replaces this tick's notification update and stops the service, and the rest of
                // the tick is skipped.
                if (CloudRepository.getInstance(HotspotMonitorService.this).getUsedAmount(acc.getUserId()) >= CloudRepository.getInstance(HotspotMonitorService.this).getSellingLimit(acc.getUserId())) {
                    showLimitExceededNotification();
                }
                else{
                // The title shows how many clients the latest tick found.
                foregroundBuilder.setContentTitle(getString(R.string.total_device) + " " + deviceCount + " ");

                SharedPreferences preferences = getApplicationContext().getSharedPreferences("currency", 0);
                SharedPreferences Sharedpreferences = getApplicationContext().getSharedPreferences("Price", 0);


                // Currency code from the "currency" preferences, "USD" when unset. It is only a
                // label in the text; no conversion is done.
                String cc = preferences.getString("cc", "USD");
                Hotspot deviceHotspot = CloudRepository.getInstance(HotspotMonitorService.this).getHotspot(acc.getUserId());
                PriceParser parser = new PriceParser();
                double deviceCost = 0;
                // The price info is split at '_' and the part after the first '_' is parsed as the
                // price. If parse throws ParseException, the cost stays 0, which selects the
                // unpriced branch below.
                String[] deviceCurrency = deviceHotspot.getPriceInfo().split("_");

                try {

                    parser.parse(deviceCurrency[1]);
                    deviceCost = parser.getPrice();

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Currency type 2 turns the label into "USD" whatever code was stored.
                int getcc = CurrencyUtil.getCurrencyType(cc);
                if (getcc == 2) {
                    cc = "USD";
                }

                // Show the shared data and its estimated price
                    if (deviceCost == 0) {

                        // With no price, every range shows 0.00 and TotalDataUsage is left
                        // unchanged. Ranges: up to 1024 the raw value with "KB", below 1024000 the
                        // value over 1024 with "MB", from there the value over 1024000 with "GB".
                        if (totalUsage <= 1024) {
                            foregroundBuilder.setContentText(totalUsage + " KB / ~" + cc + " " + "0.00");
                        } else if (totalUsage > 1024 && totalUsage < 1024000) {
                            Double clientToHotspotMb = (double) totalUsage / 1024;

                            // From 102400 the MB figure is cut to a whole number; below it two
                            // decimals are shown. Example: 204800 shows "200 MB", 51200 shows
                            // "50.00 MB".
                            if (totalUsage >= 102400) {
                                foregroundBuilder.setContentText(((int) (totalUsage / 1024)) + " MB / ~" + cc + " " + String.format(Locale.US, "%.2f", 0.0 * clientToHotspotMb));
                            } else {
                                foregroundBuilder.setContentText(String.format(Locale.US, "%.2f", clientToHotspotMb) + " MB / ~" + cc + " " + String.format(Locale.US, "%.2f", 0.0 * clientToHotspotMb));
                            }
                        } else {
                            Double clientToHotspotMb = (double) totalUsage / 1024;
                            foregroundBuilder.setContentText(String.format(Locale.US, "%.2f", (double) totalUsage / 1024000) + " GB / ~" + cc + " " + String.format(Locale.US, "%.2f", 0.0 * clientToHotspotMb));
                        }
                    } else {
                        // Priced text: the estimate is deviceCost / 1000 per MB. Up to 1024 it
                        // still shows 0.00.
                        if (totalUsage <= 1024) {
                            foregroundBuilder.setContentText(totalUsage + " KB / ~" + cc + " " + "0.00");

                            // "TotalDataUsage" is overwritten on every priced tick with the
                            // start-time total plus this tick's total. It is not accumulated, and
                            // it is not written when the price is 0.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("TotalDataUsage", savedCombinedUsage + tempTotalDataUsage);
                            editor.apply();
                        } else if (totalUsage > 1024 && totalUsage < 1024000) {
                            Double clientToHotspotMb = (double) totalUsage / 1024;

                            if (totalUsage >= 102400) {
                                // Example: price 5 and totalUsage 204800 give 200 MB and 5 / 1000
                                // × 200 = 1.00.
                                foregroundBuilder.setContentText(((int) (totalUsage / 1024)) + " MB / ~" + cc + " " + String.format(Locale.US, "%.2f", (deviceCost / 1000) * clientToHotspotMb));
                            } else {
                                foregroundBuilder.setContentText(String.format(Locale.US, "%.2f", clientToHotspotMb) + " MB / ~" + cc + " " + String.format(Locale.US, "%.2f", (deviceCost / 1000) * clientToHotspotMb));
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("TotalDataUsage", savedCombinedUsage + tempTotalDataUsage);
                            editor.apply();
                        } else {
                            Double clientToHotspotMb = (double) totalUsage / 1024;
                            // Example: totalUsage 2048000 with price 5 shows "2.00 GB" and 5 /
                            // 1000 × 2000 = 10.00.
                            foregroundBuilder.setContentText(String.format(Locale.US, "%.2f", (double) totalUsage / 1024000) + " GB / ~" + cc + " " + String.format(Locale.US, "%.2f", (deviceCost / 1000) * clientToHotspotMb));


                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("TotalDataUsage", savedCombinedUsage + tempTotalDataUsage);
                            editor.apply();
                        }

                    }

                // Counts 0 to 9 get a numbered small icon; 10 or more fall back to the logo.
                switch (deviceCount) {
                    case 0:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_0);
                        break;
                    case 1:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_1);
                        break;
                    case 2:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_2);
                        break;
                    case 3:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_3);
                        break;
                    case 4:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_4);
                        break;
                    case 5:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_5);
                        break;
                    case 6:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_6);
                        break;
                    case 7:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_7);
                        break;
                    case 8:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_8);
                        break;
                    case 9:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_9);
                        break;
                    default:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_notification_logo);
                }
                    // Posting under id 102, the id startForeground used, replaces the foreground
                    // notification in place.
                    notificationManager.notify(102, foregroundBuilder.build());

                }
            }
        }
    }

    /**
     * Returns the running service, or null before onCreate and after onDestroy.
     */
    public static HotspotMonitorService getInstance() {
        return instance;
    }

    /**
     * Called from the tick when the selling limit is reached. The notice goes out under id 103,
     * apart from 102, so it stays after onDestroy removes 102. stopSelf then leads to onDestroy,
     * which stops sharing and the timer. notificationManager must already be set by onCreate.
     */
    public void showLimitExceededNotification() {


        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher_round);
        // Channel "M_CH_ID" is created by onStartCommand on API 26 and above.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "M_CH_ID");
        notiBuilder.setContentTitle(getString(R.string.exceed_selling_limit_title));
        notiBuilder.setSubText("");
        notiBuilder.setContentText(getString(R.string.exceed_selling_limit_content));
        notiBuilder.setSmallIcon(R.drawable.group_22);
        notiBuilder.setLargeIcon(icon);
        notiBuilder.setPriority(1);
        notiBuilder.setColor(ContextCompat.getColor(this, R.color.sim_register_dark));
        foregroundBuilder = notiBuilder;
        notificationManager.notify(103, notiBuilder.build());
        stopSelf();
    }

    /**
     * Returns null until onCreate has assigned hotspotManager; it is never set back to null.
     */
    public HotspotInfo getHotspotInfo() {
        if (hotspotManager != null)
            return hotspotManager.getHotspotInfo();
        else
            return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        monitorTimer = new Timer();
        // First tick after 2000 ms, then every 1000 ms at a fixed rate, so ticks that were delayed
        // run back to back to catch up.
        monitorTimer.scheduleAtFixedRate(new UsageMonitorTask(), 2000, 1000);
        hotspotManager = new HotspotManager(this);
        instance = this;
        long curTimeMillis = System.currentTimeMillis();
        // Each tick later records its last update time in the same tracker.
        UsageTracker.getInstance().setStartTime(curTimeMillis);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before notification 102 is removed, so no later scheduled tick
        // can post it again.
        if (hotspotManager != null)
            hotspotManager.destroy();
        HotspotUtils.stopSharing(this);
        monitorTimer.cancel();
        notificationManager.cancel(102);
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Stops sharing and the manager and removes 102, but the service and the timer keep
        // running; the next tick finds foregroundBuilder set and posts 102 again.
        HotspotUtils.stopSharing(this);
        hotspotManager.stop();
        notificationManager.cancel(102);
        super.onLowMemory();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is treated like a start request.
        if (intent == null) intent = new Intent("com.pelmenix.backend.hsservice.action.startforeground");
        // API 26 and above need a channel before posting, so this branch creates "M_CH_ID" first.
        if (Build.VERSION.SDK_INT >= 26) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.pelmenix.backend.hsservice.action.startforeground")) {

                    Intent notificationIntent = new Intent(this, SplashActivity.class);
                    notificationIntent.setAction("com.pelmenix.backend.hsservice.action.main");
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Tapping the notification opens SplashActivity in a fresh task.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                    Intent previousIntent = new Intent(this, HotspotMonitorService.class);
                    previousIntent.setAction("com.pelmenix.backend.hsservice.action.prev");
                    // The stop button sends the "prev" action back to this service, which reaches
                    // the stop branch below.
                    PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, PendingIntent.FLAG_IMMUTABLE);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_launcher_round);

                    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Low importance and no vibration keep the per-second updates silent; creating
                    // a channel whose id already exists is allowed by the platform.
                    notificationChannel = new NotificationChannel("M_CH_ID", "My Notifications", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription("Channel description");
                    notificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                



                    if (Build.VERSION.SDK_INT < 26) {
                        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "M_CH_ID");
                        notiBuilder.setContentTitle(getString(R.string.total_shared));
                        notiBuilder.setSubText("");
                        notiBuilder.setContentText("");
                        notiBuilder.setSmallIcon(R.drawable.group_22);
                        notiBuilder.setLargeIcon(icon);
                        notiBuilder.setContentIntent(pendingIntent);
                        notiBuilder.setOngoing(true);
                        notiBuilder.setPriority(1);
                        notiBuilder.setColor(ContextCompat.getColor(this, R.color.sim_register_dark));
                        notiBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop_sharing), ppreviousIntent);
                        foregroundBuilder = notiBuilder;
                    } else {
                        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "M_CH_ID");
                        notiBuilder.setContentTitle(getString(R.string.total_shared));
                        notiBuilder.setSubText("");
                        notiBuilder.setContentText("");
                        notiBuilder.setSmallIcon(R.drawable.group_22);
                        notiBuilder.setLargeIcon(icon);
                        notiBuilder.setContentIntent(pendingIntent);
                        notiBuilder.setOngoing(true);
                        notiBuilder.setPriority(1);
                        notiBuilder.setColor(ContextCompat.getColor(this, R.color.sim_register_dark));
                        notiBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop_sharing), ppreviousIntent);
                        foregroundBuilder = notiBuilder;
                    }


                    // deviceCount still holds the last tick's value; on the first start it is 0,
                    // so ic_0 shows until a tick updates it.
                    switch (deviceCount) {
                        case 0:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_0);
                            break;
                        case 1:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_1);
                            break;
                        case 2:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_2);
                            break;
                        case 3:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_3);
                            break;
                        case 4:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_4);
                            break;
                        case 5:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_5);
                            break;
                        case 6:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_6);
                            break;
                        case 7:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_7);
                            break;
                        case 8:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_8);
                            break;
                        case 9:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_9);
                            break;
                        default:
                            foregroundBuilder.setSmallIcon(R.drawable.ic_notification_logo);
                            break;
                    }
                    // 102 becomes the foreground notification that each tick later replaces.
                    // BalanceSyncTask runs on every start action, sticky restarts included.
                    startForeground(102, foregroundBuilder.build());
                    BalanceSyncTask syncTask = new BalanceSyncTask(HotspotMonitorService.this);
                    syncTask.execute();
                } else if (intent.getAction().equals("com.pelmenix.backend.hsservice.action.prev")) {
                    // "prev" and "stopforeground" do the same: stop sharing and the manager,
                    // remove 102, leave foreground and stop the service, after which onDestroy
                    // runs its own cleanup.
                    HotspotUtils.stopSharing(this);
                    hotspotManager.stop();
                    notificationManager.cancel(102);
                    stopForeground(true);
                    stopSelf();
                } else if (intent.getAction().equals("com.pelmenix.backend.hsservice.stopforeground")) {
                    HotspotUtils.stopSharing(this);
                    hotspotManager.stop();
                    notificationManager.cancel(102);
                    stopForeground(true);
                    stopSelf();

                }

            }


            // START_STICKY asks the system to recreate the service after it is killed; the restart
            // arrives here with a null intent.
            return START_STICKY;
        }
        // Below API 26: same flow without a channel, and the pending intents use flags 0.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.pelmenix.backend.hsservice.action.startforeground")) {

                Intent notificationIntent = new Intent(this, SplashActivity.class);
                notificationIntent.setAction("com.pelmenix.backend.hsservice.action.main");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Intent previousIntent = new Intent(this, HotspotMonitorService.class);
                previousIntent.setAction("com.pelmenix.backend.hsservice.action.prev");
                PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher_round);

                // This builder takes no channel id, as lower API levels need none.
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
                notiBuilder.setContentTitle(getString(R.string.total_shared));
                notiBuilder.setSubText("");
                notiBuilder.setContentText("");
                notiBuilder.setSmallIcon(R.drawable.group_22);
                notiBuilder.setLargeIcon(icon);
                notiBuilder.setContentIntent(pendingIntent);
                notiBuilder.setOngoing(true);
                notiBuilder.setPriority(1);
                notiBuilder.setColor(ContextCompat.getColor(this, R.color.sim_register_dark));
                notiBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop_sharing), ppreviousIntent);
                foregroundBuilder = notiBuilder;
                
                switch (deviceCount) {
                    case 0:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_0);
                        break;
                    case 1:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_1);
                        break;
                    case 2:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_2);
                        break;
                    case 3:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_3);
                        break;
                    case 4:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_4);
                        break;
                    case 5:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_5);
                        break;
                    case 6:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_6);
                        break;
                    case 7:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_7);
                        break;
                    case 8:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_8);
                        break;
                    case 9:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_9);
                        break;
                    default:
                        foregroundBuilder.setSmallIcon(R.drawable.ic_notification_logo);
                        break;
                }

                startForeground(102, foregroundBuilder.build());
                BalanceSyncTask syncTask = new BalanceSyncTask(HotspotMonitorService.this);
                syncTask.execute();
            } else if (intent.getAction().equals("com.pelmenix.backend.hsservice.action.prev")) {
                HotspotUtils.stopSharing(this);
                hotspotManager.stop();
                notificationManager.cancel(102);
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals("com.pelmenix.backend.hsservice.stopforeground")) {
                HotspotUtils.stopSharing(this);
                hotspotManager.stop();
                notificationManager.cancel(102);
                stopForeground(true);
                stopSelf();

            }
        }
        // Same sticky restart as in the API 26 branch.
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        // Every trim level removes notification 102 while the timer keeps running; the next tick
        // posts it again if foregroundBuilder is set.
        notificationManager.cancel(102);
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
