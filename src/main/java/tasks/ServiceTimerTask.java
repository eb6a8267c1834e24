package tasks;

import android.os.Message;

import com.bradania.android.sdk.Services.PassiveMeasurementsService;

import passive.measure.PassiveMeasurementThread;

import java.util.TimerTask;

/**
 * The passive service's period timer (kind 1): each run ends the running period, which stores its
 * sample, and starts the next.
 */
public final class ServiceTimerTask extends TimerTask {
    public final PassiveMeasurementsService service;
    public final int kind;

    public ServiceTimerTask(PassiveMeasurementsService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        PassiveMeasurementThread thread = service.messageHandler;
        if (thread != null && thread.handler != null) {
            thread.handler.sendMessage(Message.obtain(null, 1, 0, 0));
            thread.handler.sendMessage(Message.obtain(null, 0));
        }
    }
}
