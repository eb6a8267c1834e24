package com.bradania.android.sdk.Public.Model;

import java.util.List;

/** The server ids the SC-Settings header picks for each part of a speed test. */
public class ServersPickModel {
    public List<Integer> downloadServers;
    public List<Integer> pingServers;
    public List<Integer> uploadServers;
}
