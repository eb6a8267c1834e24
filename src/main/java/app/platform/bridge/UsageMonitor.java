/*
 * Meters device-wide traffic on a background thread and reports it for billing. The run method
 * first polls once a second, sending the current time to the main thread, until the session's
 * stopRequested flag turns true. It then samples the TrafficStats counters each second, writes
 * receive and transmit kilobytes to AppSession, the main thread and the notification, and sends a
 * usage record whenever more than 1024 KB are unreported. When the session rate is nonzero it also
 * checks the remaining quota and ends after clearing the Wi-Fi network list once it runs out.
 * stopThread ends either loop from another thread through the shared stopRequested flag.
 */
package app.platform.bridge;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.core.TaggedDispatcher;
import app.session.AppSession;
import store.SharedStore;
import wifi.WifiController;

import com.mellaren.R;
import com.mellaren.smarter_wifi_flutter.BillingForegroundService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Background worker that meters traffic with {@link TrafficStats}.
 *
 * <p>It waits until the session signals that querying may start, then samples the traffic counters
 * every second, updates the session totals, reports usage in whole-megabyte batches and stops when
 * the quota is exhausted.
 *
 * <p>Fields are set up by {@link BillingForegroundService}.
 */
public final class UsageMonitor implements Runnable {
    private static final String TAG = "WifiBilling";

    /** Context used for system services. */
    public BillingForegroundService billingService;
    /**
     * Kilobytes left over below a whole 1024 KB batch at the last report, added to the next batch.
     */
    public long roundingRemainder;
    /** Receives usage notification updates. */
    public BillingForegroundService service;
    public Thread queryThread;
    /**
     * Counter values at the last successful report; diff is measured against their sum.
     */
    public long reportedTxKb;
    public long reportedRxKb;
    /**
     * Kilobyte counters from the previous sample, subtracted when the session totals are rebuilt.
     */
    public long lastTxKb;
    public long lastRxKb;
    /** Transmitted byte counter at start, subtracted from the current total. */
    public long baseTxBytesKb;
    /** Received byte counter at start, subtracted from the current total. */
    public long baseRxBytesKb;
    /**
     * Time of the previous report, used to send the seconds elapsed between reports.
     */
    public long lastReportMillis;
    public String accountToken;
    public String accountRegion;
    /**
     * Checked by both loops in run; set by stopThread or when the quota runs out.
     */
    public boolean stopRequested;

    /**
     * The flag is set before the interrupt, so a sleep cut short by it ends its loop; join then
     * blocks the caller until run returns, and an interrupt of the caller during join is dropped.
     */
    public void stopThread() {
        Thread queryThread = this.queryThread;
        if (queryThread != null) {
            Log.d(TAG, "Stopping Billing Query thread");
            stopRequested = true;
            try {
                queryThread.interrupt();
                queryThread.join();
            } catch (InterruptedException ignored) {
            }
            Log.d(TAG, "Done Stopping Billing Query thread");
        }
    }

