package app.probe;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.bradania.android.sdk.Models.Probe.Ping;
import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.voip.VoIPCallTask;
import app.voip.VoIPCallTaskListener;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;

import model.PingSample;

import probe.AkamaiTcpTest;
import probe.PingTest;
import probe.UdpLatencyTest;

import speedtest.SpeedTestRunner;

/**
 * The probe commands that ProbeCommandsManager.runCommand dispatches. Each takes its command text
 * "NAME|key=value|key=value" and returns its result as "|Key=value" fields, or "|ERROR=reason".
 */
public final class ProbeCommands {

    public static volatile boolean isRunning = false;
    public static volatile boolean isBusy = false;
    public static Thread dnsThread;
    public static PhoneStateListener phoneListener;
    public static String cloudflareInfo = "";

    private static final Pattern PING_TIME = Pattern.compile("time[=<]([0-9.]+)");
    private static final Pattern PING_FROM = Pattern.compile("^From ([0-9a-fA-F.:]+)");

    /** Value of "key=" in the command text, or def when it is absent. */
    public static String arg(String cmd, String key, String def) {
        for (String part : cmd.split(Pattern.quote("|"))) {
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1);
        }
        return def;
    }

    private static int intArg(String cmd, String key, int def) {
        return Integer.parseInt(arg(cmd, key, String.valueOf(def)));
    }

    private static String error(Exception e) {
        EDebug.l(e);
        return "|ERROR=" + e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /** "|min=..|max=..|avg=.." of the samples in ms, empty when there are none. */
    private static String stats(List<Double> times) {
        if (times.isEmpty()) return "";
        double min = Double.MAX_VALUE, max = 0, sum = 0;
        StringBuilder all = new StringBuilder();
        for (double t : times) {
            min = Math.min(min, t);
            max = Math.max(max, t);
            sum += t;
            all.append(round(t)).append(':');
        }
        return "|Times=" + all + "|min=" + round(min) + "|max=" + round(max) + "|avg=" + round(sum / times.size());
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // region ping, traceroute

    /**
     * Pings address count times with the system ping (ttl, packet size, interval in ms), or, when
     * useSystemPing is false or the system ping can't run, with InetAddress.isReachable. A
     * reply's round trip goes to Times; a hop that answers "Time to live exceeded" to From.
     */
    public static Ping runPing(String host, InetAddress address, int count, int timeoutMs, int deadlineMs,
                               double intervalMs, int ttl, int size, boolean useSystemPing, boolean logLines) {
        Ping ping = new Ping();
        ping.Sent = count;
        if (useSystemPing) {
            try {
                String command = "ping -c " + count + " -i " + Math.max(0.2, intervalMs / 1000.0) + " -n -s " + size
                        + " -t " + ttl + " -w " + Math.max(1, deadlineMs / 1000) + " -W " + Math.max(1, timeoutMs / 1000)
                        + " " + address.getHostAddress();
                Process p = Runtime.getRuntime().exec(command);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (logLines) EDebug.l("ProbeCommands:runPing: %s", line);
                        Matcher time = PING_TIME.matcher(line);
                        Matcher from = PING_FROM.matcher(line);
                        if (time.find()) ping.Times.add(Double.parseDouble(time.group(1)));
                        else if (from.find()) ping.From = from.group(1);
                    }
                    // Exit code 2 means ping could not run (no raw socket, say): isReachable is tried.
                    if (p.waitFor() < 2) return ping;
                } finally {
                    p.destroy();
                }
            } catch (IOException e) {
                EDebug.l("ProbeCommands:runPing: no ping binary, using isReachable");
            } catch (InterruptedException e) {
                return ping;
            }
        }
        long end = System.currentTimeMillis() + deadlineMs;
        for (int i = 0; i < count && System.currentTimeMillis() < end; i++) {
            try {
                long start = System.nanoTime();
                if (address.isReachable(null, ttl, timeoutMs)) {
                    ping.Times.add((System.nanoTime() - start) / 1e6);
                }
                if (i < count - 1) Thread.sleep((long) intervalMs);
            } catch (Exception e) {
                EDebug.l(e);
                break;
            }
        }
        return ping;
    }

    /** PING|host=..|count=5|timeout=1000|interval=1000|size=56|ttl=128 */
    public static String ping(String cmd) {
        try {
            String host = arg(cmd, "host", "");
            InetAddress address = InetAddress.getByName(host);
            int count = intArg(cmd, "count", 5);
            int timeout = intArg(cmd, "timeout", 1000);
            int interval = intArg(cmd, "interval", 1000);
            Ping ping = runPing(host, address, count, timeout, count * (interval + timeout),
                    interval, intArg(cmd, "ttl", 128), intArg(cmd, "size", 56), true, true);
            int received = ping.Times.size();
            return "|Host=" + host + "|IP=" + address.getHostAddress() + "|PacketsSent=" + ping.Sent
                    + "|PacketsReceived=" + received + "|PacketLoss=" + round(100.0 * (ping.Sent - received) / ping.Sent)
                    + stats(ping.Times);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** TRACERT|host=..|maxHops=30|timeout=1000|maxTime=60000: one ping per hop, from hop firstHop + 1. */
    public static String traceroute(int firstHop, String cmd, long startTime) {
        try {
            String host = arg(cmd, "host", "");
            InetAddress address = InetAddress.getByName(host);
            int maxHops = intArg(cmd, "maxHops", 30);
            int timeout = intArg(cmd, "timeout", 1000);
            long maxTime = intArg(cmd, "maxTime", 60000);
            StringBuilder hops = new StringBuilder();
            for (int ttl = firstHop + 1; ttl <= maxHops && System.currentTimeMillis() - startTime < maxTime; ttl++) {
                Ping ping = runPing(host, address, 1, timeout, timeout, 1000, ttl, 32, true, false);
                boolean reached = !ping.Times.isEmpty();
                String hop = reached ? address.getHostAddress() : ping.From != null ? ping.From : "*";
                hops.append(hops.length() > 0 ? "^" : "").append(ttl).append('#').append(hop)
                        .append('#').append(reached ? round(ping.Times.get(0)) : "");
                if (reached) {
                    return "|Host=" + host + "|IP=" + address.getHostAddress() + "|Hops=" + hops + "|HopCount=" + ttl;
                }
            }
            return "|Host=" + host + "|IP=" + address.getHostAddress() + "|Hops=" + hops + "|ERROR=NotReached";
        } catch (Exception e) {
            return error(e);
        }
    }

    /** TCPPING|host=..|port=80|count=5|timeout=2000|interval=200: connect times of count connections. */
    public static String tcpPing(String cmd) {
        try {
            String host = arg(cmd, "host", "");
            int port = intArg(cmd, "port", 80);
            int count = intArg(cmd, "count", 5);
            int timeout = intArg(cmd, "timeout", 2000);
            List<Double> times = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Double time = connect(host, port, timeout);
                if (time != null) times.add(time);
                if (i < count - 1) Thread.sleep(intArg(cmd, "interval", 200));
            }
            return "|Host=" + host + "|Port=" + port + "|PacketsSent=" + count + "|PacketsReceived=" + times.size()
                    + "|PacketLoss=" + round(100.0 * (count - times.size()) / count) + stats(times);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Connect time in ms, or null when the connection fails. */
    static Double connect(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            InetSocketAddress address = new InetSocketAddress(host, port);
            long start = System.nanoTime();
            socket.connect(address, timeout);
            return (System.nanoTime() - start) / 1e6;
        } catch (IOException e) {
            EDebug.l("ProbeCommands:connect %s:%d -> %s", host, port, e.getMessage());
            return null;
        }
    }

    /** TCPCONNECT|host=..|port=80|timeout=5000 */
    public static String tcpConnect(String cmd) {
        try {
            String host = arg(cmd, "host", "");
            int port = intArg(cmd, "port", 80);
            Double time = connect(host, port, intArg(cmd, "timeout", 5000));
            return "|Host=" + host + "|Port=" + port + (time != null ? "|ConnectTime=" + round(time) : "|ERROR=ConnectFailed");
        } catch (Exception e) {
            return error(e);
        }
    }

    // endregion

    // region DNS

    /** IP2DN|ip=.. */
    public static String ipToDomainName(String cmd) {
        try {
            String ip = arg(cmd, "ip", "");
            long start = System.nanoTime();
            String name = InetAddress.getByName(ip).getCanonicalHostName();
            return "|IP=" + ip + "|DomainName=" + name + "|Time=" + round((System.nanoTime() - start) / 1e6);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** DN2IP|host=.. */
    public static String domainNameToIp(String cmd) {
        try {
            String host = arg(cmd, "host", "");
            long start = System.nanoTime();
            InetAddress[] all = InetAddress.getAllByName(host);
            double time = (System.nanoTime() - start) / 1e6;
            StringBuilder ips = new StringBuilder();
            for (InetAddress a : all) ips.append(ips.length() > 0 ? "," : "").append(a.getHostAddress());
            return "|Domain=" + host + "|IPs=" + ips + "|Time=" + round(time);
        } catch (Exception e) {
            return error(e);
        }
    }

    // endregion

    // region HTTP

    /**
     * One request: method, optional body, redirects followed or not. Fills the result with the
     * response code, time to first byte, total time, bytes read, and, when full, the headers and
     * the body text.
     */
    private static String http(String method, String cmd, byte[] body, boolean followRedirects, boolean full) {
        HttpURLConnection connection = null;
        try {
            String url = arg(cmd, "url", "");
            int timeout = intArg(cmd, "timeout", 10000);
            long start = System.nanoTime();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", arg(cmd, "contentType", "application/json"));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            double ttfb = (System.nanoTime() - start) / 1e6;
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            long bytes = 0;
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; bytes += n) {
                    if (full) content.write(buffer, 0, n);
                }
                in.close();
            }
            double total = (System.nanoTime() - start) / 1e6;
            String cache = connection.getHeaderField("CF-Cache-Status");
            if (cache != null) cloudflareInfo += cache + ";";
            StringBuilder result = new StringBuilder("|URL=" + url + "|ResponseCode=" + code + "|TTFB=" + round(ttfb)
                    + "|DownloadTime=" + round(total) + "|Bytes=" + bytes);
            if (total > 0) result.append("|Speed=").append(round(bytes * 8 / total)); // kbit/s
            String location = connection.getHeaderField("Location");
            if (location != null) result.append("|Location=").append(location);
            String server = connection.getHeaderField("Server");
            if (server != null) result.append("|Server=").append(server);
            if (full) {
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
                    if (h.getKey() == null) continue;
                    headers.append(headers.length() > 0 ? "^" : "").append(h.getKey()).append(':').append(String.join(",", h.getValue()));
                }
                result.append("|Headers=").append(headers).append("|Body=").append(content.toString("UTF-8"));
            }
            return result.toString();
        } catch (Exception e) {
            return error(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** HTTPGET|url=..|timeout=10000 */
    public static String httpGet(String cmd) {
        return http("GET", cmd, null, true, false);
    }

    /** HTTPGETFULL|url=..: also the response headers and body. */
    public static String httpGetFull(String cmd) {
        return http("GET", cmd, null, true, true);
    }

    /** HTTPGETGGC|url=..: the redirect is not followed, so the cache node it names is reported. */
    public static String httpGetGgc(String cmd) {
        return http("GET", cmd, null, false, false);
    }

    /** HTTPPOSTFULL|url=..|data=..|contentType=application/json */
    public static String httpPostFull(String cmd) {
        return http("POST", cmd, arg(cmd, "data", "").getBytes(), true, true);
    }

    /** PUBLICIP|url=..: the address the echo service at url saw. */
    public static String getPublicIp(String cmd) {
        String result = http("GET", cmd, null, true, true);
        if (result.startsWith("|ERROR")) return result;
        return "|PublicIP=" + result.substring(result.indexOf("|Body=") + 6).trim();
    }

    // endregion

    // region device and network state

    public static String getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return "|Width=" + metrics.widthPixels + "|Height=" + metrics.heightPixels + "|Density=" + metrics.density
                + "|Dpi=" + metrics.densityDpi;
    }

    public static String getNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) return "|NetworkType=NONE|Connected=false";
            StringBuilder result = new StringBuilder("|NetworkType=" + info.getTypeName() + "|SubType=" + info.getSubtypeName()
                    + "|Connected=" + info.isConnected() + "|Roaming=" + info.isRoaming());
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                result.append("|Vpn=").append(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                        .append("|DownstreamBandwidth=").append(caps.getLinkDownstreamBandwidthKbps())
                        .append("|UpstreamBandwidth=").append(caps.getLinkUpstreamBandwidthKbps());
            }
            return result.toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getDhcpInfo(Context context) {
        try {
            DhcpInfo d = wifi(context).getDhcpInfo();
            return "|IP=" + Formatter.formatIpAddress(d.ipAddress) + "|Gateway=" + Formatter.formatIpAddress(d.gateway)
                    + "|Netmask=" + Formatter.formatIpAddress(d.netmask) + "|DNS1=" + Formatter.formatIpAddress(d.dns1)
                    + "|DNS2=" + Formatter.formatIpAddress(d.dns2) + "|DhcpServer=" + Formatter.formatIpAddress(d.serverAddress)
                    + "|LeaseDuration=" + d.leaseDuration;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static String getWifiInfo(Context context) {
        try {
            WifiInfo w = wifi(context).getConnectionInfo();
            return "|SSID=" + w.getSSID() + "|BSSID=" + w.getBSSID() + "|RSSI=" + w.getRssi() + "|LinkSpeed=" + w.getLinkSpeed()
                    + "|Frequency=" + w.getFrequency() + "|IP=" + Formatter.formatIpAddress(w.getIpAddress());
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Last scan results as SSID#BSSID#level#frequency entries joined by "^". */
    public static String getWifiScan(Context context) {
        try {
            StringBuilder list = new StringBuilder();
            for (ScanResult r : wifi(context).getScanResults()) {
                list.append(list.length() > 0 ? "^" : "").append(r.SSID).append('#').append(r.BSSID)
                        .append('#').append(r.level).append('#').append(r.frequency);
            }
            return "|WifiScan=" + list;
        } catch (Exception e) {
            return error(e);
        }
    }

    public static Integer getWifiLinkSpeed(Context context) {
        try {
            return wifi(context).getConnectionInfo().getLinkSpeed();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /** BSSID of the connected Wi-Fi network. */
    public static String getConnectionInfo2(Context context) {
        try {
            return wifi(context).getConnectionInfo().getBSSID();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    public static String getTelephonyManagerInfo(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return "|NetworkOperator=" + tm.getNetworkOperator() + "|NetworkOperatorName=" + tm.getNetworkOperatorName()
                    + "|SimOperator=" + tm.getSimOperator() + "|SimOperatorName=" + tm.getSimOperatorName()
                    + "|NetworkCountryIso=" + tm.getNetworkCountryIso() + "|SimCountryIso=" + tm.getSimCountryIso()
                    + "|PhoneType=" + tm.getPhoneType() + "|SimState=" + tm.getSimState()
                    + "|Roaming=" + tm.isNetworkRoaming() + "|DataState=" + tm.getDataState();
        } catch (Exception e) {
            return error(e);
        }
    }

    // endregion

    // region router

    private static String gateway(Context context) {
        return Formatter.formatIpAddress(wifi(context).getDhcpInfo().gateway);
    }

    /** ROUTERINFO|: the gateway, a ping to it and the router's UPnP description. */
    public static String getRouterInfo(Context context, String cmd) {
        try {
            String gateway = arg(cmd, "host", gateway(context));
            Ping ping = runPing(gateway, InetAddress.getByName(gateway), 3, 1000, 5000, 300.0, 128, 56, true, false);
            return "|RouterIP=" + gateway + stats(ping.Times) + ProbeCommandsManager.getRouterInfoString(context);
        } catch (Exception e) {
            return error(e);
        }
    }

    /** ROUTERSPEEDTEST|url=..: a timed download from the router (its web page by default). */
    public static String routerSpeedTest(Context context, String cmd) {
        String url = arg(cmd, "url", null);
        if (url == null) url = "http://" + gateway(context) + "/";
        return http("GET", cmd + "|url=" + url, null, true, false);
    }

    // endregion

    // region latency

    /**
     * AKAMAI|protocol=TCP|host=..|port=9999|testDuration=10|sleep=200|payloadLength=47|
     * timeout=10000|routerPing=0: numbered frames sent every sleep ms for testDuration s; the
     * server's echo of each gives its round trip.
     */
    public static String akamaiTest(Context context, String cmd) {
        try {
            Bundle params = new Bundle();
            int duration = intArg(cmd, "testDuration", 10);
            int sleep = intArg(cmd, "sleep", 200);
            params.putBoolean("routerPing", "1".equals(arg(cmd, "routerPing", "0")));
            params.putInt("pingCount", duration + 10);
            params.putInt("pingDeadline", duration * 1000 + 10000);
            String protocol = arg(cmd, "protocol", "TCP");
            String host = arg(cmd, "host", "");
            int port = intArg(cmd, "port", 9999);
            int timeout = intArg(cmd, "timeout", 10000);
            short size = Short.parseShort(arg(cmd, "payloadLength", "47"));
            PingSample[] samples = new PingSample[duration * 1000 / sleep + 100];
            probe.ProbeResult result;
            if (protocol.equals("UDP")) {
                UdpLatencyTest test = new UdpLatencyTest();
                test.host = host;
                test.port = port;
                test.timeout = timeout;
                test.durationSeconds = duration;
                test.sendInterval = sleep;
                test.packetSize = size;
                test.samples = samples;
                test.pingTest = new PingTest(context, params);
                test.running = true;
                test.start();
                test.join();
                result = test;
            } else {
                AkamaiTcpTest test = new AkamaiTcpTest();
                test.host = host;
                test.port = port;
                test.timeout = timeout;
                test.durationSeconds = duration;
                test.sendInterval = sleep;
                test.packetSize = size;
                test.samples = samples;
                test.tcpNoDelay = !"0".equals(arg(cmd, "tcpNoDelay", "1"));
                test.pingTest = new PingTest(context, params);
                test.running = true;
                test.start();
                test.join();
                result = test;
            }
            List<Double> times = new ArrayList<>();
            int sent = 0;
            for (PingSample sample : result.getSamples()) {
                if (sample == null) continue;
                sent++;
                if (sample.receiveNanoTime > 0) times.add((sample.receiveNanoTime - sample.sendNanoTime) / 1e6);
            }
            if (times.isEmpty()) return "|Protocol=" + protocol + "|Host=" + host + "|ERROR=NoReply";
            return "|Protocol=" + protocol + "|Host=" + host + "|Port=" + port + "|PacketsSent=" + sent
                    + "|PacketsReceived=" + times.size() + "|PacketLoss=" + round(100.0 * (sent - times.size()) / sent)
                    + "|Invalid=" + result.getInvalidCount() + "|Reordered=" + result.getReorderedCount()
                    + "|Errors=" + result.getErrorCount() + "|Reconnects=" + result.getReconnectCount() + stats(times);
        } catch (Exception e) {
            return error(e);
        }
    }

    // endregion

    // region speed test

    /**
     * SPEEDTESTCLIENT|domain=..|scheme=https|downloadPath=/|uploadPath=/|script=php or
     * |downloadUrl=..|uploadUrl=..: one speed test against that server, or against the fastest of
     * the server list when no domain is given.
     */
    public static String speedTestClient(Context context, String cmd, ProbeResult task) {
        try {
            Server server = null;
            String domain = arg(cmd, "domain", null);
            if (domain != null) {
                server = new Server();
                server.Domain = domain;
                server.Scheme = arg(cmd, "scheme", "https");
                server.DownloadFolderPath = arg(cmd, "downloadPath", "/");
                server.UploadFolderPath = arg(cmd, "uploadPath", "/");
                server.Script = arg(cmd, "script", "php");
                server.CustomDownloadURL = arg(cmd, "downloadUrl", null);
                server.CustomUploadURL = arg(cmd, "uploadUrl", null);
                // Id 0 selects the custom URLs.
                server.Id = server.CustomDownloadURL != null ? 0 : 1;
            }
            SpeedTestRunner.lastResult = null;
            SpeedTestRunner runner = new SpeedTestRunner(server);
            runner.startAsync(context);
            Thread test = runner.testThread;
            if (test != null) test.join();
            SpeedTestResult r = SpeedTestRunner.lastResult;
            if (r == null) return "|ERROR=SpeedTestFailed";
            return "|Ping=" + r.getPing() + "|Jitter=" + r.getJitter() + "|DownloadSpeed=" + r.getDownloadSpeed()
                    + "|UploadSpeed=" + r.getUploadSpeed() + "|TestLength=" + r.getLength()
                    + (r.getServer() != null ? "|Domain=" + r.getServer().Domain : "");
        } catch (Exception e) {
            return error(e);
        }
    }

    // endregion

    // region VoIP

    /**
     * VOIP|server_address=..|count=3|call_duration_ms=5000|...: the key=value pairs are the VoIP
     * call task's settings. Progress and the task's result also go to listener when one is given.
     */
    public static String voipTest(String cmd, VoIPCallTaskListener listener) {
        try {
            Bundle bundle = new Bundle();
            String[] parts = cmd.split(Pattern.quote("|"));
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) bundle.putString(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            VoIPCallTask task = new VoIPCallTask(bundle);
            task.execute(listener != null ? listener : new VoIPCallTaskListener() {
                @Override
                public void onResult(VoIPCallTaskResult result) {
                }

                @Override
                public void onProgress(int progress) {
                }
            });
            return "|Server=" + task.serverAddress + "|CallAttempts=" + task.callAttemptCount
                    + "|CallSetupSuccess=" + task.setupSuccessCount + "|CallCompletionSuccess=" + task.completionSuccessCount;
        } catch (Exception e) {
            return error(e);
        }
    }

    // endregion

    // region page load

    /**
     * PAGELOADWPTCEF|url=..|script=<JavaScript>|getDomains=1|getErrors=1|getUrls=1|
     * afterFrameLoadTimeout=15000|timeout=30000: loads url in a WebView on the main thread; the
     * injected timing script reports through ProbeJsBridge. The optional script runs once the page
     * has finished, and the result is taken afterFrameLoadTimeout ms later.
     */
    public static String performGet(Context context, String cmd) {
        final CellScanResult probe = new CellScanResult();
        final data.PageLoadResult holder = new data.PageLoadResult();
        probe.resultHolder = holder;
        probe.includeDomains = "1".equals(arg(cmd, "getDomains", "0"));
        probe.includeErrors = "1".equals(arg(cmd, "getErrors", "1"));
        probe.includeUrls = "1".equals(arg(cmd, "getUrls", "0"));
        String url = arg(cmd, "url", "");
        Handler main = new Handler(Looper.getMainLooper());
        try {
            String script = arg(cmd, "script", "");
            main.post(() -> {
                WebView view = new WebView(context);
                probe.webView = view;
                probe.userAgent = view.getSettings().getUserAgentString();
                view.getSettings().setJavaScriptEnabled(true);
                view.setWebViewClient(new ProbeWebViewClient(probe));
                view.addJavascriptInterface(new ProbeJsBridge(probe), "SPEEDCHECKEROBJECT");
                probe.startTime = System.currentTimeMillis();
                view.loadUrl(url);
            });
            long end = System.currentTimeMillis() + intArg(cmd, "timeout", 30000);
            while (!holder.resultReady[0] && System.currentTimeMillis() < end) Thread.sleep(100);
            if (!holder.resultReady[0]) return "|URL=" + url + "|ERROR=Timeout";
            if (!script.isEmpty()) {
                main.post(new ProbeTask(2, script, probe));
                Thread.sleep(intArg(cmd, "afterFrameLoadTimeout", 15000));
            }
            return "|URL=" + url + holder.pageLoadResult[0] + holder.errors[0]
                    + holder.domains[0] + holder.urls[0]
                    + "|UserAgent=" + holder.userAgent[0];
        } catch (Exception e) {
            return error(e);
        } finally {
            main.post(() -> {
                if (probe.webView != null) probe.webView.destroy();
            });
        }
    }

    // endregion
}
