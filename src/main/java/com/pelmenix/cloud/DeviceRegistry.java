package com.pelmenix.cloud;

import com.pelmenix.cloud.profile.DiscoveredDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Simplify users found nearby in the current discovery, one per Bluetooth address. */
public class DeviceRegistry {
    private static final DeviceRegistry INSTANCE = new DeviceRegistry();
    private final Map<String, DiscoveredDevice> devices = new LinkedHashMap<>();

    public static DeviceRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void add(DiscoveredDevice device) {
        devices.put(device.getAddress(), device);
    }

    public synchronized int size() {
        return devices.size();
    }

    public synchronized void clear() {
        devices.clear();
    }
}
