/*
 * Polls a PState once per second on its own thread. Each pass resets the signal values when the
 * state is at least 30 s old or when the signal strengths have not changed for 30 s. It stops when
 * the state expires, the thread is interrupted or an exception is thrown. On exit, it unregisters
 * the phone-state listener and quits the Looper that PStateLooperRunnable stored.
 */
package com.bradania.android.sdk.Models.Passive;

import app.debug.NetworkUtils;
import com.bradania.android.sdk.Public.EDebug;

public final class SignalPollingTask implements Runnable {
    public final PState state;

    public SignalPollingTask(PState state) {
        this.state = state;
    }

    @Override
    public final void run() {
        PState state = this.state;

        try {
            while (true) {
                try {
                    // Thread.interrupted clears the flag as it reads it, so an interrupt stops the
                    // loop only once.
                    if (Thread.interrupted()) {
                        break;
                    }

                    NetworkUtils.sleepSafely(1000L);
                    // Example: a state generated at time T is checked at T+31000 ms, so it counts
                    // as expired; the signals are reset and the loop ends on this pass.
                    boolean stateExpired = System.currentTimeMillis() - state.generateNewStateTimestamp >= 30000;
                    boolean signalsFresh = false;
                    // Signals count as fresh only when the state is still live and the last
                    // signal-strength change is under 30 s old; otherwise the reset below runs.
                    if (!stateExpired && System.currentTimeMillis() - state.signalStrengthsChangedTimestamp < 30000) {
                        signalsFresh = true;
                    }

                    if (stateExpired || !signalsFresh) {
                        state.resetSignals();
                    }

                    // Polling ends once the state itself has expired.
                    if (stateExpired) {
                        break;
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                    break;
                }
            }
        } finally {
            // Cleanup runs however the loop ends. Passing 0 to listen stops all callbacks,
            // clearing pStateListener skips this block on a later run, and quitting the Looper
            // lets the listener thread leave Looper.loop.
            if (state.telephonyManager != null && state.pStateListener != null) {
                state.telephonyManager.listen(state.pStateListener, 0);
                state.pStateListener = null;
                state.listenersLooperForPState[0].quit();
            }
        }
    }
}
