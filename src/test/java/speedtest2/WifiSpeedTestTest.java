package speedtest2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import speedtestserver.SpeedTestServer;
import wifitest.WifiSpeedTestStarter;

@RunWith(RobolectricTestRunner.class)
public class WifiSpeedTestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WifiSpeedTestResult result;
    private WifiSpeedTestError fatal;
    private int progressCalls;

    /** Runs the main looper, and moves the clock the test reads as far as real time went on. */
    private void await(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (result == null && fatal == null && System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(5);
        }
    }

    @Test
    public void measuresWhatTheLoopbackGatewayReceived() throws Exception {
        // The platform's edge: Wi-Fi is the active network and its DHCP gateway is this machine.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try (SpeedTestServer gateway = new SpeedTestServer()) {
            gateway.udp(5000);
            WifiSpeedTestStarter.listener = new Recorder();
            WifiSpeedTestStarter.startTest(context, null, 3.0);
            await(20000);
            assertTrue(String.valueOf(fatal == null ? null : fatal.getMessage()), result != null);
            assertTrue(progressCalls > 0 && result.getSpeed() > 0 && result.getTransferredMb() > 0);
            assertTrue(gateway.udpBytes.get() > 0);
        }
    }

    @Test
    public void offWifiTheTestEndsWithAFatalError() throws Exception {
        WifiSpeedTestStarter.listener = new Recorder();
        WifiSpeedTestStarter.startTest(context, 60, 2.0);
        await(5000);
        assertEquals(2, fatal.code);
    }

    private class Recorder implements WifiSpeedTestListener {
        public void onTestStarted() { }
        public void onPingStarted() { }
        public void onPingFinished(Integer ping) { }
        public void onTestProgress(int progress, double speed, double mb) { progressCalls++; }
        public void onTestFinished(WifiSpeedTestResult r) { result = r; }
        public void onTestInterrupted(WifiSpeedTestError e) { }
        public void onTestFatalError(WifiSpeedTestError e) { fatal = e; }
        public void onTestWarning(WifiSpeedTestError e) { }
    }
}
