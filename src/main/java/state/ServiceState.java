package state;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.PayloadType;

import app.voip.VoIPCallTask;

/**
 * State shared by the SDK's public calls: the running YouTube test thread, and the VoIP test
 * start.
 */
public final class ServiceState {
    public static final StateLock lock = new StateLock();
    public static Thread youtubeThread;

    /**
     * Runs packetCount SIP calls of interval ms each to host on a new thread and reports to the
     * listener. The SIP and RTP timeouts are VoIPCallTask's own (10 s): the Bundle key it reads them
     * from is blank, so timeout can't be handed on.
     */
    public static void startVoIPTest(Context context, String host, long interval, int packetCount, long timeout,
                                     PayloadType payloadType, IVoIPTestListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("server_address", host);
        bundle.putString("count", String.valueOf(packetCount));
        bundle.putString("call_duration_ms", String.valueOf(interval));
        bundle.putString("param_payload_type_value", String.valueOf(payloadType.getValue()));
        new Thread(() -> new VoIPCallTask(bundle).execute(listener)).start();
    }
}
