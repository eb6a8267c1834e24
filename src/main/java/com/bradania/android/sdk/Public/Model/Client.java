package com.bradania.android.sdk.Public.Model;

/**
 * The SDK client that asks for the speed-test server list.
 */
public class Client {
    public final String ClientId;

    public Client(String clientId) {
        this.ClientId = clientId;
    }
}
