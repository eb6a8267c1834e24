package com.bradania.android.sdk.Public;

/** Receives the name of the current network type (BradaniaSDK.getCurrentNetwork). */
public interface INetworkTypeCallback {
    void onComplete(String networkType);
}