    @Override
    public void run() {
        Context backupContext = this.billingService;
        Log.d(TAG, "Billing client BEGIN ");

        boolean queryStarted = false;

        while ( !stopRequested ) {

            long elapsedTime=  System.currentTimeMillis();
            TaggedDispatcher.getInstance().invokeOnMainThread(elapsedTime, "setEndcurrentTimeMillis");

            // The first loop ends as soon as the session flag is true, and queryStarted keeps that
            // value for the log below.
            queryStarted = AppSession.get().stopRequested;
            if ( queryStarted) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        if(queryStarted) {
            Log.d(TAG, "Billing client QUERY received stop=" + stopRequested);
        }
        while ( !stopRequested ) {

            long currentkb1, currentkb2;
            long diff=0, giga=0;
            long elapsedTime=  System.currentTimeMillis();
            accountToken = AppSession.get().accountToken;
            if (accountRegion == null)
                accountRegion = AppSession.get().accountRegion;

            // Integer division keeps whole kilobytes, so 5000 bytes above the base gives 4.
            currentkb1 = (TrafficStats.getTotalTxBytes() - baseTxBytesKb) / 1024;
            currentkb2 = (TrafficStats.getTotalRxBytes() - baseRxBytesKb) / 1024;
            // With 3000 KB sent, 2000 KB received and 1000 KB each already reported, diff is 3000.
            diff = ((currentkb1 + currentkb2) - (reportedRxKb+reportedTxKb));
            Log.d(TAG, " diff=" + diff);
            BillingForegroundService context = this.service;
            // If the counters fall below the reported values, those values reset to zero so later
            // samples are measured from zero.
            if (diff < 0 ) {
                reportedRxKb = 0;
                reportedTxKb = 0;
            } else {

                long totalTx = AppSession.get().totalTxKb + currentkb1 ;
                long totalRx = AppSession.get().totalRxKb + currentkb2 ;
                long rx = totalRx-lastRxKb;
                long tx = totalTx-lastTxKb;

                AppSession.get().totalRxKb = rx;
                AppSession.get().totalTxKb = tx;

                TaggedDispatcher.getInstance().invokeOnMainThread((int)rx, "setRx");
                TaggedDispatcher.getInstance().invokeOnMainThread((int)tx, "setTx");

                // (rx+tx)/1024 is long division before the cast, so 2047 KB shows as 1.0MB.
                context.showConnectedNotification("Current Usage: " + (double) ((rx+tx) / 1024) + "MB");
                lastTxKb = currentkb1;
                lastRxKb = currentkb2;
            }

                    if (diff > 1024) {
                        // Carry the sub-megabyte remainder over to the next report
                        diff = diff + roundingRemainder;
                        // Example: diff 3000 plus remainder 100 gives 3100, so giga is 3072 and 28
                        // KB carry over.
                        giga = diff - (diff % 1024);
                        roundingRemainder = diff % 1024;

                        long now = System.currentTimeMillis();
                        // On the first report lastReportMillis still holds its initial value.
                        elapsedTime = (now - lastReportMillis) / 1000;
                        lastReportMillis = now;

                        Log.d(TAG, " diff=" + diff + " numberinkb=" + giga + " rounding=" + roundingRemainder);
                    // A record is sent only while this charge stays below 1024*1024.
                    double bill = giga * AppSession.get().gigaRate;
                    if (bill < 1024 * 1024) {
                        try {
                            // The reporter and SharedStore singletons are created on first use,
                            // before the first send.
                            if (BillingReporter.instance==null) {
                                BillingReporter reporter = new BillingReporter();
                                reporter.connection = null;
                                reporter.sequence = 0L;
                                BillingReporter.instance = reporter;
                            }
                            BillingReporter reporter = BillingReporter.instance;
                            if (SharedStore.instance == null)
                                SharedStore.instance = new SharedStore(backupContext, 2);
                            // The gateway host comes from the "cdr_gateway_host" setting, falling
                            // back to the string resource, and is resolved to an address before
                            // sending.
                            reporter.sendCdr(
                                    InetAddress.getByName(InetAddress.getByName(backupContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("cdr_gateway_host", backupContext.getString(R.string.cdr_gateway_host))).getHostAddress()),
                                    accountToken,
                                    java.util.TimeZone.getDefault().getID(),
                                    elapsedTime,
                                    bill, AppSession.get().gigaRate, giga, AppSession.get().sessionId, AppSession.get().deviceModel, AppSession.get().appVersion, AppSession.get().osVersion, AppSession.get().customerType);
                            // The reported baseline moves only after sendCdr returns; after a
                            // failure the same usage is counted again in the next diff.
                            reportedTxKb = currentkb1;
                            reportedRxKb = currentkb2;
                        } catch (UnknownHostException e) {
                            Log.d(TAG, "e=" + e.getMessage());
                        } catch (IOException e) {
                        }
                    // The quota check runs only on sample passes that reach the report branch and
                    // when a rate is set.
                    if(AppSession.get().gigaRate!=0) {
                        long totalTx = AppSession.get().totalTxKb + currentkb1 - lastTxKb;
                        long totalRx = AppSession.get().totalRxKb + currentkb2 - lastRxKb;
                        // Integer division gives whole megabytes, then dividing by 1024 again
                        // compares against gigaQuota; 2097152 KB is 2.0 used, so a quota of 1.5
                        // leaves -0.5 and stops.
                        double currentTotal = ((totalRx + totalTx) / 1024);
                        double giga2 = AppSession.get().gigaQuota;
                        Log.d(TAG, "Starting GIGA" + giga2);
                        double usedgiga = (currentTotal / 1024);
                        double totalLeft = giga2 - usedgiga;
                        Log.d(TAG, "GIGA Left" + totalLeft);
                        if (totalLeft < 0) {
                            stopRequested = true;
                            context.showConnectedNotification("Out of GIGA");
                            List results = Collections.emptyList();
                            // Passing an empty list to applyNetworkList before returning means the
                            // exit log below is not written.
                            WifiController.applyNetworkList((WifiManager) backupContext.getSystemService("wifi"), results);
                            return;
                        }
                    }
                    }
                    }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }

        Log.d(TAG, "Billing client thread exit");
    }
}
