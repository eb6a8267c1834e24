package net;

import api.ApiClient;

/** Holds the SDK's HTTP client for DebugManager's uploads. */
public final class ApiClientHolder {
    public static volatile ApiClientHolder instance;
    public final Object client;

    public ApiClientHolder(int kind) {
        client = ApiClient.getInstance();
    }
}
