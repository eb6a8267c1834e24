package app.jobs;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConfig;

/**
 * Finds the router's UPnP WANCommonInterfaceConfig service (an SSDP search, then the device
 * description) so that TaskRunnable kind 17 can read its byte counters during a speed test. The
 * search goes to AppConfig.upnpSearchHost.
 */
public final class UpnpProbe implements Runnable {
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

    /** Receives the counters: code 200 bytes sent, 100 bytes received. */
    public interface Callback {
        void onResult(int code, String value);
    }

    public final Context context;
    public volatile Callback callback;
    /** The service's control URL, null until found. */
    public volatile String url;
    /** How long one kind-17 run polls; the default gives one round of both counters. */
    public long durationMs = 1L;
    public volatile String statsLog = "";
    public volatile boolean initFinished;

    public UpnpProbe(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public boolean isUpnpReady() {
        return initFinished && url != null;
    }

    public void start() {
        new Thread(this, "UpnpProbe").start();
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                    + SERVICE + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            InetAddress host = InetAddress.getByName(AppConfig.getInstance(context).upnpSearchHost);
            socket.send(new DatagramPacket(search, search.length, host, AppConfig.getInstance(context).upnpSearchPort));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            String answer = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
            Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(answer);
            if (location.find()) {
                URL descriptionUrl = new URL(location.group(1));
                String description = read(descriptionUrl);
                Matcher control = Pattern.compile("<serviceType>" + Pattern.quote(SERVICE)
                        + "</serviceType>.*?<controlURL>([^<]+)</controlURL>", Pattern.DOTALL).matcher(description);
                if (control.find()) url = new URL(descriptionUrl, control.group(1).trim()).toString();
            }
        } catch (Exception e) {
            statsLog = statsLog + "[UPnPIS:1]" + e.getMessage() + ";";
            EDebug.l(e);
        }
        initFinished = true;
    }

    static String read(URL url) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) url.openConnection();
        http.setConnectTimeout(3000);
        http.setReadTimeout(3000);
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
            return out.toString("UTF-8");
        } finally {
            http.disconnect();
        }
    }
}
