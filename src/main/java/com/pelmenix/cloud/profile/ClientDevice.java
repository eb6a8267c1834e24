package com.pelmenix.cloud.profile;

/**
 * A client of the phone's hotspot (its MAC address) and the KB it moved since it joined, as of the
 * last updateUsage(). The tethering interface's new traffic is shared among the clients present.
 */
public class ClientDevice {
    private final String id;
    private long download;
    private long upload;
    private long sharedDownload;
    private long sharedUpload;

    public ClientDevice(String id) {
        this.id = id;
    }

    /** Hands in this client's share of the interface's new traffic, in bytes. */
    public void addShare(long downloadBytes, long uploadBytes) {
        sharedDownload += downloadBytes;
        sharedUpload += uploadBytes;
    }

    /** Takes the shares handed in so far into the usage counters. */
    public void updateUsage() {
        download = sharedDownload;
        upload = sharedUpload;
    }

    public String getId() { return id; }
    public long getDownloadUsage() { return download / 1024; }
    public long getUploadUsage() { return upload / 1024; }
}
