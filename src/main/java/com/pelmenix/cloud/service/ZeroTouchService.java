/*
 * Watches Wi-Fi scan results and starts an automatic reconnect to an auto-connectable network, one
 * attempt at a time. WifiMonitor, created once in onStartCommand, reports state changes, which are
 * kept in pendingWifiEvent, and scan batches, which onScanResults turns into events for
 * tryConnect. tryConnect clears autoConnectEnabled and launches a ReconnectTask on a new thread;
 * the task's listener sets the flag again on success or on error. onDestroy stops scanning and
 * detaches the monitor.
 */
package com.pelmenix.cloud.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.model.PriceParser;
import com.pelmenix.cloud.model.NetworkType;
import com.pelmenix.cloud.model.UserAccount;
import com.pelmenix.cloud.model.WifiEvent;
import com.pelmenix.cloud.model.WifiNetwork;
import com.pelmenix.cloud.task.PolicyChecker;
import com.pelmenix.cloud.util.WifiEventListener;
import com.pelmenix.cloud.util.WifiMonitor;
import com.pelmenix.cloud.util.WifiScanManager;
import com.pelmenix.simplify.fragment.connect.ReconnectTask;
import com.mellaren.R;

import java.util.List;
import java.util.concurrent.Semaphore;

public class ZeroTouchService extends Service implements WifiEventListener
{
    private WifiMonitor wifiMonitor = null;
    /**
     * Latest state event from WifiMonitor. tryConnect parses this event's SSID, not the SSID of
     * the network it was given.
     */
    private WifiEvent pendingWifiEvent = null;
    private WifiScanManager scanManager = null;
    /**
     * Has one permit, so a scan batch that arrives while another is being processed is dropped,
     * not queued.
     */
    private Semaphore processingLock = new Semaphore(1);
    /**
     * True while no reconnect attempt is in flight; cleared before each ReconnectTask and set
     * again by its listener.
     */
    private Boolean autoConnectEnabled = true;


    private void tryConnect(WifiEvent wifiEvent) {

        Boolean isPublic = false;

        PriceParser priceParser = new PriceParser();
        UserAccount account = CloudSession.getInstance(this).getUserAccount();

        // If the SSID parses as a price, the network is treated as public and nothing else is
        // done. Any parse failure, including one caused by a null pendingWifiEvent, counts as not
        // public.
        try{
            priceParser.parse(this.pendingWifiEvent.getSsid());
            isPublic = true;
        } catch (Exception e)
        {
            isPublic = false;
            e.printStackTrace();
        }

        if(!isPublic) {
            WifiNetwork network = wifiEvent.getNetwork();

            if(scanManager != null)
                scanManager = null;

            // Starts a fresh scan through the shared scan manager; onDestroy stops it.
            scanManager = WifiScanManager.getInstance(this);
            scanManager.startScan();

            if(network == null || !autoConnectEnabled)
                return;
            final WifiNetwork myNetwork =network;

            // Priced networks need a positive remaining balance, the stored GIGAamount minus used
            // data divided by 1024 and by 1000, whenever PolicyChecker enforces it.
            if(network.getPrice() != 0f)
            {
                double lenGiga = getSharedPreferences("GIGA", Context.MODE_PRIVATE).getFloat("GIGAamount", 0f) - CloudSession.getInstance(this).getUsedData()/1024.0/1000.0;

                if(lenGiga <= 0) {
                    if(PolicyChecker.getInstance(this).shouldEnforceBalance())
                    {
                        CloudRepository repo = CloudRepository.getInstance(this);
                        // Turns the stored auto-connect setting off and shows the toast. Later
                        // zero-balance attempts return without a toast because the setting is
                        // already off.
                        if (repo.isAutoConnectEnabled(account.getId())) {
                            repo.setAutoConnectEnabled(false, account.getId());
                            Toast.makeText(this, getString(R.string.insufficient_GIGA), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }

                // Cleared before the thread starts, so later networks in this batch, and later
                // batches, skip tryConnect until the listener reports back.
                autoConnectEnabled = false;


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            ReconnectTask task = new ReconnectTask(getApplicationContext(), null, account, new ReconnectTask.ReconnectListener() {
                                @Override
                                public void onSuccess() {
                                    autoConnectEnabled = true;
                                }

                                @Override
                                public void onError(String error_msg) {
                                    autoConnectEnabled = true;
                                }
                            });

                            task.execute(myNetwork);
                        }
                    }
                }).start();

            }
            else
            {
                // Free networks go straight to a reconnect attempt under the same guard.
                autoConnectEnabled = false;


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            ReconnectTask task = new ReconnectTask(getApplicationContext(), null, account, new ReconnectTask.ReconnectListener() {
                                @Override
                                public void onSuccess() {
                                    autoConnectEnabled = true;
                                }

                                @Override
                                public void onError(String error_msg) {
                                    autoConnectEnabled = true;
                                }
                            });

                            task.execute(myNetwork);
                        }
                    }
                }).start();

            }
        }
    }

    @Override
    public void onWifiStateChanged(WifiEvent event) {

        this.pendingWifiEvent = event;
    }

    @Override
    public void onScanResults(List<WifiNetwork> results) {
        // autoConnectEnabled is checked for each network in turn, so once an attempt starts the
        // rest of the batch is skipped. A network that returns early from tryConnect leaves the
        // flag set, and the next network is tried.
        if (this.processingLock.tryAcquire()) {
            for (WifiNetwork r : results) {
                if (r.isAutoConnectable()) {
                    WifiEvent event = new WifiEvent();
                    event.setSsid(r.getSsid());
                    event.setNetworkType(NetworkType.Wifi);
                    event.setNetwork(r);
                    if (this.autoConnectEnabled) {
                        this.tryConnect(event);
                    }
                }
            }
            this.processingLock.release();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // scanManager is set only after tryConnect has reached a network that is not public.
        if(this.scanManager != null)
            this.scanManager.stopScan();

        if(this.wifiMonitor != null) {
            this.wifiMonitor.stopScanning();
            this.wifiMonitor.removeListener(this);
            this.wifiMonitor.unregisterReceivers();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Keeps repeated or sticky start commands from registering a second monitor.
        if(this.wifiMonitor == null) {
            this.wifiMonitor = new WifiMonitor(this);
            this.wifiMonitor.addListener(this);
            this.wifiMonitor.registerReceivers();
            this.wifiMonitor.startScanning();
        }
        return START_STICKY;
    }
}
