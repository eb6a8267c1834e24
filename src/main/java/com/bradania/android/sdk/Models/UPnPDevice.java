package com.bradania.android.sdk.Models;

/** A UPnP device on the local network, from its description document. */
public class UPnPDevice {
    public final String location;
    private final String friendlyName;
    private final String modelName;
    private final String modelNumber;
    private final String manufacturer;

    public UPnPDevice(String location, String friendlyName, String modelName, String modelNumber, String manufacturer) {
        this.location = location;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
        this.manufacturer = manufacturer;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
