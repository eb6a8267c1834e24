package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.ExGeofence;
import com.bradania.android.sdk.Models.Config.GridExGeofence;
import com.bradania.android.sdk.Models.GeofenceTestAction;
import com.bradania.android.sdk.Room.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import app.config.AppConfig;
import app.events.SdkUtils;
import app.jobs.ConfigJobHelper;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        // The SDK's singletons keep the first test's application; each test starts afresh.
        SdkPreferences.instance = null;
        DebugManager.instance = null;
        AppDatabase.INSTANCE = null;
        server = new ConfigServer(0);
        AppConfig.getInstance(context).configUrl = "http://127.0.0.1:" + server.port + "/config";
        ConfigUtils.lastFetchTime = 0;
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The config is never fetched on the main thread, so each call runs on its own thread. */
    private Config load() throws InterruptedException {
        AtomicReference<Config> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(ConfigUtils.getConfig2(context, null)));
        thread.start();
        thread.join();
        return result.get();
    }

    @Test
    public void configIsFetchedCachedAndRefreshedAfterItsInterval() throws Exception {
        Config config = load();
        assertEquals(3600L, config.getCheckInterval());
        assertEquals(1, server.queries.size());
        assertTrue(server.queries.get(0).contains("pn=com.mellaren"));
        assertEquals(60000L, SdkPreferences.getInstance(context).getLongPref(0L, "LOCATION_HELPER_VALID_TIME_MS"));
        assertEquals("all", config.getLaunchJob(context).launchMode);

        load();
        assertEquals("a fresh cached config is not fetched again", 1, server.queries.size());

        SdkPreferences.getInstance(context).putLongPref(System.currentTimeMillis() - 3601_000L, "SPROBE_CONFIG_LAST_REQUEST_TIME_KEY");
        ConfigUtils.lastFetchTime = 0;
        server.config = null;
        assertNotNull("a failed refresh keeps the stale config", load());
        assertEquals(2, server.queries.size());

        ConfigUtils.lastFetchTime = 0;
        server.config = ConfigServer.DEFAULT_CONFIG.replace("\"checkInterval\":3600", "\"checkInterval\":60");
        assertEquals(60L, load().getCheckInterval());
    }

    @Test
    public void withoutAConfigTheServerIsAskedOnlyOnceADay() throws Exception {
        server.config = null;
        assertNull(load());
        ConfigUtils.lastFetchTime = 0;
        assertNull(load());
        assertEquals(1, server.queries.size());
    }

    @Test
    public void gridCellsAndTestAreasPlaceTheDevice() {
        GridExGeofence cell = ConfigJobHelper.createGridGeofence("J1", 50.0, 10.0, 50.01, 10.0, 500);
        assertEquals("2:0", cell.getGridIndex());
        assertEquals(50.00898, cell.getLat(), 1e-4);
        assertNull(ConfigJobHelper.createGridGeofence("J1", 50.0, 10.0, 50.01, 10.0, 0));
        assertEquals("-1:0", ConfigJobHelper.createGridGeofence("J1", 50.0, 10.0, 49.999, 10.0, 500).getGridIndex());

        Location inside = new Location("test");
        inside.setLatitude(51.51);
        inside.setLongitude(-0.12);
        Location outside = new Location("test");
        outside.setLatitude(52.5);
        outside.setLongitude(-0.12);
        ExGeofence area = new ExGeofence("J1#0", 51.5, -0.12, 5000);
        assertTrue(ConfigJobHelper.isWithinRadius(area, inside));
        assertFalse(ConfigJobHelper.isWithinRadius(area, outside));

        Config config = new com.google.gson.Gson().fromJson(ConfigServer.DEFAULT_CONFIG, Config.class);
        HashMap geofences = ConfigJobHelper.buildJobGeofences(config);
        assertEquals(1, ((List) geofences.get("J1")).size());
    }

    @Test
    public void startPointsAndGeofenceActionsSurviveTheirJson() {
        ConfigJobHelper helper = new ConfigJobHelper();
        helper.mainContext = context;
        Location start = new Location("test");
        start.setLatitude(51.5);
        start.setLongitude(-0.12);
        helper.saveGridStartLocation(start, "J1");
        helper.saveGridStartLocation(start, "J2");
        assertEquals(51.5, helper.getLastTestLocation("J2").getLatitude(), 1e-9);

        HashMap<String, List<GeofenceTestAction>> actions = new HashMap<>();
        actions.put("J1", new java.util.ArrayList<>(java.util.Collections.singletonList(new GeofenceTestAction("J1", "2:0", "C1", 5L))));
        helper.saveGeofenceActions(actions);
        assertEquals("2:0", helper.getGeofenceActions().get("J1").get(0).getGridIndex());
    }

    @Test
    public void radioValuesOutsideTheirRangeAreNotReported() throws Exception {
        assertEquals(Integer.valueOf(-100), SdkUtils.boxIfNeg140ToNeg44(-100));
        assertNull(SdkUtils.boxIfNeg140ToNeg44(-30));
        assertNull(SdkUtils.boxIfNeg140ToNeg44(Integer.MAX_VALUE));
        assertEquals(Integer.valueOf(-90), SdkUtils.convertCode0To97(50));
        assertNull(SdkUtils.convertCode0To97(99));
        assertEquals(Integer.valueOf(-100), SdkUtils.mapRange0To96(20));

        String compressed = SdkUtils.compressString("{\"a\":1}");
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(compressed, Base64.NO_WRAP)));
        assertEquals("{\"a\":1}", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
}
