package com.bradania.android.sdk.Workers;

import static com.bradania.android.sdk.Room.AppDatabaseTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.BroadcastReceivers.BootReceiver;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Room.AppDatabase;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.mellaren.R;

import app.config.AppConfig;
import app.debug.ConfigUtils;
import app.debug.DebugManager;
import app.debug.SdkPreferences;
import backup.LogEntry;
import foreground.ForegroundModeHelper;
import foreground.ForegroundModeTask;
import configserver.ConfigServer;
import reflector.ProbeReflector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Application app;
    /** Workers wait here until a test runs them, the way WorkManager's executor would. */
    private final List<Runnable> workers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder().setExecutor(workers::add)
                .setTaskExecutor(new SynchronousExecutor()).setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // the SDK's singletons keep the first test's application
        AppDatabase.INSTANCE = null;
        SdkPreferences.instance = null;
        DebugManager.instance = null;
        // no debug snapshots: their threads would outlive the test
        DebugManager.getInstance().config = new Config();
        ConfigUtils.lastFetchTime = 0;
    }

    @After
    public void tearDown() {
        AppConfig config = AppConfig.getInstance(app);
        config.isProbeAllowed = true;
        config.configUrl = app.getString(R.string.bradania_config_url);
        config.serverUrl = app.getString(R.string.bradania_server_url);
        config.loggerUrl = config.serverUrl;
    }

    private WorkInfo run(Class<? extends androidx.work.ListenableWorker> worker) throws Exception {
        return run(new OneTimeWorkRequest.Builder(worker).build(), null);
    }

    /** Runs the work off the main thread, as WorkManager does; fix goes to the first GPS listener. */
    private WorkInfo run(OneTimeWorkRequest request, Location fix) throws Exception {
        WorkManager.getInstance(app).enqueue(request);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (!workers.isEmpty()) {
                Thread thread = new Thread(workers.remove(0));
                thread.start();
                while (thread.isAlive()) {
                    if (fix != null && !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
                        shadowOf(locations).simulateLocation(LocationManager.GPS_PROVIDER, fix);
                        fix = null;
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                    thread.join(20);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
    }

    private void pointAt(ConfigServer server) {
        AppConfig.getInstance(app).configUrl = "http://127.0.0.1:" + server.port + "/config";
        AppConfig.getInstance(app).serverUrl = "http://127.0.0.1:" + server.port;
        AppConfig.getInstance(app).loggerUrl = AppConfig.getInstance(app).serverUrl;
    }

    /** Hands a broadcast to the receiver it names, as the system does. */
    private void deliver(Intent intent) throws Exception {
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    private List<WorkInfo> queued(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    @Test
    public void configWorkerGates() throws Exception {
        AppConfig.getInstance(app).isProbeAllowed = false;
        assertEquals(WorkInfo.State.SUCCEEDED, run(ConfigWorker.class).getState());
        AppConfig.getInstance(app).isProbeAllowed = true;
        long recent = System.currentTimeMillis() - 60000L;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LATEST_CONFIG_WORK_TIMESTAMP", recent).commit();
        assertEquals(WorkInfo.State.SUCCEEDED, run(ConfigWorker.class).getState());
        // neither run got past its gate: no start recorded, no passive worker started
        assertEquals(recent, PreferenceManager.getDefaultSharedPreferences(app).getLong("LATEST_CONFIG_WORK_TIMESTAMP", 0));
        assertTrue(queued("PASSIVE_WORKER_ONE_TIME").isEmpty());
    }

    @Test
    public void configWorkerTakesTheConfigAndFinishesWithItsJob() throws Exception {
        try (ConfigServer server = new ConfigServer(0)) {
            pointAt(server);
            long before = System.currentTimeMillis();
            // its job's command for mobile data, where the device is (on loopback, roaming)
            server.config = ConfigServer.DEFAULT_CONFIG.replace("\"wifi\",\"gridInterval\"", "\"mobile\",\"runInRoaming\":true,\"gridInterval\"");
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(51.5);
            here.setLongitude(-0.12);
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            // the config job ends in ConfigJobHelper.exit2, which sets the flag the worker waits on
            assertEquals(WorkInfo.State.SUCCEEDED, run(ConfigWorker.class).getState());
            assertEquals(1, server.queries.size());
            // its job's command ran through ProbeCommandsManager at this grid cell
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("SPROBE_GEOFENCE_ACTION_LIST_KEY", "").contains("\"idC\":\"C1\""));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LATEST_CONFIG_WORK_TIMESTAMP", 0) >= before);
            assertEquals(1, queued("PASSIVE_WORKER_ONE_TIME").size());
            assertTrue(server.posts.toString(), server.posts.stream().anyMatch(post -> post.startsWith("/logc ") && post.contains("PacketsReceived=3")));
        }
    }

    @Test
    public void backupSendsStoredLogsAndKeepsRefusedOnes() throws Exception {
        try (ConfigServer server = new ConfigServer(0)) {
            pointAt(server);
            long now = System.currentTimeMillis();
            AppDatabase.getInstance(app).backupDao().insert(entry("logConnectionIssue", now, "{\"issue\":1}"),
                    entry("logConnectionIssue", now, "issue=2"), entry("logPassive", now, "{\"rsrp\":-90}"),
                    entry("logPassive", now, "{\"rsrp\":-91}"), entry("logS", now - 8 * 86400000L, "{\"old\":1}"));
            assertEquals(WorkInfo.State.SUCCEEDED, run(BackupWorker.class).getState());
            assertEquals(2, server.posts.size());
            assertEquals("/logCI {\"issue\":1}", server.posts.get(0));
            assertTrue(server.posts.get(1).startsWith("/logPM "));
            List<LogEntry> left = AppDatabase.getInstance(app).backupDao().getAll();
            // the refused report is kept; the week-old one is dropped and counted
            assertEquals(2, left.size());
            assertEquals("issue=2", left.get(0).data);
            assertTrue(left.get(1).data.contains("\"dbClearLogS\":1"));
        }
    }

    @Test
    public void bootArmsTheAlarmWhichStartsDueWorkAndRearms() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SPROBE_GEOFENCE_CONFIG_KEY",
                "{\"settings\":{\"general\":{\"alarmWakeupIntervals\":[{\"appId\":\"com.mellaren\",\"value\":900}]}}}").commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        long before = System.currentTimeMillis();
        deliver(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        assertEquals(1, queued("CONFIG_COMMAND_WORKER_ONE_TIME").size());
        assertEquals(1, queued("PASSIVE_WORKER_ONE_TIME").size());
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(next >= before + ForegroundModeTask.INTERVAL_MS && next <= System.currentTimeMillis() + ForegroundModeTask.INTERVAL_MS);
    }

    @Test
    public void geofenceExitSavesPointAndStartsConfigWorker() throws Exception {
        Location location = new Location("fused");
        location.setLatitude(59.33);
        location.setLongitude(18.06);
        location.setTime(System.currentTimeMillis());
        Geofence geofence = new Geofence.Builder().setRequestId("MainArea").setCircularRegion(59.33, 18.06, 300f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        // what Play services' location service sends to the geofences' PendingIntent
        Intent event = new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        deliver(event);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("TEST_POINTS_LOCATIONS_JSON", "").contains("59.33"));
        assertEquals(1, queued("CONFIG_COMMAND_WORKER_ONE_TIME").size());
    }

    @Test
    public void foregroundModeShowsNotificationUntilStopped() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ForegroundModeHelper helper = ForegroundModeHelper.getInstance();
        (helper.thread = new Thread(new ForegroundModeTask(app))).start();
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(ForegroundModeTask.NOTIFICATION_ID) == null; i++) Thread.sleep(50);
        assertNotNull(shadowOf(notifications).getNotification(ForegroundModeTask.NOTIFICATION_ID));
        helper.thread.interrupt();
        helper.thread.join(5000);
        assertNull(shadowOf(notifications).getNotification(ForegroundModeTask.NOTIFICATION_ID));
    }

    /** AkamaiWorker's latency test at the legacy helper's fix: UDP echoed by the reflector and its result sent or kept, TCP to a closed port. */
    @Test(timeout = 60000)
    public void akamaiWorkerSucceedsOnlyWhenTheHostAnswers() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // today, as BackupWorker's week limit reads a stored row's time
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SPROBE_GEOFENCE_CONFIG_KEY",
                "{\"settings\":{\"locationHelper\":{\"type\":\"SC_LEGACY\"}}}").commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        try (ProbeReflector reflector = new ProbeReflector(0, 0, 0); ConfigServer results = new ConfigServer(0)) {
            pointAt(results);
            results.config = ConfigServer.DEFAULT_CONFIG.replace("SC_MAIN", "SC_LEGACY"); // the config sending the result reads
            Data.Builder input = new Data.Builder().putString("host", "127.0.0.1").putInt("testDuration", 1).putInt("sleep", 100).putBoolean("routerPing", false);
            Data udpInput = input.putString("protocol", "UDP").putInt("port", reflector.udp.getLocalPort()).build();
            assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(AkamaiWorker.class).setInputData(udpInput).build(), here).getState());
            // what it measured went to the results server
            assertEquals(1, results.posts.size());
            assertTrue(results.posts.get(0).startsWith("/logA {"));
            JSONObject sent = new JSONObject(results.posts.get(0).substring("/logA ".length()));
            assertEquals("127.0.0.1 UDP " + reflector.udp.getLocalPort(), sent.getString("host") + " " + sent.getString("protocol") + " " + sent.getInt("port"));
            assertTrue(sent.getJSONArray("samples").getJSONObject(0).getDouble("rtt") > 0);
            // with the results server unreachable the result is kept, and BackupWorker sends it
            AppConfig.getInstance(app).serverUrl = "http://127.0.0.1:1";
            assertEquals(WorkInfo.State.SUCCEEDED, run(new OneTimeWorkRequest.Builder(AkamaiWorker.class).setInputData(udpInput).build(), here).getState());
            assertEquals("logA", AppDatabase.getInstance(app).backupDao().getAll().get(0).type);
            pointAt(results);
            assertEquals(WorkInfo.State.SUCCEEDED, run(BackupWorker.class).getState());
            assertTrue(results.posts.get(1).startsWith("/logA {\"protocol\":\"UDP\""));
            assertTrue(AppDatabase.getInstance(app).backupDao().getAll().stream().noneMatch(log -> log.type.equals("logA")));
            reflector.tcp.close();
            OneTimeWorkRequest tcp = new OneTimeWorkRequest.Builder(AkamaiWorker.class).setInputData(input.putString("protocol", "TCP").putInt("port", reflector.tcp.getLocalPort()).build()).build();
            assertEquals(WorkInfo.State.FAILED, run(tcp, here).getState());
        }
    }
}
