package probe;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.AkamaiWorker;

/**
 * Completion callback of the Akamai test. Kind 0 tells the AkamaiWorker (target) how the test
 * ended; kind 1 is the latency test's listener and ends the test (target) when it stops.
 */
public final class ProbeCallback implements TestListener {
    public final Object target;
    public final int kind;

    public ProbeCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onComplete(boolean isError) {
        EDebug.l("AkamaiTest::onComplete(%b) kind %d", isError, kind);
        if (kind == 0) {
            if (isError) ((AkamaiWorker) target).isError = true;
            else ((AkamaiWorker) target).isSuccess = true;
        } else {
            ((AkamaiTest) target).c(isError);
        }
    }
}
