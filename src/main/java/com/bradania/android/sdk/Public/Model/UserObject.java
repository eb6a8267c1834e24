package com.bradania.android.sdk.Public.Model;

/**
 * Who asks for the speed-test server list, and from where.
 */
public class UserObject {
    public final String UserId;
    public final Client Client;
    public final Location Location;

    public UserObject(String userId, Client client, Location location) {
        this.UserId = userId;
        this.Client = client;
        this.Location = location;
    }
}
