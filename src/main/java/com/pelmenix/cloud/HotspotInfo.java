package com.pelmenix.cloud;

import com.pelmenix.cloud.profile.ClientDevice;

import java.util.ArrayList;

/** The clients of the phone's hotspot as the system last reported them. */
public class HotspotInfo {
    private final ArrayList<ClientDevice> clients;

    public HotspotInfo(ArrayList<ClientDevice> clients) {
        this.clients = clients;
    }

    public ArrayList<ClientDevice> getClients() {
        return clients;
    }
}
