package com.pelmenix.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.mellaren.R;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.DeviceRegistry;
import com.pelmenix.cloud.UsageTracker;
import com.pelmenix.cloud.model.WifiNetwork;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.util.WifiScanManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device's radios, scans, traffic counters and tethering state are fed at the platform's edge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundServicesTest.Tethering.class)
public class BackgroundServicesTest {

    /** The device's part: whether the phone's hotspot is on. */
    @Implements(WifiManager.class)
    public static class Tethering extends ShadowWifiManager {
        static boolean on;

        @Implementation
        protected boolean isWifiApEnabled() {
            return on;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final CloudRepository repo = CloudRepository.getInstance(app);

    @Before
    public void signIn() {
        Tethering.on = false;
        UserAccount user = new UserAccount();
        user.setUserId("u1");
        CloudSession.getInstance(app).saveUser(user);
    }

    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One MonitorService tick with the given services running: "+X" for each service started, "-X" for each stopped. */
    private String tick(Class<?>... running) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> c : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        Robolectric.buildService(MonitorService.class).get().new MonitorTask().run();
        StringBuilder s = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) s.append(" +").append(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) s.append(" -").append(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        return s.toString().trim();
    }

    /** Off tethering, the connected network and the zero-touch flags decide. */
    @Test
    public void monitorServiceFollowsTheNetworkAndTheFlags() {
        connectTo("Cafe_5@Simplify");
        assertEquals("+UserMonitorService +ZeroTouchService", tick());
        connectTo("<unknown ssid>");
        assertEquals("", tick(UserMonitorService.class, ZeroTouchService.class));
        connectTo("Home");
        assertEquals("-UserMonitorService", tick(UserMonitorService.class, ZeroTouchService.class));
        repo.setZeroTouchEnabled(false, "u1");
        assertEquals("-ZeroTouchService", tick(ZeroTouchService.class));
        // From Android 10 auto-connect ends the tick before zero touch is looked at.
        repo.setAutoConnectEnabled(true, "u1");
        assertEquals("", tick(ZeroTouchService.class));
    }

    @Test
    public void monitorServiceHandsOverToTheHotspotMonitorWhileTethering() throws Exception {
        repo.setZeroTouchEnabled(false, "u1");
        repo.saveHotspot(Hotspot.fromJson(new JSONObject().put("ssid", "Cafe_5@Simplify").put("status", "ACTIVE")), "u1");
        Tethering.on = true;
        assertEquals("+HotspotMonitorService -UserMonitorService", tick(UserMonitorService.class));
        assertEquals("", tick(HotspotMonitorService.class));
        repo.saveHotspot(Hotspot.fromJson(new JSONObject().put("ssid", "").put("status", "ACTIVE")), "u1");
        assertEquals("-HotspotMonitorService", tick(HotspotMonitorService.class));
        // Tethering off: the hotspot monitor stays until the session ends.
        Tethering.on = false;
        CloudSession.getInstance(app).setHotspotSessionActive(true);
        assertEquals("", tick(HotspotMonitorService.class));
        CloudSession.getInstance(app).setHotspotSessionActive(false);
        assertEquals("-HotspotMonitorService", tick(HotspotMonitorService.class));
    }

    /** The phone reports that it joined the network connectTo named. */
    private void joined() {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        idle();
    }

