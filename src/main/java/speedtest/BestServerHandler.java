/*
 * Delivers a Server carried in a Message to a GetBestServer callback, on the thread of the Looper
 * supplied at construction.
 */
package speedtest;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;

public final class BestServerHandler extends Handler {
    public final SpeedTestListener.GetBestServer callback;

    public BestServerHandler(Looper looper, SpeedTestListener.GetBestServer getBestServer) {
        super(looper);
        this.callback = getBestServer;
    }

    @Override
    public final void handleMessage(Message message) {
        // message.obj must be a Server or null; any other object throws ClassCastException here,
        // before the callback runs.
        Server server = (Server) message.obj;
        this.callback.getBestServerCallback(server);
    }
}
