package com.bradania.android.sdk.Models.Config;

import java.util.List;

/** Debug snapshots: which apps and devices send them, and whether the unique id goes along ("yes", "no" or "gdpr"). */
public class Debug {
    private List<DebugCmd> debugCmds;
    private String sendUniqueID;

    public List<DebugCmd> getDebugCmds() {
        return debugCmds;
    }

    public String getSendUniqueID() {
        return sendUniqueID;
    }
}
