package com.pelmenix.cloud.model;

import java.io.Serializable;

/** The seller's hotspot as the services see it; {@link com.pelmenix.cloud.profile.Hotspot} extends it. */
public class Hotspot implements Serializable {
    protected String ssid;
    protected String password;
    protected String status;

    public String getSsid() {
        return ssid;
    }

    public String getStatus() {
        return status;
    }
}
