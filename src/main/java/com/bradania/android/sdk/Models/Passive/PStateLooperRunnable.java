/*
 * Turns its thread into a Looper thread for a PState: it prepares the Looper, stores it in the
 * state's one-element array, registers listeners, then blocks in the loop until the Looper is quit
 * (SignalPollingTask does this in its cleanup).
 */
package com.bradania.android.sdk.Models.Passive;

import android.os.Looper;

public final class PStateLooperRunnable implements Runnable {
    public final PState state;
    public final boolean listen;

    public PStateLooperRunnable(PState state, boolean listen) {
        this.state = state;
        this.listen = listen;
    }

    @Override
    public final void run() {
        Looper.prepare();
        PState state = this.state;
        // The Looper is published before the listeners are registered, so registration on this
        // thread already sees it in the array.
        state.listenersLooperForPState[0] = Looper.myLooper();
        state._registerListenersForPState(this.listen);
        Looper.loop();
    }
}
