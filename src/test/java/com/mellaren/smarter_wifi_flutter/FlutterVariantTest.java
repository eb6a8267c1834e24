package com.mellaren.smarter_wifi_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;

import app.core.TaggedDispatcher;
import app.platform.bridge.BillingReporter;
import app.platform.bridge.NetworkUsagePlugin;
import app.platform.bridge.UsageMonitor;
import app.session.AppSession;
import cdrgateway.CdrGateway;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import plugin.commons.GoogleMlkitCommonsPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlutterVariantTest {

    /** Dart's end of a call: what came back. */
    static final class Answer implements MethodChannel.Result {
        Object value = "none";

        public void success(Object result) { value = result; }

        public void error(String code, String message, Object details) { value = "error " + code; }

        public void notImplemented() { value = "not implemented"; }
    }

    static Object call(DartExecutor dart, String channel, String method) {
        Answer answer = new Answer();
        dart.callPlatform(channel, method, null, answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer.value;
    }

    @Test
    public void hostRegistersBothPluginsAndEachChannelAnswers() {
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(3000);
        ShadowTrafficStats.setMobileRxBytes(700);
        ShadowTrafficStats.setMobileTxBytes(200);
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        assertEquals(2, engine.pluginList().size());
        assertTrue(engine.pluginList().get(0) instanceof NetworkUsagePlugin);
        assertTrue(engine.pluginList().get(1) instanceof GoogleMlkitCommonsPlugin);

        DartExecutor dart = engine.getDartExecutor();
        assertEquals(5000L, call(dart, "network_usage", "getTotalRxBytes"));
        assertEquals(3000L, call(dart, "network_usage", "getTotalTxBytes"));
        assertEquals(700L, call(dart, "network_usage", "getMobileRxBytes"));
        assertEquals(200L, call(dart, "network_usage", "getMobileTxBytes"));
        assertEquals("not implemented", call(dart, "network_usage", "getWifiRxBytes"));
        assertEquals("not implemented", call(dart, "google_mlkit_commons", "anything"));
    }

    static List<String> removals() {
        List<String> removed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
            if (item.msg.startsWith("Network suggestions removed"))
                removed.add(item.msg);
        return removed;
    }

    @Test
    public void finishingHostRemovesItsWifiSuggestions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().networkSuggestions.add(new WifiNetworkSuggestion.Builder().setSsid("Smarter WiFi").build());
        controller.pause().stop();
        assertTrue(removals().isEmpty());
        controller.restart().resume().get().finish();
        controller.pause().stop();
        assertEquals(1, removals().size());
    }

    final Map<String, Object> toDart = new ConcurrentHashMap<>();
    CdrGateway gateway;

    /** The host up with Dart answering "billing", a gateway that knows acct1 by its token, then
     *  the billing service started over 2,000,000 bytes sent and 1,000,000 received. */
    ServiceController<BillingForegroundService> startBilling(String gatewayToken, double gigaQuota) throws Exception {
        FirebaseDatabase.reset();
        BillingReporter.instance = null;
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.setDartHandler("billing", (call, result) -> {
            toDart.put(call.method, call.arguments);
            result.success(null);
        });
        AppSession session = AppSession.get();
        session.userId = "user1";
        session.accountToken = "acct1";
        session.sessionToken = "token1";
        session.gigaRate = 0.01;
        session.gigaQuota = gigaQuota;
        session.totalTxKb = session.totalRxKb = 0;
        session.stopRequested = false;
        // A loopback address of this run's own, so that runs side by side do not meet on port 20868
        String host = "127.0.0." + (2 + new Random().nextInt(250));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("cdr_gateway_host", host).commit();
        gateway = new CdrGateway(host, 20868, Collections.singletonMap("acct1", gatewayToken));
        ShadowTrafficStats.setTotalTxBytes(1_000_000);
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ServiceController<BillingForegroundService> controller = Robolectric.buildService(BillingForegroundService.class,
                new Intent("ACTION_START_BILLING")).create().startCommand(0, 1);
        assertEquals(1001, shadowOf(controller.get()).getLastForegroundNotificationId());
        ShadowTrafficStats.setTotalTxBytes(3_000_000);
        ShadowTrafficStats.setTotalRxBytes(2_000_000);
        session.stopRequested = true;
        return controller;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeGateway() throws Exception {
        if (gateway != null)
            gateway.close();
        TaggedDispatcher.getInstance().primary = null;
    }

    @Test
    public void billingServiceMetersReportsAndStops() throws Exception {
        ServiceController<BillingForegroundService> controller = startBilling("token1", 10);
        Object[] usage = {null};
        ValueEventListener read = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { usage[0] = snapshot.getValue(); }

            public void onCancelled(DatabaseError error) { }
        };
        idleUntil(() -> {
            FirebaseDatabase.getInstance().getReference().child("UserCharge/user1/device/android_usage").addListenerForSingleValueEvent(read);
            return usage[0] != null;
        });
        // 1953 KB sent and 976 KB received, of which 2048 KB are billed
        assertEquals(2048L, usage[0]);
        List<String> cdrs = gateway.received();
        assertEquals(1, cdrs.size());
        String[] cdr = cdrs.get(0).split(",");
        assertEquals("acct1", cdr[1]);
        assertEquals("2048", cdr[10]);
        assertEquals(976, toDart.get("setRx"));
        assertEquals(1953, toDart.get("setTx"));
        assertTrue((Long) toDart.get("setEndcurrentTimeMillis") > 1_600_000_000_000L);

        controller.withIntent(new Intent("ACTION_STOP_SERVICE")).startCommand(0, 2);
        assertNull(controller.get().billingConnection);
    }

    @Test
    public void refusedReportTellsDartAndUsedUpQuotaEndsMetering() throws Exception {
        UsageMonitor monitor = startBilling("another token", 0.001).get().billingConnection;
        idleUntil(() -> !monitor.queryThread.isAlive());
        assertEquals(Boolean.TRUE, toDart.get("setFirstRound"));
        assertTrue(gateway.received().isEmpty());
        assertTrue(monitor.stopRequested);
    }
}
