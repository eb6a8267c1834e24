package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mellaren.R;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.HotspotManager;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.Profile;
import com.pelmenix.cloud.service.HotspotMonitorService;
import com.pelmenix.simplify.fragment.ActivitySupportCenter;
import com.pelmenix.simplify.fragment.FragmentSessionStarted;
import com.pelmenix.simplify.fragment.SellInternetActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Supplier;

/** Selling internet: the hotspot form's refusals and paid path, the created screens, and the seller's metering service. */
@RunWith(RobolectricTestRunner.class)
public class HotspotSaleTest {
    @Rule public TemporaryFolder device = new TemporaryFolder();
    private final MainScreenTest user = new MainScreenTest(); // its sign-in against the backend stand-in
    private Context context;
    private CloudRepository repo;
    private String id;

    @Before
    public void signIn() throws Exception {
        user.signIn();
        context = RuntimeEnvironment.getApplication();
        repo = CloudRepository.getInstance(context);
        id = CloudSession.getInstance(context).getUserAccount().getId();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        user.stop();
    }

    private SellInternetActivity form(String ssid, int toggle) {
        SellInternetActivity form = Robolectric.buildActivity(SellInternetActivity.class).setup().get();
        form.findViewById(toggle).performClick();
        ((EditText) form.findViewById(R.id.et_setSSID)).setText(ssid);
        form.findViewById(R.id.btn_start_selling).performClick();
        return form;
    }

