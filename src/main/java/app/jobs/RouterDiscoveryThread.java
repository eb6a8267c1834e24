package app.jobs;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.bradania.android.sdk.Models.UPnPDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConfig;

/**
 * Finds the UPnP root devices on the local network (an SSDP search to AppConfig.upnpSearchHost,
 * answers collected for 3 s, then each device's description) and picks the router among them.
 */
public final class RouterDiscoveryThread extends Thread {
    private final Context context;
    private final List<UPnPDevice> foundDevices = new ArrayList<>();
    private String error = "";

    public RouterDiscoveryThread(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        List<String> locations = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: upnp:rootdevice\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            AppConfig config = AppConfig.getInstance(context);
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(config.upnpSearchHost), config.upnpSearchPort));
            while (true) {
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                socket.receive(reply);
                Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)")
                        .matcher(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII));
                if (location.find() && !locations.contains(location.group(1))) locations.add(location.group(1));
            }
        } catch (SocketTimeoutException end) {
            // no more answers
        } catch (Exception e) {
            error = error + e.getMessage();
        }
        for (String location : locations) {
            try {
                String description = UpnpProbe.read(new URL(location));
                synchronized (foundDevices) {
                    foundDevices.add(new UPnPDevice(location, tag(description, "friendlyName"), tag(description, "modelName"),
                            tag(description, "modelNumber"), tag(description, "manufacturer")));
                }
            } catch (Exception e) {
                error = error + e.getMessage();
            }
        }
    }

    private static String tag(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    public String getError() {
        return error;
    }

    public List<UPnPDevice> getFoundDevices() {
        return foundDevices;
    }

    /** The device at the Wi-Fi gateway's address, else the first one found, else null. */
    public UPnPDevice findDevice(Context context) {
        String gateway = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.getDhcpInfo() != null) gateway = Formatter.formatIpAddress(wifi.getDhcpInfo().gateway);
        synchronized (foundDevices) {
            for (UPnPDevice device : foundDevices) {
                try {
                    if (new URL(device.location).getHost().equals(gateway)) return device;
                } catch (Exception ignored) {
                }
            }
            return foundDevices.isEmpty() ? null : foundDevices.get(0);
        }
    }

    public UPnPDevice getRouterDevice(Context context) {
        return findDevice(context);
    }
}