    /** The Wi-Fi traffic since joining a Simplify network, not the mobile one, is metered and booked. */
    @Test
    public void userMonitorMetersTheSimplifyWifiAndWarnsAtALowBalance() {
        app.getSharedPreferences("GIGA", Context.MODE_PRIVATE).edit().putFloat("GIGAamount", 0.3f).apply();
        ShadowTrafficStats.setTotalRxBytes(9_000_000);
        ShadowTrafficStats.setMobileRxBytes(2_000_000);
        ShadowTrafficStats.setTotalTxBytes(1_000_000);
        connectTo("Cafe_5@Simplify");
        ServiceController<UserMonitorService> monitor = Robolectric.buildService(UserMonitorService.class,
                new Intent().setAction("com.pelmenix.backend.userservice.action.startforeground")).create().startCommand(0, 1);
        joined();
        // 40 MB down and 10 MB up over Wi-Fi while 7 MB go over the mobile network.
        ShadowTrafficStats.setTotalRxBytes(9_000_000 + 47 * 1024 * 1024);
        ShadowTrafficStats.setMobileRxBytes(2_000_000 + 7 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(1_000_000 + 10 * 1024 * 1024);
        monitor.get().new TrafficUpdateTask().run();

        assertEquals(40 * 1024, UsageTracker.getInstance().getDownloaded());
        assertEquals(10 * 1024, UsageTracker.getInstance().getUploaded());
        assertEquals(50L * 1024 * 1024, repo.getUsage("u1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String usage = shadowOf(nm).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(usage, usage.startsWith("50.00 MB / GIGA"));
        // 0.3 GIGA less 0.05 used leaves 0.25: the first low-balance warning.
        assertEquals(app.getString(R.string.low_giga_balance), shadowOf(nm).getNotification(104).extras.getCharSequence(Notification.EXTRA_TEXT));
        // Moved on to another network: the Simplify one is recorded for zero touch, not that one.
        connectTo("Home");
        joined();
        monitor.destroy();
        assertTrue(WifiScanManager.getInstance(app).isRecorded("Cafe_5@Simplify"));
        assertFalse(WifiScanManager.getInstance(app).isRecorded("Home"));
    }

    /** Starts zero touch; its first scan finds the given networks. */
    private void zeroTouchScanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -50, 2412));
        shadowOf(wifi).setScanResults(results);
        Robolectric.buildService(ZeroTouchService.class).create().startCommand(0, 1);
        idle();
    }

    /** A recorded Simplify network in a scan is joined again through ReconnectTask. */
    @Test(timeout = 10_000)
    public void zeroTouchRejoinsARecordedNetworkFoundInAScan() throws Exception {
        WifiScanManager.getInstance(app).recordNetwork(new WifiNetwork("Cafe@Simplify", 0f, true));
        zeroTouchScanFinds("Printer", "Cafe@Simplify");
        while (wifi.getNetworkSuggestions().isEmpty()) Thread.sleep(10);
        assertEquals("Cafe@Simplify", wifi.getNetworkSuggestions().get(0).getSsid());
    }

    @Test
    public void zeroTouchBlocksAPricedNetworkWhenTheGigaIsUsedUp() {
        repo.setAutoConnectEnabled(true, "u1");
        WifiScanManager.getInstance(app).recordNetwork(new WifiNetwork("Cafe_5@Simplify", 5f, true));
        zeroTouchScanFinds("Cafe_5@Simplify");
        assertEquals(app.getString(R.string.insufficient_GIGA), ShadowToast.getTextOfLatestToast());
        assertFalse(repo.isAutoConnectEnabled("u1"));
        assertTrue(wifi.getNetworkSuggestions().isEmpty());
    }

    private void found(BluetoothAdapter adapter, String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** During a hotspot session, discovery runs, Simplify users found are counted and announced. */
    @Test(timeout = 10_000)
    public void nearbySimplifyUsersAreCountedAndAnnouncedDuringAHotspotSession() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        CloudSession.getInstance(app).setHotspotSessionActive(true);
        ServiceController<BLEDeviceMonitorService> service = Robolectric.buildService(BLEDeviceMonitorService.class).create();
        idle();
        while (!adapter.isDiscovering()) Thread.sleep(20);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmWakeupListener.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(adapter, "Ann@Simplify", "00:11:22:33:44:55");
        found(adapter, "Printer", "00:11:22:33:44:66");
        found(adapter, "Bob @Simplify", "00:11:22:33:44:77");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(1, DeviceRegistry.getInstance().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nearby = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.hotspot_user_nearby), nearby.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertNotNull(nm.getNotificationChannel(nearby.getChannelId()));

        // The session ends: the next check stops discovery and takes the notice away.
        CloudSession.getInstance(app).setHotspotSessionActive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(nm).getNotification(1));
        service.destroy();
    }
}
