/*
 * PhoneStateListener that serves ProbeTask's one-shot reads. Mode 0 stores the first signal
 * strength in the task's SignalStrength[] target, and mode 1 just waits for the first
 * service-state change. It then unregisters and quits the current thread's Looper, which lets
 * ProbeTask.run return from Looper.loop. Callbacks that don't match the mode go to the base class.
 */
package app.probe;

import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;

public final class SignalListener extends PhoneStateListener {
    public final int mode;
    public final Runnable task;

    public final TelephonyManager telephony;

    public SignalListener(Runnable task, TelephonyManager telephony, int mode) {
        super();
        this.mode = mode;
        this.task = task;
        this.telephony = telephony;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        switch (mode) {
            case 0: {
                try {
                    ((SignalStrength[]) ((ProbeTask) task).target)[0] = signalStrength;
                    // Quitting the main Looper throws, so the quit below happens only on another
                    // thread.
                    int mainThread = Looper.getMainLooper().getThread() == Thread.currentThread() ? 1 : 0;
                    // Stops further callbacks, so only the first reading is kept.
                    this.telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                    if (Looper.myLooper() != null && mainThread == 0) {
                        Looper.myLooper().quit();
                    }
                } catch (Exception e) {
                    EDebug.l("@ GetSignalStrengthString::onSignalStrengthsChanged() -> " + e.getMessage());
                }
                return;
            }
            default: {
                super.onSignalStrengthsChanged(signalStrength);
                return;
            }
        }
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        switch (mode) {
            case 1: {
                // Unlike mode 0, the unregister and quit sit outside the try, so they happen even
                // if the base call throws.
                ProbeTask probeTask = (ProbeTask) task;
                try {
                    super.onServiceStateChanged(serviceState);
                    probeTask.target.getClass();
                } catch (Exception e) {
                    EDebug.l(e);
                    Object target = probeTask.target;
                    if (target != null) {
                        target.getClass();
                    }
                }
                this.telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                int mainThread = Looper.getMainLooper().getThread() == Thread.currentThread() ? 1 : 0;
                if (Looper.myLooper() != null && mainThread == 0) {
                    Looper.myLooper().quit();
                }

                return;
            }
            default: {
                super.onServiceStateChanged(serviceState);
                return;
            }
        }
    }
}
