package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.bradania.android.sdk.Models.Config.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.regex.Pattern;

import app.config.AppConfig;
import app.debug.DebugManager;
import reflector.ProbeReflector;

@RunWith(RobolectricTestRunner.class)
public class ProbeCommandsManagerTest {
    private Context context;
    private ProbeReflector peer;
    private String http;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // no debug snapshots: their threads would outlive the test
        DebugManager.getInstance().config = new Config();
        // a device at home: runCommand skips background tasks while roaming
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities home = ShadowNetworkCapabilities.newInstance();
        shadowOf(home).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), home);
        // the latency test pings the Wi-Fi gateway alongside (off here: routerPing=0)
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        peer = new ProbeReflector(0, 0, 0);
        http = "http://127.0.0.1:" + peer.http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        peer.close();
        AppConfig.getInstance(context).lowBandwidthTestsOnly = false;
    }

    private String[] run(String... commands) {
        ProbeResult task = new ProbeResult();
        task.name = "PROBE|id=1|type=LaunchTest<CMD>" + String.join("<CMD>", commands);
        task.value = "";
        return ProbeCommandsManager.runCommand(context, task, null).split(Pattern.quote("<CMD>"), -1);
    }

    @Test
    public void eachCommandMeasuresItsLoopbackPeer() {
        int tcp = peer.tcp.getLocalPort();
        int udp = peer.udp.getLocalPort();
        String[] r = run("PING|host=127.0.0.1|count=2|interval=100",
                "TCPPING|host=127.0.0.1|port=" + tcp + "|count=2",
                "DN2IP|host=localhost",
                "IP2DN|ip=127.0.0.1",
                "TCPCONNECT|host=127.0.0.1|port=" + tcp,
                "HTTPGET|url=" + http + "/file?size=50000",
                "PUBLICIP|url=" + http + "/ip",
                "HTTPPOSTFULL|url=" + http + "/echo|data=hello",
                "DEVICEINFO|",
                "TWAMP|host=127.0.0.1|port=" + udp + "|packetCount=5|interval=20",
                "AKAMAI|protocol=TCP|host=127.0.0.1|port=" + tcp + "|testDuration=1|sleep=100|timeout=300",
                "AKAMAI|protocol=UDP|host=127.0.0.1|port=" + udp + "|testDuration=1|sleep=100|timeout=300",
                "VIDEOTEST|url=" + http + "/video?size=40000|bitrate=100|duration=1|buffer=500",
                "NETFLIXTEST|url=" + http + "/a?size=20000|duration=1",
                "TELEGRAMTEST|hosts=127.0.0.1:" + tcp,
                "NETWORKINFO|");
        assertEquals(16, r.length);
        assertTrue(r[0], r[0].contains("|PacketsReceived=2|PacketLoss=0.0"));
        assertTrue(r[1], r[1].contains("|Port=" + tcp + "|PacketsSent=2|PacketsReceived=2"));
        assertTrue(r[2], r[2].contains("|IPs=127.0.0.1"));
        assertTrue(r[3], r[3].startsWith("|IP=127.0.0.1|DomainName=localhost"));
        assertTrue(r[4], r[4].contains("|ConnectTime="));
        assertTrue(r[5], r[5].contains("|ResponseCode=200") && r[5].contains("|Bytes=50000"));
        assertEquals("|PublicIP=127.0.0.1", r[6]);
        assertTrue(r[7], r[7].endsWith("|Body=hello"));
        assertEquals(Build.MANUFACTURER + "|" + Build.MODEL, r[8]);
        assertTrue(r[9], r[9].startsWith("|PacketsSend=5|PacketLoss=0.0|"));
        assertTrue(r[10], r[10].contains("|PacketLoss=0.0|Invalid=0"));
        assertTrue(r[11], r[11].contains("|PacketLoss=0.0|Invalid=0"));
        assertTrue(r[12], r[12].contains("|Stalls=0") && r[12].contains("|Bytes=40000"));
        assertTrue(r[13], r[13].contains("|Bytes=") && !r[13].contains("ERROR"));
        assertTrue(r[14], r[14].startsWith("|DC1=") && r[14].endsWith("|Reachable=1/1"));
        assertTrue(r[15], r[15].contains("|Connected=true"));
        String one = run("TWAMP|host=127.0.0.1|port=" + udp + "|packetCount=1|interval=20")[0];
        assertTrue(one, one.startsWith("|PacketsSend=1|PacketLoss=0.0|") && one.contains("|Jitter=0"));
    }

    @Test
    public void lowBandwidthModeRunsOnlyTheLightCommands() {
        AppConfig.getInstance(context).lowBandwidthTestsOnly = true;
        String[] r = run("HTTPGET|url=" + http + "/file", "DN2IP|host=localhost");
        assertEquals("", r[0]);
        assertTrue(r[1], r[1].startsWith("|Domain=localhost"));
    }

    @Test
    public void unknownCommandsSilentPeersAndBadArgumentsGiveNoResultOrAnError() throws Exception {
        int closed;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String[] r = run("NOSUCHCOMMAND|x=1",
                "TCPCONNECT|host=127.0.0.1|port=" + closed,
                "TWAMP|host=127.0.0.1|port=" + closed + "|packetCount=2|interval=10",
                "TCPPING|host=127.0.0.1|port=abc");
        assertEquals("", r[0]);
        assertTrue(r[1], r[1].endsWith("|ERROR=ConnectFailed"));
        assertEquals("|ERROR", r[2]);
        assertTrue(r[3], r[3].startsWith("|ERROR=NumberFormatException"));
    }
}
