package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.AppConfig;
import app.debug.ConfigUtils;
import app.debug.DebugManager;
import app.debug.LocationFinder;
import app.debug.SdkPreferences;
import configserver.ConfigServer;
import speedtestserver.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class BradaniaSDKTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ConfigServer server;

    @Before
    public void setUp() throws Exception {
        Configuration work = new Configuration.Builder().setExecutor(r -> { }).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, work, new WorkManagerTaskExecutor(work.getTaskExecutor()), true));
        // the SDK's singletons keep the first test's application; no debug snapshots
        AppDatabase.INSTANCE = null;
        SdkPreferences.instance = null;
        DebugManager.instance = null;
        LocationFinder.instance = null;
        DebugManager.getInstance().config = new Config();
        ConfigUtils.lastFetchTime = 0;
        server = new ConfigServer(0);
        AppConfig config = AppConfig.getInstance(context);
        config.configUrl = "http://127.0.0.1:" + server.port + "/config";
        config.serverUrl = config.loggerUrl = "http://127.0.0.1:" + server.port;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void await(String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 150000;
        while (heard.stream().noneMatch(h -> h.startsWith(what)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what + " in " + heard, heard.stream().anyMatch(h -> h.startsWith(what)));
    }

    /** The README's example: init, a setting read back, a speed test against the loopback stand-in. */
    @Test
    public void example() throws Exception {
        try (SpeedTestServer speedServer = new SpeedTestServer()) {
            SpeedTestServer.trustOnThisMachine();
            AppConfig.getInstance(context).serversUrl = speedServer.url("http") + "/servers";
            AppConfig.getInstance(context).logsServerUrl = speedServer.url("http");
            BradaniaSDK.init(context);
            BradaniaSDK.setCustomerTag(context, "example");
            System.out.println("customer tag: " + BradaniaSDK.getCustomerTag(context));
            BradaniaSDK.SpeedTest.setOnSpeedTestListener(new Figures());
            BradaniaSDK.SpeedTest.startTest(context);
            await("finished");
            System.out.println("speed test: " + String.join(", ", heard));
            assertTrue(heard.toString(), heard.contains("finished: server 127.0.0.1:" + speedServer.port));
        }
    }

    @Test
    public void settingsAreStoredUnderTheKeysTheirGettersRead() {
        BradaniaSDK.init(context, "some-key");
        BradaniaSDK.setCustomerID(context, "id1");
        BradaniaSDK.setCustomerTag(context, "tag1");
        BradaniaSDK.setMSISDN(context, "+4400");
        BradaniaSDK.setUserId(context, "user1");
        BradaniaSDK.setShareLocation(context, false);
        assertEquals("id1", BradaniaSDK.getCustomerID(context));
        assertEquals("tag1", BradaniaSDK.getCustomerTag(context));
        assertEquals("+4400", BradaniaSDK.getMSISDN(context));
        assertEquals("user1", BradaniaSDK.getUserId(context));
        assertFalse(BradaniaSDK.isShareLocation(context));
        // a stored key passes nothing: the free version can't switch background testing off
        assertEquals("some-key", SdkPreferences.getInstance(context).getLicenseKey());
        BradaniaSDK.setBackgroundNetworkTesting(context, false);
        assertTrue(BradaniaSDK.isBackgroundNetworkTesting(context));
    }

    @Test
    public void paidCallsRefuseWithoutALicence() {
        try {
            BradaniaSDK.SpeedTest.startTest(context, new SpeedTestOptions());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Not supported in free version"));
        }
        BradaniaSDK.setPassiveMeasurementsEnabled(context, true);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("key_disable_passive_measurements"));
    }

    @Test
    public void initRunsTheConfigsLaunchJobsAtALocation() throws Exception {
        server.config = ConfigServer.DEFAULT_CONFIG.replace("\"command\":\"PING|host=127.0.0.1|count=3\",\"connectionType\":\"wifi\"}]}],",
                "\"command\":\"DEVICEINFO\"}]}],");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location location = new Location("gps");
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
        // a home network (Robolectric's default network is roaming, where launch jobs are skipped)
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        BradaniaSDK.init(context);
        long deadline = System.currentTimeMillis() + 60000;
        while (server.posts.stream().noneMatch(p -> p.startsWith("/logc")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(server.posts.toString(), server.posts.stream().anyMatch(p -> p.startsWith("/logc") && p.contains("LaunchTest")));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("key_launch_count", 0));
    }

    @Test
    public void aConnectionIssueReachesTheServerOrIsKeptForTheBackup() throws Exception {
        BradaniaSDK.reportConnectionIssue(context, 3, "no internet", "since 10:00", new Heard());
        await("sent");
        assertTrue(server.posts.toString(), server.posts.get(0).startsWith("/logCI") && server.posts.get(0).contains("no internet"));
        server.close();
        BradaniaSDK.reportConnectionIssue(context, 3, "no internet", "since 10:00", new Heard());
        await("error");
        assertEquals("logConnectionIssue", AppDatabase.getInstance(context).backupDao().getAll().get(0).type);
    }

    private class Heard implements IReportConnectionIssue {
        public void onSuccess() { heard.add("sent"); }
        public void onError(String error) { heard.add("error " + error); }
    }

    private class Figures implements SpeedTestListener {
        public void onTestStarted() { }
        public void onFindingBestServerStarted() { }
        public void onFetchServerFailed(int code) { heard.add("finished: no server list " + code); }
        public void onPingStarted() { }
        public void onPingFinished(int ping, int jitter) { heard.add("ping " + ping + " ms, jitter " + jitter + " ms"); }
        public void onDownloadTestStarted() { }
        public void onDownloadTestProgress(int progress, double speedMbps, double transferredMb) { }
        public void onDownloadTestFinished(double speedMbps) { heard.add("download " + speedMbps + " Mbps"); }
        public void onUploadTestStarted() { }
        public void onUploadTestProgress(int progress, double speedMbps, double transferredMb) { }
        public void onUploadTestFinished(double speedMbps) { heard.add("upload " + speedMbps + " Mbps"); }
        public void onTestFinished(SpeedTestResult result) { heard.add("finished: server " + result.getServer().Domain); }
        public void onTestInterrupted(String message) { heard.add("finished: interrupted " + message); }
        public void onTestFatalError(String message) { heard.add("finished: error " + message); }
        public void onTestWarning(String message) { }
    }
}
