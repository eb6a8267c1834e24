package calls;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.BradaniaSDK;

import speedtest.BestServerHandler;
import speedtest.ServerSelector;

/**
 * BradaniaSDK's calls that run on their own thread: kind 18 runs the config's launch jobs for a
 * location (init), kind 19 finds the best speed-test server and posts it (null when none answers)
 * to a BestServerHandler (SpeedTest.getBestServer).
 */
public final class DeferredCall implements Runnable {
    private final int kind;
    private final Context context;
    private final Object arg;

    public DeferredCall(int kind, Context context, Object arg) {
        this.kind = kind;
        this.context = context;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 18) {
            BradaniaSDK.runLaunchJobs(context, (Location) arg);
        } else {
            BestServerHandler handler = (BestServerHandler) arg;
            handler.sendMessage(handler.obtainMessage(0, ServerSelector.findBestServer(context)));
        }
    }
}
