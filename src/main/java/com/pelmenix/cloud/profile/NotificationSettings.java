package com.pelmenix.cloud.profile;

public class NotificationSettings {
    private final Boolean newConnectedDevice;
    private final Boolean deviceDisconnected;
    private final Boolean simplifySellerNearby;

    public NotificationSettings(Boolean newConnectedDevice, Boolean deviceDisconnected, Boolean simplifySellerNearby) {
        this.newConnectedDevice = newConnectedDevice;
        this.deviceDisconnected = deviceDisconnected;
        this.simplifySellerNearby = simplifySellerNearby;
    }

    public Boolean getNewConnectedDevice() { return newConnectedDevice; }
    public Boolean getDeviceDisconnected() { return deviceDisconnected; }
    public Boolean getSimplifySellerNearby() { return simplifySellerNearby; }
}
