package com.bradania.android.sdk.Public.Model;

/** One speed-test server of the alternative server list. */
public class ServerInfo {
    public int ID;
    public String download;
    public String upload;
    public String ping;
    public String Server;
}