    @Test
    public void theFormRefusesAnEmptyOrBadNameAndAMockLocationAndItsInfoOpensTheSupportCentre() {
        assertEquals(context.getString(R.string.alert_no_ssid), toastOf(form("", R.id.checkBox_wifi)));
        SellInternetActivity form = form("My_Net", R.id.checkBox_wifi);
        assertEquals(context.getString(R.string.alert_invalid_symbol), toastOf(form));
        form.findViewById(R.id.btn_seller_sell_internet_info).performClick();
        assertEquals(ActivitySupportCenter.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        Location mock = new Location(LocationManager.GPS_PROVIDER);
        mock.setMock(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, mock);
        form = form("MyNet", R.id.checkBox_wifi);
        assertEquals(context.getString(R.string.alert_Mock_Provider),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message)).getText().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private static String toastOf(SellInternetActivity form) {
        assertNull(shadowOf(form).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPaidHotspotNeedsAMerchantAndTakesItsPriceFromThePriceSettings() throws Exception {
        context.getSharedPreferences("Price", Context.MODE_PRIVATE).edit().putString("USD", "3").commit();
        SellInternetActivity form = form("MyNet", R.id.checkBoxPaid_wifi);
        TextView error = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.error_message);
        assertEquals(context.getString(R.string.merchantid_information), error.getText().toString());
        assertNull(shadowOf(form).getNextStartedActivity());

        repo.saveProfile(new Profile("merchant-1"), id);
        form.findViewById(R.id.btn_start_selling).performClick();
        Intent created = await(() -> shadowOf(form).getNextStartedActivity());
        assertEquals("MyNet_3@Simplify", created.getStringExtra("ssid"));
        assertEquals("USD_3", ((Hotspot) created.getSerializableExtra("Hotspot")).getPriceInfo());
    }

    @Test
    public void aReusedHotspotIsPendingOnItsScreenAndActiveAgainWhenTheUserGoesBack() throws Exception {
        repo.saveHotspot(Hotspot.fromJson(new JSONObject().put("ssid", "MyNet_0@Simplify").put("password", "pw").put("status", "ACTIVE")), id);
        Intent reuse = new Intent(context, Activity_hotspot_created.class).putExtra("ssid", "MyNet_0@Simplify")
                .putExtra("password", "pw").putExtra("Hotspot", repo.getHotspot(id)).putExtra("newSSID", false);
        ActivityController<Activity_hotspot_created> screen = Robolectric.buildActivity(Activity_hotspot_created.class, reuse).setup();
        assertEquals("PENDING", repo.getHotspot(id).getStatus());
        screen.get().findViewById(R.id.btn_back_setSSID).performClick();
        assertEquals(SellInternetActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
        assertEquals("ACTIVE", repo.getHotspot(id).getStatus());

        Activity_hotspot_created_router router = Robolectric.buildActivity(Activity_hotspot_created_router.class,
                new Intent(reuse).setClass(context, Activity_hotspot_created_router.class)).setup().get();
        assertEquals("MyNet 0@Simplify pw", ((TextView) router.findViewById(R.id.ssid)).getText() + " "
                + ((TextView) router.findViewById(R.id.ssid_postfix)).getText() + " " + ((TextView) router.findViewById(R.id.password)).getText());
        router.findViewById(R.id.btn_session_started_letsstart).performClick();
        assertEquals(MainActivity2.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());

        FragmentSessionStarted started = Robolectric.buildActivity(FragmentSessionStarted.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(started.isFinishing());
    }

    // The device's part: the kernel's neighbour table and the tethering interface's byte counters.
    private void write(String path, String text) throws Exception {
        File file = new File(device.getRoot(), path), tmp = new File(file.getPath() + ".new");
        file.getParentFile().mkdirs();
        Files.write(tmp.toPath(), text.getBytes());
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private void clients(int n) throws Exception {
        StringBuilder arp = new StringBuilder("IP address HW type Flags HW address Mask Device\n");
        for (int i = 1; i <= n; i++) arp.append("192.168.43.").append(i + 1).append(" 0x1 0x2 aa:bb:cc:00:00:0").append(i).append(" * wlan1\n");
        write("proc/net/arp", arp.toString());
    }

    private void traffic(long downloadedMb, long uploadedMb) throws Exception {
        write("sys/class/net/wlan1/statistics/tx_bytes", "" + (downloadedMb << 20));
        write("sys/class/net/wlan1/statistics/rx_bytes", "" + (uploadedMb << 20));
    }

    /** Starts the service as "Let's start" does, reading this test's device. */
    private ServiceController<HotspotMonitorService> startService() throws Exception {
        ServiceController<HotspotMonitorService> service = Robolectric.buildService(HotspotMonitorService.class,
                new Intent().setAction("com.pelmenix.backend.hsservice.action.startforeground")).create();
        Constructor<HotspotManager> manager = HotspotManager.class.getDeclaredConstructor(File.class);
        manager.setAccessible(true);
        Field field = HotspotMonitorService.class.getDeclaredField("hotspotManager");
        field.setAccessible(true);
        field.set(service.get(), manager.newInstance(device.getRoot()));
        return service.startCommand(0, 1);
    }

    /** Polls (bounded) until value gives something, letting the main looper run. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T got = null;
        for (int i = 0; i < 500 && (got = value.get()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    /** Notification id's title and text as posted last. */
    private String shown(int id) {
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Waits for the service's timer to post notification id with this title and text. */
    private void shows(int id, String title, String text) throws InterruptedException {
        await(() -> (title + " | " + text).equals(shown(id)) ? id : null);
        assertEquals(title + " | " + text, shown(id));
    }

    @Test(timeout = 120000)
    public void theServiceAddsUpEachClientsUsageReportsItAndKeepsTheTotalAcrossSessions() throws Exception {
        user.stop(); // offline: no balance sync changes the kept totals
        repo.saveHotspot(Hotspot.fromJson(new JSONObject().put("ssid", "MyNet_5@Simplify").put("price", 5)), id);
        String devices = context.getString(R.string.total_device) + " ";
        clients(1);
        traffic(0, 0);
        ServiceController<HotspotMonitorService> service = startService();
        try {
            shows(102, devices + "1 ", "0 KB / ~USD 0.00");
            traffic(1, 1);
            shows(102, devices + "1 ", "2.00 MB / ~USD 0.01");
            clients(2);
            shows(102, devices + "2 ", "2.00 MB / ~USD 0.01");
            traffic(5, 1); // 4 MB more, shared by the two clients
            shows(102, devices + "2 ", "6.00 MB / ~USD 0.03");
            assertEquals(6144 * 1024L, repo.getUsedAmount(id));
        } finally {
            service.destroy();
        }
        service = startService();
        try {
            shows(102, devices + "2 ", "0 KB / ~USD 0.00");
            traffic(7, 1);
            shows(102, devices + "2 ", "2.00 MB / ~USD 0.01");
            assertEquals(8192 * 1024L, repo.getUsedAmount(id));
            // each session's two clients count 30720 each (the code's minimum), / 1024; the first session's total is kept
            assertEquals(60 + 60, context.getSharedPreferences("GIGA", Context.MODE_PRIVATE).getInt("TotalDataUsage", 0));
            clients(1); // one client leaves; what the other uses still counts
            traffic(9, 1);
            shows(102, devices + "1 ", "3.00 MB / ~USD 0.02");
            assertEquals(10240 * 1024L, repo.getUsedAmount(id));
        } finally {
            service.destroy();
        }
    }

    @Test(timeout = 120000)
    public void theServiceStopsAtTheSellingLimit() throws Exception {
        user.stop();
        repo.saveHotspot(Hotspot.fromJson(new JSONObject().put("ssid", "MyNet_0@Simplify")), id);
        repo.setDataSharingLimit(1024 * 1000L, id);
        clients(1);
        traffic(0, 0);
        ServiceController<HotspotMonitorService> service = startService();
        try {
            shows(102, context.getString(R.string.total_device) + " 1 ", "0 KB / ~USD 0.00");
            traffic(1, 1);
            shows(103, context.getString(R.string.exceed_selling_limit_title), context.getString(R.string.exceed_selling_limit_content));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            service.destroy();
        }
    }
}
