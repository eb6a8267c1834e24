/*
 * Runs a service that periodically starts Bluetooth discovery, collects found devices whose names
 * pass NameValidator into the shared DeviceRegistry, and posts a notification when a round ends
 * with at least one device. A StateMonitor created in onCreate drives the schedule: its start
 * callback schedules a DiscoveryTask every minute, and its stop callback cancels the timer and the
 * notification. The receiver clears the registry when a round starts and reads it when the round
 * finishes, so the registry holds only the latest round. onCreate also arms a one-shot alarm that
 * targets AlarmWakeupListener.
 */
package com.pelmenix.cloud.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelmenix.cloud.DeviceRegistry;
import com.pelmenix.cloud.profile.DiscoveredDevice;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.util.NameValidator;
import com.pelmenix.simplify.SplashActivity;
import com.pelmenix.simplify.fragment.StateListener;
import com.pelmenix.simplify.fragment.StateMonitor;
import com.mellaren.R;

import java.util.Timer;
import java.util.TimerTask;

public class BLEDeviceMonitorService extends Service {

    /**
     * Null until the first start. Each start replaces it, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer timer = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private NotificationManager notificationManager;
    /**
     * One id is shared by notify and every cancel, so a new result replaces the previous
     * notification instead of stacking.
     */
    private int notificationId = 1;
    private StateMonitor stateMonitor = null;
    // 1 = discovery stopped, 2 = periodic discovery running
    private int state = 0;
    private DeviceRegistry deviceRegistry = null;
    // The BroadcastReceiver that listens for discovered devices and
    // shows a notification when discovery finished with devices found
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device that reports no name yields null; such devices are skipped so
                // NameValidator never receives null.
                String name = device.getName();
                String address = device.getAddress();
                if (name != null) {
                    if (NameValidator.isValid(name)) {
                        DiscoveredDevice foundDevice = new DiscoveredDevice(name, address);
                        deviceRegistry.add(foundDevice);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { //When bt state changed
                extras.getInt(BluetoothAdapter.EXTRA_STATE);
                extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
                // Any adapter on/off transition removes the current notification.
                notificationManager.cancel(notificationId);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Because DISCOVERY_STARTED cleared the registry, the size counts only valid
                // devices from the round that just ended.
                if (deviceRegistry.size() > 0) {
                    notificationManager.cancel(notificationId);
                    Intent intent2 = new Intent(BLEDeviceMonitorService.this, SplashActivity.class);
                    intent2.setAction("com.pelmenix.backend.hsservice.action.main");
                    // CLEAR_TASK works together with NEW_TASK: tapping opens SplashActivity in a
                    // fresh task after removing any existing one.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(BLEDeviceMonitorService.this, 0, intent2, 0);
                    // The channel id must match the channel created in onCreate on API 26 and
                    // later.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BLEDeviceMonitorService.this, "BLE_CH_ID");
                    notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
                    notificationBuilder.setContentTitle(BLEDeviceMonitorService.this.getString(R.string.app_name));
                    notificationBuilder.setContentText((CharSequence) BLEDeviceMonitorService.this.getString(R.string.app_name));
                    notificationBuilder.setPriority(-1);
                    notificationBuilder.setContentIntent(pendingIntent);
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(BLEDeviceMonitorService.this.getString(R.string.hotspot_user_nearby));
                    notificationBuilder.setStyle(style);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(notificationId, notification);
                } else {
                    notificationManager.cancel(notificationId);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                deviceRegistry.clear();
            }
        }
    };
    private AlarmManager alarmManager;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The monitor reports start and stop through these callbacks; both handlers ignore the
        // hotspot argument.
        stateMonitor = new StateMonitor(BLEDeviceMonitorService.this, new StateListener() {
            @Override
            public void onStopDiscovery(Hotspot hotspot) {
                stopDiscoveryTimer();
            }

            @Override
            public void onStartDiscovery(Hotspot hotspot) {
                startDiscoveryTimer();
            }
        });
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                BLEDeviceMonitorService.this,
                0,
                new Intent(BLEDeviceMonitorService.this, AlarmWakeupListener.class),
                0);
        // An RTC alarm does not wake a sleeping device. It fires once, ten seconds from now, and
        // AlarmWakeupListener re-arms it ten seconds ahead each time it fires.
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + 10 * 1000,
                pendingIntent);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // From API 26, notifications posted without a registered channel are not shown, so the
        // channel is created before any notify call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("BLE_CH_ID",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // This is assigned before registerReceiver below, because the receiver dereferences it for
        // found, started and finished broadcasts.
        deviceRegistry = DeviceRegistry.getInstance();
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);
        // Started last so that a start callback finds the adapter, registry and receiver already
        // set up.
        stateMonitor.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stateMonitor.stop();
        if (timer != null) timer.cancel();
        if (discoveryReceiver != null) {
            // Unregister broadcast listeners
            unregisterReceiver(discoveryReceiver);
        }
        super.onDestroy();
    }

    private void startDiscoveryTimer() {
        // The state guard makes repeated callbacks idempotent: two consecutive start calls
        // schedule a single timer.
        if (state != 2) {
            state = 2;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();
            // The first round runs after 1 s, then every 60 s. With fixed-rate scheduling, a
            // delayed run is followed by catch-up runs.
            timer.scheduleAtFixedRate(new DiscoveryTask(), 1000, 60 * 1000);
        }
    }

    private void stopDiscoveryTimer() {
        // A second stop call is ignored. The first call also clears any posted result.
        if (state != 1) {
            notificationManager.cancel(notificationId);
            state = 1;
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    class DiscoveryTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread and fetches the adapter again on each run,
            // overwriting the field.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // Skips the run when Bluetooth is off or a scan is already in progress, so rounds
                // never overlap.
                if ((bluetoothAdapter.isEnabled()) && !bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.startDiscovery();
                }
            }
        }
    }
}
