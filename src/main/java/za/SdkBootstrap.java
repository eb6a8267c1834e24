package za;

import android.content.Context;

import com.bradania.android.sdk.BradaniaSDK;

/**
 * Starts the SDK's background work at init: one run of the passive and the config worker now,
 * before their periodic runs come due.
 */
public final class SdkBootstrap {
    public static volatile SdkState state = SdkState.NOT_STARTED;

    private SdkBootstrap() {
    }

    public static void startServices(Context context) {
        BradaniaSDK.Probe.startPassiveWorkerOnce(context);
        BradaniaSDK.Probe.startConfigWorkerOnce(context);
        state = SdkState.STARTED;
    }
}
