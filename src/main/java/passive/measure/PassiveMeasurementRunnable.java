package passive.measure;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;

import app.events.SdkUtils;
import app.metrics.IcmpPingCollector;

/**
 * Runnable chosen by kind.
 * 7: the ping job of IcmpPingCollector. 8: the sampling loop of PassiveMeasurementThread, which
 * reads each SIM's state once a second and hands a copy to every module.
 */
public final class PassiveMeasurementRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public PassiveMeasurementRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                IcmpPingCollector collector = (IcmpPingCollector) owner;
                collector.lastRunMs = System.currentTimeMillis();
                try {
                    collector.pingResult = SdkUtils.pingWithRetries(collector.domain, collector.pingCount, 5);
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            }
            default: {
                PassiveMeasurementThread thread = (PassiveMeasurementThread) owner;
                // Sampling ends with an interrupt (a period's end) or with the measurement thread
                while (!Thread.currentThread().isInterrupted() && thread.isAlive()) {
                    PState[] states = new PState[thread.pStates.size()];
                    for (int i = 0; i < states.length; i++) {
                        PState state = thread.pStates.get(i);
                        state.generateNewState(thread.context);
                        states[i] = new PState(state);
                    }
                    for (PassiveModule module : thread.modules) {
                        module.startCollecting(thread.lastLocation, states);
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }
}
