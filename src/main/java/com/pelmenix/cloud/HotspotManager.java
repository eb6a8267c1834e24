package com.pelmenix.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.pelmenix.cloud.profile.ClientDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the hotspot's clients from the kernel's neighbour table (/proc/net/arp) and shares each
 * Wi-Fi tethering interface's new traffic (/sys/class/net/IF/statistics) among the clients on it.
 */
public class HotspotManager {
    private final File root;
    private final Map<String, ClientDevice> clients = new LinkedHashMap<>();
    private final Map<String, long[]> counters = new HashMap<>();
    private Context context;

    public HotspotManager(Context context) {
        this(new File("/"));
        this.context = context == null ? null : context.getApplicationContext();
    }

    HotspotManager(File root) {
        this.root = root;
    }

    public synchronized HotspotInfo getHotspotInfo() {
        Map<String, ArrayList<ClientDevice>> byInterface = new HashMap<>();
        Set<String> station = stationInterfaces();
        try (BufferedReader arp = new BufferedReader(new FileReader(new File(root, "proc/net/arp")))) {
            arp.readLine();
            for (String line; (line = arp.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                // IP address, HW type, flags, HW address, mask, device; flags 0x0 is an entry
                // that no longer answers. Only the Wi-Fi hotspot's interfaces count, not the one
                // the phone itself is connected on as a Wi-Fi station.
                if (f.length < 6 || f[2].equals("0x0") || f[3].equals("00:00:00:00:00:00")
                        || !f[5].matches("(wlan|swlan|ap|softap)\\d*") || station.contains(f[5])) continue;
                ClientDevice client = clients.get(f[3]);
                if (client == null) clients.put(f[3], client = new ClientDevice(f[3]));
                ArrayList<ClientDevice> list = byInterface.get(f[5]);
                if (list == null) byInterface.put(f[5], list = new ArrayList<>());
                list.add(client);
            }
        } catch (IOException e) {
            return new HotspotInfo(new ArrayList<>());
        }
        ArrayList<ClientDevice> present = new ArrayList<>();
        for (Map.Entry<String, ArrayList<ClientDevice>> e : byInterface.entrySet()) {
            long[] now = {read(e.getKey(), "tx_bytes"), read(e.getKey(), "rx_bytes")};
            long[] before = counters.put(e.getKey(), now);
            if (before != null) {
                int n = e.getValue().size();
                // What the phone sends out on the hotspot is what its clients download.
                long down = Math.max(0, now[0] - before[0]) / n, up = Math.max(0, now[1] - before[1]) / n;
                for (ClientDevice c : e.getValue()) c.addShare(down, up);
            }
            present.addAll(e.getValue());
        }
        return new HotspotInfo(present);
    }

    private Set<String> stationInterfaces() {
        Set<String> names = new HashSet<>();
        if (context == null) return names;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                LinkProperties lp = cm.getLinkProperties(n);
                if (caps != null && lp != null && lp.getInterfaceName() != null
                        && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) names.add(lp.getInterfaceName());
            }
        } catch (RuntimeException e) {
            // No station interface known; every Wi-Fi interface is treated as before.
        }
        return names;
    }

    private long read(String iface, String name) {
        try (BufferedReader r = new BufferedReader(new FileReader(new File(root, "sys/class/net/" + iface + "/statistics/" + name)))) {
            return Long.parseLong(r.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Ends the session: the clients and their counts are forgotten. */
    public synchronized void stop() {
        clients.clear();
        counters.clear();
    }

    public void destroy() {
        stop();
    }
}
