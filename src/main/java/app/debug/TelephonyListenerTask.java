/*
 * Runs on its own thread to register a TelephonyStateListener on the given manager, then keeps a
 * looper running so the listener's callbacks are delivered on that thread.
 */
package app.debug;

import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.platform.bridge.TelephonyStateListener;
import com.bradania.android.sdk.Public.EDebug;

public final class TelephonyListenerTask implements Runnable {
    public final int mode;
    public final TelephonyManager telephony;
    public final Integer[] ids;

    public TelephonyListenerTask(TelephonyManager tm, Integer[] ids, int mode) {
        this.mode = mode;
        this.telephony = tm;
        this.ids = ids;
    }

    @Override
    public void run() {
        // Mode 0 listens for display info changes with listener type 4; any other mode listens for
        // data connection state with type 5.
        switch (mode) {
            case 0: {
                try {
                    // prepare runs before the listener is created and registered so that its
                    // callbacks use this thread's looper. loop then blocks this thread until the
                    // looper quits. A second prepare on the same thread throws, and the exception
                    // is logged.
                    Looper.prepare();
                    TelephonyManager tm = telephony;
                    TelephonyStateListener tmListener = new TelephonyStateListener(this, 4);
                    tm.listen(tmListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            }
            default: {
                try {
                    Looper.prepare();
                    TelephonyManager tm = telephony;
                    TelephonyStateListener tmListener = new TelephonyStateListener(this, 5);
                    tm.listen(tmListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                    Looper.loop();
                } catch (Exception e) {
                    EDebug.l(e);
                }
                break;
            }
        }
    }
}
