/*
 * Holds a kind code and two untyped slots, primary and secondary, whose meaning each constructor
 * sets and each method casts back on use. As a location listener, kind 20 starts a UDP or TCP
 * latency probe chosen by the task's protocol, kind 21 stores the fix into a one-element array,
 * and other kinds forward results to a wrapped listener and then stop the wrapped provider's
 * updates. A kind-19 shared instance posts method-channel calls to the main looper and waits
 * briefly for them. Other kinds read the device's IPv4 address, open the write-settings screen, or
 * hold a shared-preferences editor for a named key set.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.bradania.android.sdk.Public.EDebug;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.platform.bridge.FlutterInvokeTask;
import app.tasks.TaskRunnable;
import app.location.LocationResultListener;
import app.location.LocationProvider;
import io.flutter.plugin.common.MethodChannel;
import model.PingSample;
import probe.AkamaiTcpTest;
import probe.PingTest;
import probe.ProbeCallback;
import probe.UdpLatencyTest;

// Multi-purpose implementation; the behaviour of each instance is selected by kind.
public final class TaggedDispatcher
        implements LocationResultListener {

    /**
     * Created lazily by getInstance as a kind-19 dispatcher and reused afterwards.
     */
    public static TaggedDispatcher sharedInstance;

    /**
     * Selects behaviour in onError, onLocation and the constructors; values used here include 5 to
     * 8, 10, 15, 19 to 21, 23 and 24.
     */
    public int kind;
    /**
     * Meaning depends on kind: ConnectivityManager (23), Handler (19), HashMap (10), key-set name
     * (15), probe task (20), LocationProvider (forwarding kinds) or Context (24).
     */
    public Object secondary;
    /**
     * Meaning depends on kind: WifiManager (23, 24), MethodChannel (19), Context (8, 20 and other
     * Context-constructor kinds), preferences editor (15), Location array (21) or wrapped
     * listener.
     */
    public Object primary;

    /**
     * Kind 23: getIpAddress reads the WifiManager from primary below SDK 31 and the
     * ConnectivityManager from secondary on SDK 31 and above.
     */
    public TaggedDispatcher(WifiManager wm, ConnectivityManager cm) {
        this.kind = 23;
        this.primary = wm;
        this.secondary = cm;
    }

    @Override
    public final void onError(String location) {
        // Kinds 20 and 21 only log the failure; any other kind assumes primary is a
        // LocationResultListener and secondary a LocationProvider, forwards the error, then stops
        // updates.
        switch (this.kind) {
            case 20:
                EDebug.l("@ AkamaiTest::requestPeriodicLocation:onFailed(): " + location);
                break;
            case 21:
                EDebug.l("@ AkamaiTest::SendToLogA:requestOneTimeLocation:onFailed: " + location);
                break;
            default:
                ((LocationResultListener) primary).onError(location);
                ((LocationProvider) secondary).stopLocationUpdates2();
        }
    }

    @Override
    public final void onLocation(Location location) {
        switch (this.kind) {
            // Kind 20: secondary is the probe task and primary a Context; the fix is stored on the
            // task first, even when it is null.
            case 20:
                ((probe.AkamaiTest) this.secondary).c = location;
                // Without a fix no probe starts; c(true) is called on the task instead, as it is
                // for a missing or unknown protocol.
                if (location == null) {
                    EDebug.l("AkamaiTest::Can't get user location");
                    ((probe.AkamaiTest) this.secondary).c(true);
                    break;
                }
                EDebug.l("AkamaiTest::Got location");
                // The protocol key in the task's bundle picks the probe, matching exactly "UDP" or
                // "TCP" since contentEquals is case-sensitive.
                String string = ((Bundle) ((probe.AkamaiTest) this.secondary).b).getString("protocol");
                if (string == null) {
                    ((probe.AkamaiTest) this.secondary).c(true);
                } else if (string.contentEquals("UDP")) {
                    probe.AkamaiTest task = (probe.AkamaiTest) this.secondary;
                    Context context = (Context) this.primary;
                    EDebug.l("AkamaiTest::startUDPTest()");
                    Bundle params = (Bundle) task.b;
                    ProbeCallback listener = new ProbeCallback(task, 1);
                    UdpLatencyTest udpTest = new UdpLatencyTest();
                    udpTest.running = true;
                    udpTest.timeout = 10000;
                    udpTest.listener = listener;
                    // Without a bundle or context the test keeps only running, timeout and
                    // listener before it is started.
                    if (params != null && context != null) {
                        Context applicationContext = context.getApplicationContext();
                        udpTest.host = params.getString("host", "us-east-1.probe-server.example");
                        udpTest.port = params.getInt("port", 9999);
                        int duration = params.getInt("testDuration", 360);
                        udpTest.durationSeconds = duration;
                        int sleep = udpTest.sendInterval = params.getInt("sleep", 25);
                        udpTest.packetSize = params.getShort("payloadLength", (short) 47);
                        udpTest.label = params.getString("city", "");
                        int durationMs = duration * 1000;
                        // The sample buffer holds one slot per send interval plus 100 spare; with
                        // defaults 360 s and 25 ms that is 360000 / 25 + 100 = 14500 slots. A
                        // sleep of 0 throws ArithmeticException here.
                        udpTest.samples = new PingSample[durationMs / sleep + 100];
                        // pingCount and pingDeadline are written into the same bundle before it is
                        // passed to PingTest; with the 360 s default they become 370 and 370000
                        // ms.
                        params.putInt("pingCount", 10 + duration);
                        params.putInt("pingDeadline", durationMs + 10000);
                        udpTest.pingTest = new PingTest(applicationContext, params);
                    }
                    // The test is attached to the task before it starts, and the monitor thread is
                    // stored in h, so the task holds a reference to both.
                    task.e = udpTest;
                    udpTest.start();
                    probe.AkamaiTest current = (probe.AkamaiTest) this.secondary;
                    // A second thread runs TaskRunnable with code 16 on the task alongside the
                    // probe.
                    TaskRunnable monitor = new TaskRunnable(current, 16);
                    Thread thread = new Thread(monitor);
                    current.h = thread;
                    thread.start();
                } else if (string.contentEquals("TCP")) {
                    probe.AkamaiTest task = (probe.AkamaiTest) this.secondary;
                    Context context = (Context) this.primary;
                    EDebug.l("AkamaiTest::startTCPTest()");
                    Bundle params = (Bundle) task.b;
                    ProbeCallback listener = new ProbeCallback(task, 1);
                    AkamaiTcpTest tcpTest = new AkamaiTcpTest();
                    tcpTest.running = true;
                    tcpTest.timeout = 10000;
                    // tcpNoDelay stays null unless the bundle contains the key, so an absent
                    // setting is distinguishable from false.
                    tcpTest.tcpNoDelay = null;
                    tcpTest.listener = listener;
                    if (params != null) {
                        Context applicationContext = context.getApplicationContext();
                        tcpTest.host = params.getString("host", "us-east-1.probe-server.example");
                        tcpTest.port = params.getInt("port", 9999);
                        int duration = params.getInt("testDuration", 120);
                        tcpTest.durationSeconds = duration;
                        int sleep = tcpTest.sendInterval = params.getInt("sleep", 200);
                        tcpTest.packetSize = params.getShort("payloadLength", (short) 47);
                        if (params.containsKey("tcpNoDelay")) {
                            tcpTest.tcpNoDelay = params.getBoolean("tcpNoDelay", true);
                        }
                        tcpTest.label = params.getString("city", "");
                        int durationMs = duration * 1000;
                        // With the TCP defaults of 120 s and 200 ms this gives 120000 / 200 + 100
                        // = 700 slots, and pingCount 130 with pingDeadline 130000 ms.
                        tcpTest.samples = new PingSample[durationMs / sleep + 100];
                        params.putInt("pingCount", duration + 10);
                        params.putInt("pingDeadline", durationMs + 10000);
                        tcpTest.pingTest = new PingTest(applicationContext, params);
                    }
                    task.f = tcpTest;
                    tcpTest.start();
                    probe.AkamaiTest current = (probe.AkamaiTest) this.secondary;
                    TaskRunnable monitor = new TaskRunnable(current, 16);
                    Thread thread = new Thread(monitor);
                    current.h = thread;
                    thread.start();
                } else {
                    EDebug.l("@ AkamaiTest::Wrong protocol! Exit!");
                    ((probe.AkamaiTest) this.secondary).c(true);
                }
                break;
            // Kind 21: primary is a one-element Location array owned by the caller; the fix,
            // possibly null, overwrites slot 0.
            case 21:
                ((Location[]) this.primary)[0] = location;
                break;
            // Forwarding kinds pass the fix to the wrapped listener, then stop the provider so
            // only one result is delivered through this object.
            default:
                ((LocationResultListener) this.primary).onLocation(location);
                ((LocationProvider) this.secondary).stopLocationUpdates2();
        }
    }

    /**
     * The second argument is never read. Kinds 5 to 7 leave both fields null.
     */
    public TaggedDispatcher(int kind, Object ignored) {
        this.kind = kind;
        // Kind 10 gets an empty HashMap and kind 19 a Handler bound to the main looper in
        // secondary; primary stays null for every kind here.
        switch (this.kind) {
            case 10:
                this.secondary = new HashMap<>();
                break;
            case 19:
                this.secondary = new Handler(Looper.getMainLooper());
                break;
            case 5:
            case 6:
            case 7:
                break;
        }
    }

    /**
     * Stores both slots as given; the argument order differs from the next constructor, so check
     * which slot a caller means.
     */
    public TaggedDispatcher(int kind, Object primary, Object secondary) {
        this.kind      = kind;
        this.primary   = primary;
        this.secondary = secondary;
    }

    public TaggedDispatcher(Object secondary, Object primary, int kind) {
        this.kind      = kind;
        this.secondary = secondary;
        this.primary   = primary;
    }

    /**
     * Sends TRUE to the channel method setFirstRound through invokeOnMainThread.
     */
    public final void sendFirstRound() {
        invokeOnMainThread(Boolean.TRUE, "setFirstRound");
    }

    // Posts the call to the main thread and waits up to two seconds for it.
    public final void invokeOnMainThread(Object value, String method) {
        // primary must hold the MethodChannel; until it is assigned, as after getInstance, the
        // call is dropped with an error log.
        if ((MethodChannel) this.primary == null) {
            Log.e("FlutterUserThreadAccess", "Channel not initialized");
            return;
        }
        // result and latch are handed to FlutterInvokeTask, which runs on the Handler in
        // secondary, the main-looper Handler for kind 19.
        Object[] result = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        Log.d("FlutterUserThreadAccess", "Current thread before invoke: " + Thread.currentThread().getName());
        ((Handler) this.secondary).post(new FlutterInvokeTask(this, method, value, result, latch));
        try {
            // The wait ends after two seconds even if the latch was never counted down; when
            // called on the main thread itself, the posted task cannot run until this method
            // returns, so the full timeout elapses.
            latch.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("FlutterUserThreadAccess", "Interrupted waiting for ".concat(method), e);
        }
    }

    public TaggedDispatcher(Context context, String string, String string2) {
        // Kind 15: secondary holds the key-set name and primary a SharedPreferences editor; a null
        // name throws IllegalArgumentException. A null string2 selects the default preferences,
        // otherwise the named file opened with mode 0, private.
        this.kind = 15;
        if (string != null) {
            this.secondary = string;
            context = context.getApplicationContext();
            this.primary = string2 == null ? PreferenceManager.getDefaultSharedPreferences(context).edit() : context.getSharedPreferences(string2, 0).edit();
            return;
        }
        throw new IllegalArgumentException("keysetName cannot be null");
    }

    public static TaggedDispatcher getInstance() {
        // Creates the kind-19 instance on the first call and returns the same one afterwards.
        if (sharedInstance == null) {
            sharedInstance = new TaggedDispatcher(19, null);
        }
        return sharedInstance;
    }

    public static String formatIpv4(int address) {
        // Reads the int low byte first, as WifiInfo stores it: 0x0100A8C0 gives 192.168.0.1.
        // Masking each shifted value with 0xff keeps the sign-extending >> from producing negative
        // octets.
        return String.format("%d.%d.%d.%d", address & 0xff, address >> 8 & 0xff, address >> 16 & 0xff, address >> 24 & 0xff);
    }

    public final String getIpAddress() {
        int sdk = Build.VERSION.SDK_INT;
        String ip = null;
        // On SDK 31 and above the address comes from the active network's link properties; below
        // it, from the Wi-Fi connection info.
        if (sdk >= 31) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.secondary;
            LinkProperties linkProperties;
            Iterable linkAddresses;
            // A null manager or null link properties leaves linkAddresses null, and the method
            // returns null.
            if (connectivityManager != null && (linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork())) != null) {
                linkAddresses = linkProperties.getLinkAddresses();
            } else {
                linkAddresses = null;
            }
            if (linkAddresses != null) {
                Iterator iterator = linkAddresses.iterator();
                Object candidate;
                String hostAddress;
                // Finds the first IPv4 address.
                do {
                    // An address counts as IPv4 when its text contains a dot; if none matches,
                    // candidate ends null and the result is null.
                    if (!iterator.hasNext()) {
                        candidate = null;
                        break;
                    }
                    candidate = iterator.next();
                    hostAddress = ((LinkAddress) candidate).getAddress().getHostAddress();
                } while (hostAddress == null || !hostAddress.contains("."));
                LinkAddress linkAddress = (LinkAddress) candidate;
                if (linkAddress != null) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    if (inetAddress != null) {
                        return inetAddress.getHostAddress();
                    }
                }
                return ip;
            }
        } else {
            WifiInfo wifiInfo = ((WifiManager) this.primary).getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // Below SDK 31, an address of 0 is treated as no address and null is returned.
            if (ipAddress != 0) {
                ip = formatIpv4(ipAddress);
            }
        }
        return ip;
    }

    public final void requestWriteSettings(boolean enable) {
        Context context = (Context) this.secondary;
        // Opens the system write-settings screen for this package when enable is true or the app
        // cannot yet write settings; with enable false and permission already granted it does
        // nothing.
        if (enable || !Settings.System.canWrite(context)) {
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the Context in secondary need not be an Activity.
            writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(writeSettingsIntent);
        }
    }

    public TaggedDispatcher(Context context, int kind) {
        this.kind = kind;
        // Kind 8 keeps the context in primary and clears secondary; kind 24 keeps it in secondary
        // and puts its WifiManager in primary, for requestWriteSettings and for getIpAddress below
        // SDK 31. Every other kind only stores the context in primary.
        if (kind != 8) {
            if (kind != 24) {
                this.primary = context;
                return;
            }
            this.secondary = context;
            this.primary = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        } else {
            this.secondary = null;
            this.primary = context;
        }
    }
}
